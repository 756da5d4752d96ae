package com.jaltaro.usbjoy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Holds one pad on the PS3 Bluetooth dongle: the dongle's interface, endpoints and connection, the
 * pad's vendor and product ids and HCI connection handle, plus the name and address it was
 * created with.
 */
public class UsbDeviceState {
	UsbDevice device;
	UsbInterface usbInterface;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	UsbDeviceConnection connection;
	int vendorId;
	int productId;
	byte connectionHandle = 0;
	boolean connected = false;
	String vendorName;
	String address;

	public UsbDeviceState(String vendor, String address) {
		this.vendorName = vendor;
		this.address = address;
	}
}
