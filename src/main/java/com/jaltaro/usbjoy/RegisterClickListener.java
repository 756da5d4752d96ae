/*
 * Forwards any click on its view to the center, which starts a device search.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class RegisterClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	RegisterClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.startSearch();
	}
}
