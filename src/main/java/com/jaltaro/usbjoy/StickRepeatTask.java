package com.jaltaro.usbjoy;

import java.util.Vector;

class StickRepeatTask implements Runnable {
	final JoystickManager manager;
	private final JoystickData control;
	private final JoystickThread group;
	private final Vector bindings;
	
	StickRepeatTask(final JoystickManager manager, final JoystickData control, final JoystickThread group, final Vector bindings) {
		super();
		this.manager = manager;
		this.control = control;
		this.group = group;
		this.bindings = bindings;
	}

	@Override
	public void run() {
		// Repeats the input update every 10 ms while in touchStickMode 1. It stops when
		// stickRepeatStopped is set or the mode changes.
		while ((control.stickRepeatRunning) && (control.touchStickMode == 1) && (!control.stickRepeatStopped)) {
			
			manager.service.ime.processKeys(group, bindings, true);
			try {
				Thread.sleep(10L);
			} catch (InterruptedException ie) {
			}
		}
		control.stickRepeatRunning = false;
	}
}
