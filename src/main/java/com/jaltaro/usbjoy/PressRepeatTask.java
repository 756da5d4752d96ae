package com.jaltaro.usbjoy;

import java.util.Vector;

class PressRepeatTask implements Runnable {
	final JoystickManager manager;
	private final JoystickData control;
	private final JoystickThread group;
	private final Vector bindings;
	
	PressRepeatTask(final JoystickManager manager, final JoystickData control, final JoystickThread group, final Vector bindings) {
		super();
		this.manager = manager;
		this.control = control;
		this.group = group;
		this.bindings = bindings;
	}

	@Override
	public void run() {
		// Keeps calling the input update every 10 ms while the tap is pending. It exits once
		// touchStickMode changes or pressRepeatStopped is set.
		while ((control.pressRepeatRunning) && (control.touchStickMode == 0) && (!control.pressRepeatStopped)) {
			
			manager.service.ime.processKeys(group, bindings, true);
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ie) {
			}
		}
		control.pressRepeatRunning = false;
	}
}
