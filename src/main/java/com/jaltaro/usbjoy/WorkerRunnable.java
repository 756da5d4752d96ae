/*
 * Runnable that runs the dongle's runServerLoop on whichever thread executes it.
 */
package com.jaltaro.usbjoy;

class WorkerRunnable implements Runnable {
	final Ps3BluetoothDongle worker;

	WorkerRunnable(Ps3BluetoothDongle worker) {
		this.worker = worker;
	}

	public void run() {
		this.worker.runServerLoop();
	}
}
