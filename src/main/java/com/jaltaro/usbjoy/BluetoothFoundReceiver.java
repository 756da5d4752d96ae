/*
 * Reacts to Bluetooth discovery results. A found device whose address is already in the scanner's
 * connection list is skipped, unless it is an unpaired device whose name contains "icade". Any
 * other device triggers a discovery cancel on a new thread and is handed to the scanner to be
 * identified.
 */
package com.jaltaro.usbjoy;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;

class BluetoothFoundReceiver extends BroadcastReceiver {

	final BluetoothDeviceManager scanner;
	
	BluetoothFoundReceiver(BluetoothDeviceManager scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
			intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
			
			Iterator i = scanner.connections.iterator();
			while(i.hasNext()) {
				BluetoothDeviceInfo thisDevice = (BluetoothDeviceInfo) i.next();
				
				if (device != null && thisDevice.address.equals(device.getAddress())) {
					
					// Example: a known device named "iCade 8" that is not bonded falls through and
					// is identified again. A known device with no name returns at once.
					if (device.getName() == null || !device.getName().toLowerCase().contains("icade") || device.getBondState() == BluetoothDevice.BOND_BONDED) {
						// device is already known; an iCade only counts when it is paired
						return;
					
					}
				}
			}
			
			if (device != null) {
				new Thread(new CancelDiscoveryTask(this)).start();
				
				scanner.identifyDevice(device);
			}
		}
	}
}
