/*
 * Forwards any click on its view to the center's chooseInputMethod.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class DoClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	DoClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.chooseInputMethod();
	}
}
