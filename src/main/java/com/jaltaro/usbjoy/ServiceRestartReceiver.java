package com.jaltaro.usbjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the device manager's service on any broadcast, but only if the service exists.
 */
class ServiceRestartReceiver extends BroadcastReceiver {
	final BluetoothDeviceManager host;

	ServiceRestartReceiver(final BluetoothDeviceManager dev1) {
		super();
		host = dev1;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (host.service != null) {
			host.service.startSearch();
		}
	}
}
