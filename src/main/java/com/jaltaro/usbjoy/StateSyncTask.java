/*
 * Loops on its own thread while the data's syncActive is set and syncDone is clear. Each pass,
 * about every 10 ms, copies the service's active joystick endpoints into the data and processes
 * the device's key bindings. The loop clears syncActive when it ends.
 */
package com.jaltaro.usbjoy;

import java.util.Vector;

class StateSyncTask implements Runnable {

	final USBJoyIME ime;
	private final JoystickData joy;
	private final JoystickThread device;
	private final Vector bindings;
	
	StateSyncTask(USBJoyIME ime, JoystickData joy, JoystickThread device, Vector bindings) {
		this.ime = ime;
		this.joy = joy;
		this.device = device;
		this.bindings = bindings;
	}

	@Override
	public void run() {
		while (joy.syncActive && !joy.syncDone) {
			long lastTime = System.nanoTime();
			
			// The endpoints are copied every pass, so the data follows the active joystick if its
			// endpoints change.
			joy.inEndpoint = ime.service.activeJoystick.inEndpoint;
			joy.outEndpoint = ime.service.activeJoystick.outEndpoint;
			ime.processKeys(device, bindings, true);
			
			// Sleeps for what remains of the 10 ms cycle, but never less than 1 ms.
			long timeLeft = 10000000L - (System.nanoTime() - lastTime); // 10ms cycle = 10000000 nanos
			
			if (timeLeft < 1000000) {
				timeLeft = 1000000; // minimum 1ms
			}
			
			int sleepMillis = (int) (timeLeft / 1000000);
			int sleepNanos = (int) (timeLeft - sleepMillis * 1000000);
			
			try {
				Thread.sleep(sleepMillis, sleepNanos);
			} catch (InterruptedException e) {
				
			}
		}

		joy.syncActive = false;
	}
}
