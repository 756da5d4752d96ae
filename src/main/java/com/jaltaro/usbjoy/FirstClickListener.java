/*
 * Forwards any click on its view to the center, which opens the main help.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class FirstClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	FirstClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.openMainHelp();
	}
}
