/*
 * Forwards any click on its view to the center's toggleBluetooth.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class BluetoothSwitchClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	BluetoothSwitchClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		center.toggleBluetooth();
	}
}
