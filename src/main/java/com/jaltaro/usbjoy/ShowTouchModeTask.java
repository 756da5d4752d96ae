/*
 * Adds the touch-mode window on the handler's thread and drops any exception.
 */
package com.jaltaro.usbjoy;

class ShowTouchModeTask implements Runnable {
	final ReceiverManager owner;
	ShowTouchModeTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.addTouchView();
		} catch (Exception e) {}
	}
}
