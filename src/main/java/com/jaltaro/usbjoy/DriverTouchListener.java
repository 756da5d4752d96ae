/*
 * Shows the edit-driver button's pressed image while it is touched. On release it restores the
 * image and opens the driver screen. Every touch is consumed.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class DriverTouchListener implements View.OnTouchListener {

	final USBJoystickCenter center;
	
	DriverTouchListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			center.editDriverButton.setImageResource(R.drawable.vertical_edit_driver_button_enabled);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			center.editDriverButton.setImageResource(R.drawable.vertical_edit_driver_button);

			center.openDriverScreen();
		}
		
		return true;
	}
}
