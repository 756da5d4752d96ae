/*
 * Full-screen layout for the touch-mode overlay: ReceiverManager adds the cursor view to it as a
 * child, and its own onDraw paints only a faint outlined label, reading the screen size from the
 * owner's service on each draw.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

class TouchModeView extends FrameLayout{
Paint labelPaint;
Paint labelOutlinePaint;
final ReceiverManager owner;
	public TouchModeView(ReceiverManager parent, Context c) {
		super(c);
		owner = parent;
		// a layout draws itself (the label in onDraw) only once this is off
		setWillNotDraw(false);
		// Alpha 120 keeps this label fainter than the calibration label; the outline and fill
		// paints share size and alignment, so they overlap exactly.
		labelPaint = new Paint();
		labelPaint.setTextSize(20);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		labelPaint.setARGB(120, 200, 200, 200);
		
		labelOutlinePaint = new Paint();
		labelOutlinePaint.setTextSize(20);
		labelOutlinePaint.setAntiAlias(true);
		labelOutlinePaint.setTextAlign(Paint.Align.RIGHT);
		labelOutlinePaint.setStyle(Paint.Style.STROKE);
		labelOutlinePaint.setStrokeWidth(3);
		labelOutlinePaint.setARGB(120, 0, 0, 0);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The outline is drawn first and the fill on top of it, 10 px from the right edge.
		canvas.drawText("Wii IR Touch-Mode", 
				owner.service.screenWidth - 10, 
				owner.service.screenHeight - 60, 
				labelOutlinePaint);
		canvas.drawText("Wii IR Touch-Mode", 
				owner.service.screenWidth - 10, 
				owner.service.screenHeight - 60, 
				labelPaint);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
