/*
 * Fetches the USB device map from the service's UsbManager on its own thread and stores it in the
 * service. A failure is printed and leaves the map unchanged.
 */
package com.jaltaro.usbjoy;

class DeviceListLoaderThread extends Thread {
	final USBJoyService service;

	DeviceListLoaderThread(USBJoyService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			service.deviceMap = service.usbManager.getDeviceList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
