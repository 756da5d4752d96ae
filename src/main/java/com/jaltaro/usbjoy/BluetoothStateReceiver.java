/*
 * Listens for Bluetooth adapter broadcasts and asks the center to refresh its Bluetooth switch,
 * but only when the action is a state change.
 */
package com.jaltaro.usbjoy;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the Bluetooth switch whenever the adapter's state changes.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
	final USBJoystickCenter center;
	
	BluetoothStateReceiver(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// With the constant on the left, an intent without an action simply fails the test rather
		// than throwing.
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			
			center.updateBtSwitch();
		}
	}
}
