/*
 * Handles the answer to a USB permission request. A granted device is set up by the service, and
 * either way the service then asks about the next device, so the requests form a chain. The
 * receiver also stops the service when the input method changes away from this keyboard and
 * keepAlive is not set.
 */
package com.jaltaro.usbjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

class UsbPermissionReceiver extends BroadcastReceiver {
	final USBJoyService service;

	UsbPermissionReceiver(USBJoyService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		 String action = intent.getAction();
         if ("com.jaltaro.USBJoystick.PERMISSION".equals(action)) {
	            synchronized (this) {
	                UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                // A missing grant flag counts as denied.
	                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                    if(device != null){
	                       // call method to set up device communication
	                    	service.handleUsbDevice(device);
	                    }
	                } 
	                else {
	                    // Denial only logs, so one refused device does not break the chain of
	                    // requests.
	                    Log.d("Service", "permission denied for device " + device);
	                }
	                // continue with the next device
	                service.requestNextPermission();
	            }
	        }
		
		if (Intent.ACTION_INPUT_METHOD_CHANGED.equals(action)) {
			if (!service.isDefaultKeyboard() && !service.keepAlive) {
				service.onDestroy();
				service.stopSelf();
			}
		}
		
	}
}
