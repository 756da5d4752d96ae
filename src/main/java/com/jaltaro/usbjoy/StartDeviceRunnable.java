/*
 * When run, calls the center's isImeEnabledAsDefault check.
 */
package com.jaltaro.usbjoy;

class StartDeviceRunnable implements Runnable {

	final USBJoystickCenter center;
	
	StartDeviceRunnable(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void run() {
		center.isImeEnabledAsDefault();
	}
}
