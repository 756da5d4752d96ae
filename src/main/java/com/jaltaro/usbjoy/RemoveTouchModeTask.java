/*
 * Removes the touch-mode window on the handler's thread and drops any exception.
 */
package com.jaltaro.usbjoy;

class RemoveTouchModeTask implements Runnable {
	final ReceiverManager owner;
	RemoveTouchModeTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.removeTouchView();
		} catch (Exception e) {}
	}
}
