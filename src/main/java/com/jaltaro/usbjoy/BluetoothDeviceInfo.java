package com.jaltaro.usbjoy;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection record for one device, created unconnected with serialNumber -1 until the pad's serial
 * number is read.
 */
class BluetoothDeviceInfo {

	String deviceName;
	String address;
	int serialNumber;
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
		this.serialNumber = -1;
		this.deviceName = deviceName;
		this.address = address;
	}
}
