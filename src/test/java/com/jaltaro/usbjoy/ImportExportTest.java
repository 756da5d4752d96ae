package com.jaltaro.usbjoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class ImportExportTest {

	@Test
	public void probe() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/002", 0x045e, 0x028e);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		USBJoyService service = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBJoyService.class), service.onBind(null));
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(i + " info: " + center.startInfoText.getText() + " service=" + center.service);
			if (center.startInfoText.getText().toString().startsWith("Checking USB Device Permissions :")) break;
			Thread.sleep(100);
		}
		Intent answer = new Intent("com.jaltaro.USBJoystick.PERMISSION");
		answer.putExtra(UsbManager.EXTRA_DEVICE, pad);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		app.sendBroadcast(answer);
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(i + " info: " + center.startInfoText.getText() + " ch=" + service.channels.size());
			if (center.startInfoText.getText().toString().startsWith("Please select")) break;
			Thread.sleep(100);
		}
		System.out.println("info: " + center.startInfoText.getText() + " channels=" + service.channels.size());
		File ext = Environment.getExternalStorageDirectory();
		System.out.println("ext=" + ext + " files=" + java.util.Arrays.toString(new File(ext, "USBJoyData").list()));
		System.out.println("filesDir=" + app.getFilesDir() + " dataDir=" + app.getDataDir());
	}
}
