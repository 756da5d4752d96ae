package com.jaltaro.usbjoy;

import android.view.View;

/**
 * A click toggles Bluetooth.
 */
class ResetClickListener2 implements View.OnClickListener {

	final USBJoystickCenter center;
	
	ResetClickListener2(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.toggleBluetooth();
	}
}
