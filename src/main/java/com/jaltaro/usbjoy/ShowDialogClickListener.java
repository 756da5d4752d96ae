/*
 * Forwards any click on its view to the center, which opens the driver help.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class ShowDialogClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	ShowDialogClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.openDriverHelp();
	}
}
