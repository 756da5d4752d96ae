package com.jaltaro.usbjoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's part in the start and the tests: the service it starts and binds, its answer to the app's USB permission request,
 * and the main looper run until the start screen shows a text.
 */
class Host {

	// creates and starts the service, and lets bindService reach it
	static USBJoyService startService() {
		Application app = RuntimeEnvironment.getApplication();
		// Created, then started with flags 0 and start id 1.
		USBJoyService service = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1).get();
		// Without this, the center's bindService never reaches the service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBJoyService.class), service.onBind(null));
		return service;
	}

	static void answerUsbPermission(UsbDevice device, boolean granted) {
		// Sent as the broadcast carrying the device and the grant flag for the app's permission
		// request.
		Intent answer = new Intent("com.jaltaro.USBJoystick.PERMISSION");
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
		RuntimeEnvironment.getApplication().sendBroadcast(answer);
	}

	// runs the main looper, for at most 10 s, until the start screen's info text begins with text
	static void waitForInfo(USBJoystickCenter center, String text) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			// Runs the posted work before reading the text, so updates made by it are seen.
			shadowOf(Looper.getMainLooper()).idle();
			if (center.startInfoText.getText().toString().startsWith(text)) return;
			Thread.sleep(50);
		}
		throw new AssertionError("start screen never showed: " + text);
	}
}
