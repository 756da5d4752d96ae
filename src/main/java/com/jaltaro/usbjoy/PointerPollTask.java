/*
 * Runs on its own thread while the data's pollActive stays set and pollDone stays clear. Each pass
 * scales the axes, packs them into a four-byte command, sends it, then processes the device's key
 * bindings.
 */
package com.jaltaro.usbjoy;

import java.util.Vector;

/**
 * Polls the pointer axes about every 10 ms and sends them as a raw report until stopped; clears
 * pollActive on exit.
 */
class PointerPollTask implements Runnable {

	final USBJoyIME ime;
	private final JoystickData joy;
	private final JoystickThread device;
	private final Vector bindings;
	
	PointerPollTask(USBJoyIME ime, JoystickData joy, JoystickThread device, Vector bindings) {
		this.ime = ime;
		this.joy = joy;
		this.device = device;
		this.bindings = bindings;
	}

	@Override
	public void run() {
		while (joy.pollActive && !joy.pollDone) {
			long lastTime = System.nanoTime();
			// scaleAxes runs twice per pass, once for each axis, on the same last values.
			int axisX = ime.service.joystickManager.scaleAxes(joy.lastValues,joy)[0];
			int axisY = ime.service.joystickManager.scaleAxes(joy.lastValues,joy)[1];
			// Example: a scaled value of 800 becomes 100. The byte cast below keeps only the low 8
			// bits of the result.
			axisX = axisX / 8;
			axisY = axisY / 8;
			ime.command[0] = 5;
			ime.command[1] = 1;
			ime.command[2] = (byte) axisX;
			ime.command[3] = (byte) axisY;
			ime.service.joystickManager.sendWhenDisabled(ime.command);
			
			ime.processKeys(device, bindings, true);
			
			// Example: a pass taking 3 ms leaves 7 ms to sleep, while a pass over 9 ms still
			// sleeps 1 ms.
			long timeLeft = 10000000L - (System.nanoTime() - lastTime); // 10ms cycle = 10000000 nanos
			
			if (timeLeft < 1000000) {
				timeLeft = 1000000; // minimum 1ms
			}
			
			int sleepMillis = (int) (timeLeft / 1000000);
			// Splits the wait for Thread.sleep, so 7,250,000 ns becomes 7 ms plus 250,000 ns.
			int sleepNanos = (int) (timeLeft - sleepMillis * 1000000);
			
			try {
				Thread.sleep(sleepMillis, sleepNanos);
			} catch (InterruptedException e) {
				
			}
		}
		
		joy.pollActive = false;
	}
}
