/*
 * Removes the calibration window on the handler's thread and drops any exception from the removal.
 */
package com.jaltaro.usbjoy;

class RemoveCalibrationTask implements Runnable {
	final ReceiverManager owner;
	RemoveCalibrationTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.removeCalibrationView();
		} catch (Exception e) {}
	}
}
