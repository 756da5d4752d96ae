/*
 * Blocks its thread for at least four seconds in one-second sleeps, ignoring interrupts, then
 * cancels Bluetooth discovery if the owner has an adapter that is still discovering.
 */
package com.jaltaro.usbjoy;

class DiscoveryTimeoutTask implements Runnable {
	final BluetoothDeviceManager owner;
	DiscoveryTimeoutTask(BluetoothDeviceManager parent)
	{
		owner = parent;
	}
	@Override public void run() {
		long lastTime;
		long currentTime;
		lastTime = currentTime = System.currentTimeMillis();
		while (currentTime - lastTime < 4000) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignore) {}
			currentTime = System.currentTimeMillis();
		}

		if (owner.adapter != null && owner.adapter.isDiscovering()) {
			owner.adapter.cancelDiscovery();
		}
	}
}
