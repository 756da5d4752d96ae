package com.jaltaro.usbjoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as Android would: the service, the input method and the launcher
 * activity, bound together, with an Xbox 360 pad (045e:028e) plugged in and its USB permission
 * granted; prints the start screen's texts and saves it to target/start-screen.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class, qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();

		// the user has made USBJoyIME the default input method
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");

		// the pad is plugged in
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/002", 0x045e, 0x028e);
		// The pad is added before the service starts, so the center's first search finds it.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);

		// the service is created and started; bindService reaches it
		USBJoyService service = Host.startService();

		// the input method is created and given the focused field's connection
		USBJoyIME ime = Robolectric.buildService(USBJoyIME.class).create().get();
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).bindInput(
				new InputBinding(new BaseInputConnection(new View(app), false), null, 0, 0));

		// the launcher opens the center, which binds the service and searches
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();

		// the system answers the permission request for the pad
		Host.waitForInfo(center, "Checking USB Device Permissions :");
		// The info text confirms the center has reached the permission step before the answer is
		// given.
		Host.answerUsbPermission(pad, true);
		Host.waitForInfo(center, "Please select an USB Joystick");

		System.out.println("info text: " + center.startInfoText.getText());
		for (int i = 0; i < center.devicesList.getJoystickAdapter().getCount(); i++) {
			System.out.println("device: " + center.devicesList.getJoystickAdapter().getHolder(i).text);
		}
		// The licence check may finish the activity; the test prints this rather than failing on
		// it.
		System.out.println("licence refused, activity finishing: " + center.isFinishing());

		// the first draw starts the text animations; the second shows them ended
		View root = center.getWindow().getDecorView();
		// Sized from the decor view, which setup has already laid out at the configured 1280 by
		// 800 dp.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// One second of main-looper time lets the animations run to their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Cleared so the second draw does not land on top of the first.
		bitmap.eraseColor(0);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

}
