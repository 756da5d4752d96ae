/*
 * Waits two seconds, then checks the service's device map. If it is still null, it tells the
 * service no devices are available. Otherwise it starts walking the map's devices, asking for
 * permission one at a time.
 */
package com.jaltaro.usbjoy;

class DeviceScanDelayThread extends Thread {
	final USBJoyService service;

	DeviceScanDelayThread(USBJoyService service) {
		this.service = service;
	}

	@Override
	public void run() {
        try {
			Thread.sleep(2000L);
			if (service.deviceMap == null) {
				service.onDevicesUnavailable();
			} else {
				service.deviceIterator = service.deviceMap.values().iterator();
				service.requestNextPermission();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
