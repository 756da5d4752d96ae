package com.jaltaro.usbjoy;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * Asks which pad a Bluetooth device without a name is, then connects it with that pad's name and
 * ids (the ones identifyDevice gives a named device).
 */
class DeviceSelectionDialog implements DialogInterface.OnClickListener {

	/**
	 * names, vendorIds and productIds are parallel arrays. The row picked in the dialog selects
	 * one entry from each, so all three must keep the same order and length.
	 */
	static final String[] names = {
		"Wii Remote Bluetooth",
		"Zeemote JS1 Bluetooth",
		"ION iCade Game Controller",
		"PhoneJoy Bluetooth",
		"iControl Pad Bluetooth" };
	static final int[] vendorIds = { 0x057e, 0x0421, 0x9fff, 0x9ffd, 0x9ffe };
	static final int[] productIds = { 0x0306, 0x0850, 0x0101, 0x0103, 0x0102 };

	final BluetoothDeviceManager manager;
	final BluetoothDevice device;

	DeviceSelectionDialog(USBJoyService service, BluetoothDeviceManager manager, BluetoothDevice device) {
		this.manager = manager;
		this.device = device;

		AlertDialog dialog = new AlertDialog.Builder(service)
			.setTitle("Bluetooth device " + device.getAddress())
			.setItems(names, this)
			.create();
		// shown from the service, over other apps like the overlays
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is the row index, in the order setItems(names, this) listed them.
		manager.connectDevice(device, names[which], vendorIds[which], productIds[which]);
	}
}
