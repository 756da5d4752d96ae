/*
 * Sleeps the given number of seconds, then calls the owner's dismiss; an interrupted sleep just
 * ends early and still dismisses.
 */
package com.jaltaro.usbjoy;

class DelayedDismissTask implements Runnable {
	final OverlayToast owner;
	private final int seconds;

	DelayedDismissTask(OverlayToast owner, int seconds) {
		this.owner = owner;
		this.seconds = seconds;
	}

	public void run() {
		try {
		Thread.sleep(this.seconds * 1000);
		} catch (InterruptedException e)
		{}

		this.owner.dismiss();
	}
}
