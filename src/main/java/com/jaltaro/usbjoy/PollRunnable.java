/*
 * When run, tells the center to show the driver screen.
 */
package com.jaltaro.usbjoy;

class PollRunnable implements Runnable {

	final USBJoystickCenter center;
	
	PollRunnable(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void run() {
		center.showDriverScreen();
	}
}
