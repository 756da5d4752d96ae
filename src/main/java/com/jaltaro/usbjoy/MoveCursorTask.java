/*
 * Carries one cursor position to the main thread and applies it through moveCursor, dropping any
 * exception that call throws.
 */
package com.jaltaro.usbjoy;

class MoveCursorTask implements Runnable {
	final ReceiverManager owner;
	private final int cursorX;
	private final int cursorY;
	MoveCursorTask(ReceiverManager parent, final int x, final int y)
	{
		owner = parent;
		cursorX = x;
		cursorY = y;
	}
	@Override public void run() {
		try {
			owner.moveCursor(cursorX, cursorY);
		} catch (Exception e) {}
	}
}
