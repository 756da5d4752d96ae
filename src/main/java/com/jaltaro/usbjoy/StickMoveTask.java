package com.jaltaro.usbjoy;

import java.util.Vector;

class StickMoveTask implements Runnable {
	final JoystickManager manager;
	private final JoystickData control;
	private final JoystickThread group;
	private final Vector bindings;

	StickMoveTask(final JoystickManager manager, final JoystickData control,
			final JoystickThread group, final Vector bindings) {
		super();
		this.manager = manager;
		this.control = control;
		this.group = group;
		this.bindings = bindings;
	}

	@Override
	public void run() {
		long timeLeft;
		long lastTime;
		while ((control.stickMoveRunning) && (control.touchStickMode == 1)
				&& (!control.stickMoveStopped)) {
			lastTime = System.nanoTime();
			// Adds the scaled axis divided by 180 / sliderSpeed each frame. For example, sliderSpeed 5
			// divides by 36, so a full 128 deflection adds about 3.6 per frame.
			control.stickMoveX += manager.scaleAxes(control.lastValues, control)[0]
					/ (5.0f / control.sliderSpeed * 36.0f);
			control.stickMoveY += manager.scaleAxes(control.lastValues, control)[1]
					/ (5.0f / control.sliderSpeed * 36.0f);

			manager.service.ime.processKeys(group, bindings, true);
			// The time left in the 10 ms frame is clamped to at least 1 ms.
			timeLeft = 10000000L - (System.nanoTime() - lastTime);

			if (timeLeft < 1000000L) {
				timeLeft = 1000000L;
			}
			long milli = timeLeft / 1000000L;
			int nano = (int) (timeLeft - milli * 1000000L);
			try {
				// Sleep for the rest of the 10 ms frame, at least 1 ms
				Thread.sleep(milli, nano);
			} catch (InterruptedException e) {
			}
		}
		control.stickMoveRunning = false;
	}

}
