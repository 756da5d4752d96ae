/*
 * Clears the joystick selection and shows the select-device prompt on every touch event. Returning
 * false leaves the touch to the gallery, so a tap can then reselect.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class JoystickTouchListener implements View.OnTouchListener {
	final JoystickGallery gallery;
	private final USBJoystickCenter center;

	JoystickTouchListener(JoystickGallery gallery, USBJoystickCenter center) {
		this.gallery = gallery;
		this.center = center;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		gallery.clearSelection();
		center.showSelectDevicePrompt();
		return false;
	}
}
