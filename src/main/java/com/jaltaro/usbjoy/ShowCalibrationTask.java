/*
 * Adds the calibration window on the handler's thread and drops any exception from the add.
 */
package com.jaltaro.usbjoy;

class ShowCalibrationTask implements Runnable {
	final ReceiverManager owner;
	ShowCalibrationTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.addCalibrationView();
		} catch (Exception e) {}
	}
}
