package com.jaltaro.usbjoy;

// Stand-in for the USB game pad. Robolectric's own UsbDeviceConnection shadow returns no data
// from bulkTransfer, so this shadow plays the pad: bulkTransfer on an IN endpoint hands out the
// reports queued for the connection's device (waiting up to the timeout, 0 waits for ever as on
// Android; -1 when nothing came), bulkTransfer on an OUT endpoint and controlTransfer record
// what they send and return its length, and an IN control transfer answers with the next reply
// queued for the device (-1 when none is). queueReport with an endpoint address queues for that endpoint alone (a
// device that reads several IN endpoints, such as a Bluetooth dongle or a wireless receiver);
// after unplug, IN bulk transfers on the device fail at once with -1. Register it with
// @Config(shadows = ShadowUsbPadConnection.class); its queues are static, so call reset() before
// each test (it also silences the connections made before it). newDevice builds the pad to plug in with ShadowUsbManager.addOrUpdateUsbDevice.

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPadConnection extends ShadowUsbDeviceConnection {

	// per device name: Vectors of byte[]
	static HashMap reports = new HashMap();
	static HashMap replies = new HashMap();
	static HashMap written = new HashMap();
	static HashMap controlWritten = new HashMap();
	static Vector unplugged = new Vector();
	// reset() starts a new generation: connections of an older one (readers an earlier test left
	// running) read nothing, so they take no report queued for a later test
	static int generation;
	final int born = generation;

	@RealObject
	UsbDeviceConnection realConnection;

	// a pad with one HID interface, interrupt endpoints IN 0x81 and OUT 0x02 of 64 bytes
	public static UsbDevice newDevice(String name, int vendorId, int productId) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 4);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 4);
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_HID, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { in, out });
		return newDevice(name, vendorId, productId, new Parcelable[] { usbInterface });
	}

	// a device with these UsbInterfaces in its one configuration
	public static UsbDevice newDevice(String name, int vendorId, int productId, Parcelable[] interfaces) {
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
		configuration.setInterfaces(interfaces);
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "";
					}
				});
	}

	public static void queueReport(UsbDevice device, byte[] report) {
		synchronized (reports) {
			list(reports, device.getDeviceName()).add(report.clone());
			reports.notifyAll();
		}
	}

	public static void queueReport(UsbDevice device, int endpointAddress, byte[] report) {
		synchronized (reports) {
			list(reports, device.getDeviceName() + "#" + endpointAddress).add(report.clone());
			reports.notifyAll();
		}
	}

	public static void unplug(UsbDevice device) {
		synchronized (reports) {
			unplugged.add(device.getDeviceName());
			reports.notifyAll();
		}
	}

	public static void queueControlReply(UsbDevice device, byte[] reply) {
		synchronized (reports) {
			list(replies, device.getDeviceName()).add(reply.clone());
		}
	}

	// what was written to the device's OUT endpoints, one byte[] per transfer
	public static Vector getWritten(UsbDevice device) {
		synchronized (reports) {
			return new Vector(list(written, device.getDeviceName()));
		}
	}

	// the data of the device's OUT control transfers, one byte[] per transfer
	public static Vector getControlWritten(UsbDevice device) {
		synchronized (reports) {
			return new Vector(list(controlWritten, device.getDeviceName()));
		}
	}

	public static void reset() {
		synchronized (reports) {
			reports.clear();
			replies.clear();
			written.clear();
			controlWritten.clear();
			unplugged.clear();
			generation++;
			reports.notifyAll();
		}
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		// OUT bulk transfers always succeed with the full length here, even after unplug; on
		// Android a transfer to a detached device returns a negative value.
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
			record(written, buffer, offset, length);
			return length;
		}
		long end = (timeout > 0) ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
		synchronized (reports) {
			if (born != generation) return -1;
			Vector queue = list(reports, deviceName());
			Vector endpointQueue = list(reports, deviceName() + "#" + endpoint.getAddress());
			while (queue.isEmpty() && endpointQueue.isEmpty()) {
				if (unplugged.contains(deviceName()) || (born != generation)) return -1;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return -1;
				try {
					reports.wait(left);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (!endpointQueue.isEmpty()) queue = endpointQueue;
			return copy((byte[]) queue.remove(0), buffer, offset, length);
		}
	}

	@Override
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	@Override
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		// Likewise every OUT control transfer returns its length here, even after unplug.
		if ((requestType & UsbConstants.USB_DIR_IN) == 0) {
			record(controlWritten, buffer, offset, length);
			return length;
		}
		synchronized (reports) {
			Vector queue = list(replies, deviceName());
			if (queue.isEmpty()) return -1;
			return copy((byte[]) queue.remove(0), buffer, offset, length);
		}
	}

	private String deviceName() {
		return ((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice")).getDeviceName();
	}

	private void record(HashMap map, byte[] buffer, int offset, int length) {
		byte[] data = new byte[length];
		if (buffer != null) System.arraycopy(buffer, offset, data, 0, length);
		synchronized (reports) {
			list(map, deviceName()).add(data);
		}
	}

	private static int copy(byte[] data, byte[] buffer, int offset, int length) {
		int count = Math.min(data.length, length);
		System.arraycopy(data, 0, buffer, offset, count);
		return count;
	}

	private static Vector list(HashMap map, String name) {
		Vector queue = (Vector) map.get(name);
		if (queue == null) {
			queue = new Vector();
			map.put(name, queue);
		}
		return queue;
	}
}
