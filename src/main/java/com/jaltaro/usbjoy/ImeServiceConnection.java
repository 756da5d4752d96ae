/*
 * Binds the input method to the local service: on connect it stores the service, hands it the
 * input method and creates a touch-to-hide input view; on disconnect it drops the service.
 */
package com.jaltaro.usbjoy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

class ImeServiceConnection implements ServiceConnection {
	final USBJoyIME ime;
	
	ImeServiceConnection(final USBJoyIME ime) {
		super();
		this.ime = ime;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		ime.service = ((LocalServiceBinder) binder).getService();
		ime.service.setIme(ime.self);
		// The view is made once, so later reconnects keep it.
		if (ime.inputView == null) {
			ime.inputView = new View(ime.service);
			ime.inputView.setOnTouchListener(new HideWindowTouchListener(this));
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		ime.service = null;
	}
}
