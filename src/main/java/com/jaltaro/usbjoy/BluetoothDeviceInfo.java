package com.jaltaro.usbjoy;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection record for one device, created unconnected with pairedIndex -1 until a paired slot is
 * assigned.
 */
class BluetoothDeviceInfo {

	String deviceName;
	String address;
	int pairedIndex;
	boolean connected;
	BluetoothSocket controlSocket;
	BluetoothSocket dataSocket;
	InputStream in;
	OutputStream out;
	int vendorId;
	int productId;
	int txState;
	int rxState;
	public BluetoothDeviceInfo(String deviceName, String address) {
		this.connected = false;
		this.pairedIndex = -1;
		this.deviceName = deviceName;
		this.address = address;
	}
}
