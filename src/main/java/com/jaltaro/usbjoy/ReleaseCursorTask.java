/*
 * Runs showReleasedCursor on the handler's thread and drops any exception it throws.
 */
package com.jaltaro.usbjoy;

class ReleaseCursorTask implements Runnable {
	final ReceiverManager owner;
	ReleaseCursorTask(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		try {
			owner.showReleasedCursor();
		} catch (Exception e) {}
	}
}
