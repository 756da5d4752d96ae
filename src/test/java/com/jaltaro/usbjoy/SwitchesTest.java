/*
 * Checks the center's switches, help buttons and Back key, and the service's notification, overlay
 * toast and stop, each against Robolectric's shadows of the system services involved. setUp makes
 * USBJoyIME the default input method. imeChanged rewrites that default and sends the change
 * broadcast, and btStateChanged sends the Bluetooth one, so the center's images and the service
 * can follow. A shadow of InputMethodManager records, in a static flag that setUp clears, whether
 * the picker was requested. start opens the center on an optionally plugged pad and grants the
 * search's one permission prompt; openDriverScreen then creates a driver for that pad.
 */
package com.jaltaro.usbjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The IME, Bluetooth and analog switches, the help screens, the Back key, and the
 * service's notification, overlay toasts and end with the input method.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowUsbPadConnection.class, SwitchesTest.ShadowPickerInputMethodManager.class })
public class SwitchesTest {

	// the system's input method picker
	@Implements(InputMethodManager.class)
	public static class ShadowPickerInputMethodManager extends ShadowInputMethodManager {
		/**
		 * Static so the test reads it without the shadow instance; setUp clears it for each test.
		 */
		static boolean pickerShown;

		@Implementation
		protected void showInputMethodPicker() {
			// Records the call in place of showing a picker.
			pickerShown = true;
		}
	}

	static final String IME = "com.jaltaro.usbjoy/.USBJoyIME";

	Application app;
	USBJoyService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		ShadowPickerInputMethodManager.pickerShown = false;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, IME);
	}

	@Test
	public void imeSwitchOpensSettingsOrPickerAndFollowsTheDefault() throws Exception {
		USBJoystickCenter center = start(null);
		// With no enabled-method list set, the switch opens the input method settings and not the
		// picker.
		center.imeSwitch.performClick();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(ShadowPickerInputMethodManager.pickerShown);

		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		((ShadowInputMethodManager) Shadow.extract(imm)).setEnabledInputMethodInfoList(
				Arrays.asList(new InputMethodInfo("com.jaltaro.usbjoy", "com.jaltaro.usbjoy.USBJoyIME", "USBJoyIME", null)));
		// Once USBJoyIME is in the enabled list, the same click asks for the picker instead.
		center.imeSwitch.performClick();
		assertTrue(ShadowPickerInputMethodManager.pickerShown);

		assertEquals(R.drawable.switch_on, image(center.imeSwitch));
		// A different default turns the switch image off.
		imeChanged("com.android.inputmethod.latin/.LatinIME");
		assertEquals(R.drawable.switch_off, image(center.imeSwitch));
	}

	@Test
	public void bluetoothSwitchDisablesOrAsksToEnableAndFollowsTheAdapter() throws Exception {
		USBJoystickCenter center = start(null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled on the shadow, and the broadcast lets the center redraw the
		// switch.
		shadowOf(adapter).setEnabled(true);
		btStateChanged();
		assertEquals(R.drawable.bt_switch_on, image(center.btSwitch));

		center.btSwitch.performClick();
		// Clicking while on turns the adapter off directly.
		assertFalse(adapter.isEnabled());
		btStateChanged();
		assertEquals(R.drawable.bt_switch_off, image(center.btSwitch));

		center.btSwitch.performClick();
		// Clicking while off asks the user with ACTION_REQUEST_ENABLE, started for a result.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(center).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void analogSwitchTogglesSavesShowsAndHandsOnTheMode() throws Exception {
		USBJoystickCenter center = start(null);
		center.analogSwitch.performClick();
		// Each click flips the saved option, the service's mode, the image and the info text
		// together.
		assertTrue(JoyConfigStore.loadAnalogOption(app));
		assertTrue(service.analogKeyMode);
		assertEquals(R.drawable.analog_switch_on, image(center.analogSwitch));
		assertEquals("Analog-Key-Mode: ON (for Mupen64, FPSe)", center.startInfoText.getText().toString());

		center.analogSwitch.performClick();
		assertFalse(JoyConfigStore.loadAnalogOption(app));
		assertFalse(service.analogKeyMode);
		assertEquals(R.drawable.analog_switch_off, image(center.analogSwitch));
		assertEquals("Analog-Key-Mode: OFF", center.startInfoText.getText().toString());
	}

	@Test
	public void helpButtonsOpenTheHelpScreens() throws Exception {
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/003", 0x054c, 0x0268);
		USBJoystickCenter center = start(pad);
		center.startHelpButton.performClick();
		USBJoystickCenterMainHelp mainHelp = Robolectric.buildActivity(USBJoystickCenterMainHelp.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// helpView's first child holds the help text; only its start is checked.
		assertTrue(((TextView) mainHelp.helpView.getChildAt(0)).getText().toString().startsWith("USB Joystick Center"));

		// The driver help button is on the driver screen, which needs a selected pad with a
		// created driver.
		openDriverScreen(center);
		center.driverHelpButton.performClick();
		USBJoystickCenterDriverHelp driverHelp = Robolectric.buildActivity(USBJoystickCenterDriverHelp.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) driverHelp.helpView.getChildAt(0)).getText().toString().startsWith("Driver Screen"));
	}

	@Test
	public void backSavesTheDriverScreenThenWarnsAndFinishes() throws Exception {
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/003", 0x054c, 0x0268);
		USBJoystickCenter center = start(pad);
		openDriverScreen(center);
		// 1356 and 616 are 0x054c and 0x0268 in decimal; the pad's prefs file has no button count
		// until the driver is saved.
		assertFalse(app.getSharedPreferences("JoyPrefsFile_1356_616_0", 0).contains("button_count"));

		center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the driver screen saves the driver and returns to the start screen.
		assertTrue(app.getSharedPreferences("JoyPrefsFile_1356_616_0", 0).contains("button_count"));
		assertEquals(View.VISIBLE, center.startScreen.getVisibility());
		assertEquals(View.INVISIBLE, center.driverScreen.getVisibility());

		// Back on the start screen, with another input method as the default, shows the warning
		// and finishes the center.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.android.inputmethod.latin/.LatinIME");
		center.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("You have to enbale 'USBJoyIME'!", ShadowToast.getTextOfLatestToast());
		assertTrue(center.isFinishing());
	}

	@Test
	public void serviceShowsItsNotificationAndOverlayToastsAndEndsWithTheIme() throws Exception {
		service = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1).get();
		// The started service runs in the foreground; its notification's content intent opens the
		// center as an activity.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(USBJoystickCenter.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(notification.contentIntent).isActivity());

		// Drains pending work, so the toast's own posting is the next task.
		shadowOf(Looper.getMainLooper()).idle();
		service.showOverlayToast("Pad 1 connected", 3);
		// runOneTask runs the posted addition of the toast view.
		shadowOf(Looper.getMainLooper()).runOneTask();
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		assertEquals(1, windows.getViews().size());
		// The toast view is a group whose first child is the text view.
		assertEquals("Pad 1 connected", ((TextView) ((ViewGroup) windows.getViews().get(0)).getChildAt(0)).getText().toString());
		// removed after its 3 s
		for (int i = 0; (i < 200) && (windows.getViews().size() > 0); i++) {
			// Polls up to 10 s (200 × 50 ms) for the removal.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, windows.getViews().size());

		// a service destroyed while its input method is still the default lets its wake lock go
		assertFalse(Robolectric.buildService(USBJoyService.class).create().destroy().get().wakeLock.isHeld());

		imeChanged("com.android.inputmethod.latin/.LatinIME");
		// A default other than USBJoyIME makes the started service stop itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// plugs in the pad, if any, starts the service, opens the center and grants its search
	private USBJoystickCenter start(UsbDevice pad) throws Exception {
		// false gives the pad no permission yet, so the search must ask.
		if (pad != null) shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		service = Host.startService();
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		// Loops up to about 10 s while scanning; pad becomes null after one grant, so it is
		// answered only once.
		for (int i = 0; (i < 200) && center.scanning; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((pad != null) && center.startInfoText.getText().toString().startsWith("Checking USB Device Permissions :")) {
				Host.answerUsbPermission(pad, true);
				pad = null;
			}
			Thread.sleep(50);
		}
		assertFalse(center.scanning);
		return center;
	}

	// selects the only pad, which has no driver, and creates one
	private void openDriverScreen(USBJoystickCenter center) {
		// Position 0 is the only pad; performItemClick selects it without a touch.
		center.devicesList.performItemClick(center.devicesList.getChildAt(0), 0, 0);
		center.createDriverButton.performClick();
		// Runs the posted work that shows the driver screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, center.driverScreen.getVisibility());
	}

	private void imeChanged(String defaultIme) {
		// The setting is written before the broadcast, so a receiver that reads it sees the new
		// value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, defaultIme);
		app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
		// Delivers the broadcast to registered receivers before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void btStateChanged() {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
