/*
 * When run, tells the center to hide its driver buttons.
 */
package com.jaltaro.usbjoy;

class ScanRunnable implements Runnable {

	final USBJoystickCenter center;
	
	ScanRunnable(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void run() {
		center.hideDriverButtons();
	}
}
