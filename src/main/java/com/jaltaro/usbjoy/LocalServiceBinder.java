/*
 * Binder that hands its USBJoyService to a client bound in the same process, as
 * CenterServiceConnection does.
 */
package com.jaltaro.usbjoy;

import android.os.Binder;

public class LocalServiceBinder extends Binder {

	final USBJoyService service;
	
	public LocalServiceBinder(USBJoyService service) {
		this.service = service;
	}
	
	USBJoyService getService() {
		return service;
	}
}
