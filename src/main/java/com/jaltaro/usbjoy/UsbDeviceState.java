package com.jaltaro.usbjoy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Holds one USB device's interface, endpoints, connection and packet sizes, plus the names it was
 * created with.
 */
public class UsbDeviceState {
	UsbDevice device;
	UsbInterface usbInterface;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	UsbDeviceConnection connection;
	int inputPacketSize;
	int outputPacketSize;
	/**
	 * Starts at 0 and is false until a connection is made.
	 */
	byte lastReport = 0;
	boolean connected = false;
	String vendorName;
	String productName;

	public UsbDeviceState(String vendor, String product) {
		this.vendorName = vendor;
		this.productName = product;
	}
}
