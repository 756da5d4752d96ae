/*
 * Cancels Bluetooth discovery on the adapter reached through the owner's scanner.
 */
package com.jaltaro.usbjoy;

class CancelDiscoveryTask implements Runnable {
	final BluetoothFoundReceiver owner;
	CancelDiscoveryTask(BluetoothFoundReceiver parent)
	{
		owner = parent;
	}
	@Override public void run() {
		owner.scanner.adapter.cancelDiscovery();
	}
}
