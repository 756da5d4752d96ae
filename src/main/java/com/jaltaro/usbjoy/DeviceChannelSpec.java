/*
 * Holds one controller channel: its name, USB device, interface, connection and endpoints, vendor
 * and product ids, slot and player indexes (-1 until set), and the dead and connected flags.
 */
package com.jaltaro.usbjoy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class DeviceChannelSpec {
	public DeviceChannelSpec(String _name) {
		name = _name;
	}
	
	String name;
	
	UsbDevice device;
	UsbInterface usbInterface;
	UsbDeviceConnection connection;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	
	int vendorId;
	int productId;
	int slotIndex = -1;
	
	boolean dead = false;
	boolean connected = false;
	
	int playerIndex = -1;
	
}
