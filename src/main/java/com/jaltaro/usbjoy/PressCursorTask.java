/*
 * Runs showPressedCursor on the handler's thread and drops any exception it throws.
 */
package com.jaltaro.usbjoy;

class PressCursorTask implements Runnable {
	final ReceiverManager owner;
	PressCursorTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.showPressedCursor();
		} catch (Exception e) {}
	}
}
