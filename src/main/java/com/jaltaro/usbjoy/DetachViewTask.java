/*
 * Runnable that calls the owner's detachView and swallows any exception it throws.
 */
package com.jaltaro.usbjoy;

class DetachViewTask implements Runnable {
	final OverlayToast owner;

	DetachViewTask(OverlayToast owner) {
		this.owner = owner;
	}

	public void run() {
		try {
		this.owner.detachView();
		} catch (Exception e)
		{}
	}
}
