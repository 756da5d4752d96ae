package com.jaltaro.usbjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restarts the service's search on any broadcast, but only if the service exists.
 */
class ServiceRestartReceiver extends BroadcastReceiver {
	final BluetoothDeviceManager host;

	ServiceRestartReceiver(final BluetoothDeviceManager manager) {
		super();
		host = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (host.service != null) {
			host.service.startSearch();
		}
	}
}
