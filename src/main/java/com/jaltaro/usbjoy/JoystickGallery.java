/*
 * Horizontal gallery of detected joysticks backed by JoystickAdapter, keeping at most one selected
 * tile. Clicking a device tile enlarges it, shows its pair and battery icons and makes its
 * JoystickThread the center's current driver. Any touch first clears that selection. Pair-button
 * colours and battery images act only on the selected holder and do nothing when none is selected.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class JoystickGallery extends Gallery {
	
	JoystickAdapter adapter;
	final Handler handler = new Handler();
	Context context;
	/**
	 * Null and -1 when nothing is selected. selectItem sets both together and clearSelection
	 * resets both together.
	 */
	JoystickViewHolder selectedHolder = null;
	int selectedPosition = -1;
	USBJoystickCenter center;

	public JoystickGallery(USBJoystickCenter center, Context context) {
		super(context);

		this.center = center;
		this.context = context;
		
		adapter = new JoystickAdapter(this, context);
		this.setAdapter(adapter);
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setStaticTransformationsEnabled(false);
		this.setHorizontalFadingEdgeEnabled(true);
		this.setFadingEdgeLength(75);
		this.setOnItemClickListener(new JoystickItemClickListener(this));
		this.setOnTouchListener(new JoystickTouchListener(this, center));
		// Starts with one text tile, which has no device and so cannot be selected.
		addText("Press 'Search' Button");
		
	}
	
	public void clearItems() {
		adapter.clearHolders();
	}

	public void selectItem(View view, int position) {
		// Text tiles have no device and are not selectable.
		if(adapter.getDevice(position) == null)return;
		
		// Any exception while restyling is swallowed, leaving the selection as far as it got.
		try {
			JoystickViewHolder holder = adapter.getHolder(position);
			if (holder != null ) {
				holder.container.setScaleX(1.25F);
				holder.container.setScaleY(1.25F);
				holder.label.setTextColor(Color.argb(255, 90, 90, 90));
				selectedHolder = holder;
				selectedPosition = position;
				selectedHolder.label.setBackgroundResource(R.drawable.joystick_enabled);
				
				if (holder.pairButton != null) {
					holder.pairButton.setVisibility(View.VISIBLE);
				}
				if (holder.batteryIcon != null) {
					holder.batteryIcon.setVisibility(View.VISIBLE);
				}
				
				center.setCurrentDriver(adapter.getDevice(position));
				if(adapter.getDevice(position) != null) {
					// Shows the device's stored batteryLevel right away on the newly selected
					// tile.
					updateBattery(adapter.getDevice(position), adapter.getDevice(position).batteryLevel);
				}
			}
		} catch (Exception exc) {
		}
	}
	
	
	public void addDevice(JoystickThread device) {
	    adapter.addDevice(device);
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * dev is not read; the icon follows selectedHolder. new Handler() binds to the calling
	 * thread's looper, so the updater runs later on that thread.
	 */
	public void updateBattery(JoystickThread dev, int level) {
		if (selectedHolder == null || selectedHolder.batteryIcon == null)return;
		Handler uiHandler = new Handler();
		uiHandler.post(new BatteryIconUpdater(this, level));
	}
	
	public void addText(String text) {
	    adapter.addText(text);
	}
	
	public void clearSelection() {
		if (selectedHolder != null) {
			selectedHolder.container.setScaleX(1);
			selectedHolder.container.setScaleY(1);			
			selectedHolder.label.setTextColor(0xFF888888);
			selectedHolder.label.setBackgroundResource(R.drawable.joystick);
			if (selectedHolder.pairButton != null) {
				selectedHolder.pairButton.setVisibility(View.INVISIBLE);
			}
			if (selectedHolder.batteryIcon != null) {
				selectedHolder.batteryIcon.setVisibility(View.INVISIBLE);
			}
			selectedPosition = -1;
			selectedHolder = null;
			center.hideDriverButtons();
			// notifyDataSetChanged makes the adapter rebuild the tiles in their unselected form.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The four colour setters swap the selected tile's pair-button image. They return quietly when
	 * there is no selection or no pair button.
	 */
	public void setButtonGray() {
		if (selectedHolder == null || selectedHolder.pairButton == null){
			return;
		}
		selectedHolder.pairButton.setImageResource(R.drawable.pair_putton_gray);
	}
	
	public void setButtonYellow() {
		if (selectedHolder == null || selectedHolder.pairButton == null){
			return;
		}
		selectedHolder.pairButton.setImageResource(R.drawable.pair_putton_yellow);
	}
	
	public void setButtonGreen() {
		if (selectedHolder == null || selectedHolder.pairButton == null){
			return;
		}
		selectedHolder.pairButton.setImageResource(R.drawable.pair_putton_green);
	}
	
	public void setButtonRed() {
		if (selectedHolder == null || selectedHolder.pairButton == null){
			return;
		}
		selectedHolder.pairButton.setImageResource(R.drawable.pair_putton_red);
	}
	
	public JoystickAdapter getJoystickAdapter() {
		return adapter;
	}

	@Override
	public SpinnerAdapter getAdapter() {
	    return getJoystickAdapter();
	}
	
	

}
