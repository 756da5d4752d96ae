/*
 * When run, clears the center's device list selection and sets that list's button to its gray
 * look.
 */
package com.jaltaro.usbjoy;

class ConnectionRunnable implements Runnable {

	final USBJoystickCenter center;
	
	ConnectionRunnable(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void run() {
		center.devicesList.clearSelection();
		
		center.devicesList.setButtonGray();
	}
}
