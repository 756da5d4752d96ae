/*
 * Per-tile state for JoystickAdapter: text and device, plus the views getView creates. pairButton
 * and batteryIcon stay null for devices without them.
 */
package com.jaltaro.usbjoy;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

class JoystickViewHolder {
	final JoystickGallery gallery;
	TextView label;
	String text;
	FrameLayout container;
	int backgroundRes;
	boolean selected;
	JoystickThread device;
	ImageView pairButton;
	ImageView batteryIcon;
	

	JoystickViewHolder(JoystickGallery gallery) {
		this.gallery = gallery;
		selected = false;
	}
}
