package com.jaltaro.usbjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Bluetooth discovery started: the devices still connected get their channels back, since the
 * search has emptied the service's channel list.
 */
class DeviceEventReceiver extends BroadcastReceiver {
	final BluetoothDeviceManager manager;

	DeviceEventReceiver(BluetoothDeviceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is not looked at, so every action this receiver is registered for prunes the
		// connections.
		manager.pruneConnections();
	}
}
