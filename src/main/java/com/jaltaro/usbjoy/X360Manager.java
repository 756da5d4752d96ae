/*
 * Manages up to four controller slots behind one USB wireless receiver whose device and connection
 * the service has set. startScan drops dead or unaccepted entries from the slot list, sets
 * scanning and starts one thread per unconnected slot. Each thread runs pollForController, which
 * registers a controller when a report arrives and always ends by calling stopScan. The first
 * stopScan clears scanning, which ends the other threads' loops at their next check, clears all
 * controllers when none is connected, and asks the service to search Bluetooth.
 */
package com.jaltaro.usbjoy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class X360Manager {
	
	/**
	 * Registered controllers in registration order; the controllers array below holds the same
	 * specs indexed by slot.
	 */
	Vector slots = new Vector();
	UsbInterface interfaces[] = new UsbInterface[4];
	UsbEndpoint[] inEndpoints = new UsbEndpoint[4];
	UsbEndpoint[] outEndpoints = new UsbEndpoint[4];
	
	UsbDevice device;
	UsbDeviceConnection connection;
	
	DeviceChannelSpec[] controllers = new DeviceChannelSpec[4];
	USBJoyService service;
	
	int nextIndex = -1;
	int lastIndex = -1;
	
	boolean scanning = false;
	boolean stopRequested = false;
	
	public boolean wirelessConnected = false;
	
	// set by the service when it finds the receiver
	boolean usbDetected = false;
	int vendorId;
	int productId;
	
	public X360Manager(USBJoyService parent)
	{
		service = parent;
	}
	
	/**
	 * Builds the spec from the receiver's device and shared connection, so device must already be
	 * set; slot 0 is named with number 1. The service receives the spec through createSpecChannel.
	 */
	private void registerController(int slotId, UsbInterface iface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint)
	{
		String controllerName = "X360 CTRL Wireless ";
		controllerName += " (" + (1 + slotId) + ")";
		DeviceChannelSpec controller = new DeviceChannelSpec(controllerName);
		controller.vendorId = device.getVendorId();
		controller.productId = device.getProductId();
		controller.device = device;
		controller.name = controllerName;
		controller.slotIndex = slotId;
		controller.usbInterface = iface;
		controller.connection = connection;
		controller.inEndpoint = inEndpoint;
		controller.outEndpoint = outEndpoint;
		controller.connected = true;
		
		controllers[slotId] = controller;
		slots.add(controller);
		service.createSpecChannel(controller);
	}
	
	/**
	 * Keeps only live controllers for which service.createSpecChannel returns a value; all others
	 * leave the slot list.
	 */
	private void removeDisconnected()
	{
		ArrayList listOfDevices = new ArrayList();
		int i;
		for (i = 0; i < slots.size(); i++)
		{
			Log.i("", "Device Dead State: " + ((DeviceChannelSpec)slots.elementAt(i)).dead);
			if(!((DeviceChannelSpec)slots.elementAt(i)).dead) {
				if (service.createSpecChannel((DeviceChannelSpec)slots.get(i)) != null)
				{
					listOfDevices.add((DeviceChannelSpec)slots.get(i));
				}
			}
		}
		// The list is rebuilt, so the surviving entries keep their order.
		slots.clear();
		for (i = 0; i < listOfDevices.size(); i++)
			slots.add((DeviceChannelSpec)listOfDevices.get(i));
	}
	
	/**
	 * Also true when the array holds only nulls, as it does after clearControllers.
	 */
	private boolean allSlotsFree()
	{
		for (int i = 0; i < 4; i++)
		{
			if(controllers[i] != null && controllers[i].connected) {
				return false;
			}
		}
		return true;
	}
	
	public void reset()
	{
		clearControllers();
	}
	
	// the service has set the receiver's device, connection and first interface
	public void open()
	{
		wirelessConnected = true;
	}
	
	// no receiver on this search: forget the last one and its controllers
	public void start()
	{
		wirelessConnected = false;
		clearControllers();
	}
	
	public void sendPlayerLed(int slotId, UsbEndpoint epOut) {
		byte[] ledSet = new byte[] {0x00, 0x00, 0x08, (byte) (0x40 + slotId + 0x02), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
		0x00, 0x00};
		// Sends a fixed 12-byte buffer, which varies only in its fourth byte with slotId, on the
		// shared connection with a 0x1F4 (500) ms timeout.
		connection.bulkTransfer(epOut, ledSet, ledSet.length, 0x1F4);
	}
	
	//Waits up to five seconds for a controller to report on this slot
	public void pollForController(int slotId,
			UsbInterface iface,
			UsbEndpoint epIn,
			UsbEndpoint epOut)
	{
		try
		{
			ByteBuffer buffer = ByteBuffer.allocate(29);
			long startTime = System.currentTimeMillis();
			while (scanning) {
				((Buffer) buffer).clear();
				// Each read blocks for up to 1000 ms and the five-second limit is checked only
				// afterwards, so one call can run slightly past five seconds.
				if (connection.bulkTransfer(epIn, buffer.array(), buffer.array().length, 1000) != -1 && buffer.array()[1] != 0 || buffer.array()[3] != 0) {
					this.registerController(slotId, iface, epIn, epOut);
					break;
				}
				Thread.sleep(10);
				if (System.currentTimeMillis() - startTime > 5000) {
					break;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Reached after a registration, a timeout, an exception, or scanning being cleared
		// elsewhere; stopScan's own check means only the first such call does the work.
		stopScan();
	}
	
	public boolean requestStop() {
		stopRequested = true;
		return stopRequested;
	}
	
	public void clearControllers()
	{
		stopRequested = false;
		slots.clear();
		// A new array replaces the old one, so specs still held elsewhere are left unchanged.
		controllers = new DeviceChannelSpec[4];
	}
	
	public void startScan()
	{
		if (!scanning)
		{
			removeDisconnected();
			
			scanning = true;
			
			for (int i = 0; i < 4; i++)
			{
				// Slots that already hold a connected controller get no poll thread.
				if ((controllers[i] == null) || !controllers[i].connected)
				{
					Thread t = new Thread(new ControllerPollTask(this, i));
					t.start();
				}
			}
		}
	}
	
	public synchronized void stopScan()
	{
		if (scanning)
		{
			scanning = false;
			if (allSlotsFree())
				clearControllers();
			service.searchBluetooth();
		}
	}
	
	
}
