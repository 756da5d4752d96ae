/*
 * Forwards any click on its view to the center, which opens the driver screen.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	ConfirmClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.openDriverScreen();
	}
}
