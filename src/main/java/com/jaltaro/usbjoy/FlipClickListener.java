/*
 * Forwards any click on its view to the center's toggleAnalogMode.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class FlipClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	FlipClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.toggleAnalogMode();
	}
}
