/*
 * A vertical slider drawn as a track image with a thumb image over it, whose integer position is
 * clamped to minValue..maxValue. Layout waits for the first onDraw, because the track size and
 * both image offsets depend on the view size that onSizeChanged records. A touch near the thumb's
 * centre drags it, and a touch above or below steps the position by one. Every down or move event
 * reports the position to the listener, and thumb sizes follow the center's smallScreen flag.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DrawerSliderView extends FrameLayout {
	
	int viewWidth   = 0;
	int viewHeight  = 0;
	boolean firstDraw  = true;
	
	/**
	 * Starts at maxValue of the default 1..64 range, which places the thumb at the bottom of the
	 * track.
	 */
	private int position = 64;
	private int minValue = 1;
	private int maxValue = 64;
	
	boolean dragging = false;
	boolean upPressed = false;
	boolean downPressed = false;
	
	ImageView track;
	ImageView thumb;
	
	Context context;
	
	private SliderChangeListener listener;
	
	USBJoystickCenter center;
		
	public DrawerSliderView(USBJoystickCenter aCenter, Context context) {
		super(context);
		this.center = aCenter;
		this.context = context;
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		thumb = new ImageView(context);
		track = new ImageView(context);
		
		addView(track);
		addView(thumb);
	}
	
	private void initDrawables() {
		// The thumb is set first because setTrackImage reads the thumb's layout height to size and
		// offset the track.
		setThumbImage(R.drawable.drawer);
		setTrackImage(R.drawable.drawer_line);
		
		moveTo(position);
	}
	
	private void setThumbImage(int dr) {
		thumb.setBackgroundResource(dr);
		if (!center.smallScreen) {
			// Example: a 200-pixel-wide view gives 200/2 - 25 = 75, centring the 50-pixel thumb.
			thumb.setLayoutParams(new LayoutParams(50, 124));
			thumb.setTranslationX(viewWidth / 2 - 25);
		} else {
			thumb.setLayoutParams(new LayoutParams(25, 62));
			thumb.setTranslationX(viewWidth / 2 - 12);
		}
		thumb.setTranslationY(0);
	}
	
	private void setTrackImage(int dr) {
		track.setBackgroundResource(dr);
		// The track is as tall as the view minus one thumb and starts half a thumb down. It
		// therefore runs between the thumb's centre at its top and bottom positions.
		track.setLayoutParams(new LayoutParams(getResources().getDrawable(dr).getIntrinsicWidth(), viewHeight - thumb.getLayoutParams().height));
		track.setTranslationX(viewWidth / 2 - (getResources().getDrawable(dr).getIntrinsicWidth() / 2));
		track.setTranslationY(thumb.getLayoutParams().height / 2);
	}
	
	private void setThumbY(int y) {
		thumb.setTranslationY(y);
	}
	
	public int getPosition() {
		return position;
	}
	
	public void setMinValue(int value) {
		this.minValue = value;
	}
	
	public void setListener(SliderChangeListener listener) {
		this.listener = listener;
	}
	
	public void setMaxValue(int value) {
		this.maxValue = value;
	}
	
	/**
	 * A range of 1 to value with the thumb at its end, as in the start state of 1 to 64.
	 */
	public void setRange(int value) {
		// minValue is not touched, so the range becomes minValue..value.
		setMaxValue(value);
		moveTo(value);
	}
	
	/**
	 * Clamps only; it neither moves the thumb nor calls the listener.
	 */
	public void setPosition(int value) {
		// check bounds
		if (value < minValue) {
			value = minValue;
		}
		if (value > maxValue) {
			value = maxValue;
		}
		
		this.position = value;
	}
	
	/**
	 * Example: view height 324, thumb 124, range 1..64. Position 32 gives y = 200/64 * 32 = 100,
	 * and position 64 lands at 200, the bottom. Position 1 gives y = 3, so the thumb never quite
	 * reaches 0.
	 */
	public void moveTo(int position) {
		setPosition(position);
		// Uses the clamped position, so the thumb stays on the track.
		setThumbY((int) ((float)(getHeight() - thumb.getLayoutParams().height) / (float)(maxValue - minValue + 1) * (float)this.position));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// By the first draw, layout has run and onSizeChanged has set viewWidth and viewHeight,
		// which the image layout needs.
		if(firstDraw) {
			firstDraw = false;
	        initDrawables();        
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);    
	    viewWidth = w;
	    viewHeight = h;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionId = event.getAction();
	    
	    if(actionId == MotionEvent.ACTION_DOWN) {
	    	thumb.setBackgroundResource(R.drawable.drawer_enabled);
	    	
	    	float eventY = event.getY();
	    	
	    	// A 50-pixel band around the thumb's centre starts a drag. A touch above or below it
	    	// sets upPressed or downPressed instead.
	    	if (eventY > (thumb.getY() + (thumb.getLayoutParams().height / 2) - 25)
	    	 && eventY < (thumb.getY() + (thumb.getLayoutParams().height / 2) + 25)) {
	    		// at the draggable highlight of the trackbar button: start moving
	    		dragging = true;
	    	}
	    	
	    	if (eventY < (thumb.getY() + (thumb.getLayoutParams().height / 2) - 25)) {
	    		upPressed = true;
	    	}
	    	if (eventY > (thumb.getY() + (thumb.getLayoutParams().height / 2) + 25)) {
	    		downPressed = true;
	    	}
	    	
	    	// Each down event outside the band moves the position by a single step. Holding does
	    	// not repeat, because move events only act while dragging.
	    	if (upPressed) {
	    		moveTo(getPosition() - 1);
	    	}
	    	if (downPressed) {
	    		moveTo(getPosition() + 1);
	    	}
	    	
	    	
	    } else if(actionId == MotionEvent.ACTION_UP) {
	    	dragging = false;
	    	upPressed = false;
	    	downPressed = false;
	    	
	    	thumb.setBackgroundResource(R.drawable.drawer);
	    }
	    
	    if(actionId == MotionEvent.ACTION_MOVE || actionId == MotionEvent.ACTION_DOWN) {
	    	float eventY = event.getY();
	    	
	    	// Clamps the touch y to the range the thumb's centre can reach, half a thumb from each
	    	// edge.
	    	if (eventY < thumb.getLayoutParams().height / 2) {
	    		eventY = thumb.getLayoutParams().height / 2;
	    	}
	    	if (eventY > (getHeight() - thumb.getLayoutParams().height / 2)) {
	    		eventY = getHeight() - thumb.getLayoutParams().height / 2;
	    	}
	    	
	    	if (dragging) {
	    		// Example: height 324, thumb 124, range 1..64, touch at y 162. That gives posY =
	    		// 100 and relValue = 64/200 = 0.32, so position = round(32) = 32. A posY of 0
	    		// rounds to 0 and is clamped to 1.
	    		int posY = ((int) eventY) - (thumb.getHeight() / 2);
	    		
	    		// set new position
	    		setThumbY(posY);
	    		// move slider to position
	    		float relValue = (float)(maxValue - minValue + 1) /
		    			(float)(getHeight() - thumb.getLayoutParams().height);
	    		setPosition(Math.round(
	    			((float)posY * relValue)
	    		));
	    	}
	    	
	    	// fire ValueChanged Event
	    	if(listener != null) {
	    		// Fires on every down or move event, even when the position did not change.
	    		listener.onValueChanged(this, position);
	    	}
	    }
	   
	    // Returning true keeps the following move and up events coming to this view.
	    return true;
	}
}
