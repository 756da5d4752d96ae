/*
 * Runnable that calls the owner's attachView and swallows any exception it throws.
 */
package com.jaltaro.usbjoy;

class AttachViewTask implements Runnable {
	final OverlayToast owner;

	AttachViewTask(OverlayToast owner) {
		this.owner = owner;
	}

	public void run() {
		try {
		this.owner.attachView();
		} catch (Exception e)
		{}
	}
}
