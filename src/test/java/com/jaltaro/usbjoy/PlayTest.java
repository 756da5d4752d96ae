/*
 * Drives USBJoyService and USBJoyIME together under Robolectric, with a USB connection shadow that
 * queues pad reports and a BaseInputConnection subclass that records every key event the IME
 * sends. setUp starts the service, makes binding to it return the service's own binder, and binds
 * the IME's input to that recording field. Each test then feeds input in one of three ways: as
 * queued USB reports, as KeyEvents handed straight to the IME, or as bindings passed to
 * processKeys. Results are checked on the recorded events, the IME's report bytes and the
 * service's channel fields. Reader threads post to the main looper, so every wait goes through
 * idle().
 */
package com.jaltaro.usbjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;

import java.util.BitSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * Pad reports and keyboard keys reach the focused app as key events through
 * USBJoyIME, once the center is gone and the service plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class PlayTest {

	Application app;
	ServiceController serviceController;
	USBJoyService service;
	USBJoyIME ime;
	// the key events that reached the focused field
	Vector sent = new Vector();

	// the focused field's connection
	class Field extends BaseInputConnection {
		/**
		 * The View is built on the test's application, and false makes this a non-full editor;
		 * only sendKeyEvent is overridden.
		 */
		Field() {
			super(new View(app), false);
		}

		/**
		 * Records the event and reports success, so the IME sees each send as accepted and the
		 * test can compare the order later.
		 */
		public boolean sendKeyEvent(KeyEvent event) {
			sent.add(event);
			return true;
		}
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		KeyCodes.clearRegistry();
		// Set before the service starts, so USBJoyIME is the default input method from the first
		// moment; the service reacts when this setting changes.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// startCommand after create runs the service's start path, as the system would for a
		// started service.
		serviceController = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1);
		service = (USBJoyService) serviceController.get();
		// Every later bindService for USBJoyService receives the binder of this very instance, so
		// the IME and the center reach the object the test inspects.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBJoyService.class), service.onBind(null));
		ime = Robolectric.buildService(USBJoyIME.class).create().get();
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).bindInput(new InputBinding(new Field(), null, 0, 0));
		// Runs what creation and binding posted, so service connections are delivered before a
		// test body begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ends the channels' readers
	@After
	public void tearDown() {
		serviceController.destroy();
	}

	@Test
	public void padPlaysThroughTheIme() throws Exception {
		// the saved driver: a button on report bit 16 sends A, a stick on bytes 4 and 5 the DPAD keys
		JoystickData button = binding(1, 16, 16);
		button.keyCode = KeyEvent.KEYCODE_A;
		// Bits 32 to 47 span bytes 4 and 5, the x and y bytes that queue fills.
		JoystickData stick = binding(2, 32, 47);
		stick.keyCodeXMin = KeyEvent.KEYCODE_DPAD_LEFT;
		stick.keyCodeXMax = KeyEvent.KEYCODE_DPAD_RIGHT;
		stick.keyCodeYMin = KeyEvent.KEYCODE_DPAD_UP;
		stick.keyCodeYMax = KeyEvent.KEYCODE_DPAD_DOWN;
		stick.minX = stick.minY = -128;
		stick.maxX = stick.maxY = 127;
		// These are the ids newDevice gives the pad below, so the channel opened for it gets this
		// saved driver.
		saveDriver(0x045e, 0x028e, new JoystickData[] { button, stick });

		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/002/005", 0x045e, 0x028e);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		ActivityController controller = Robolectric.buildActivity(USBJoystickCenter.class).setup();
		USBJoystickCenter center = (USBJoystickCenter) controller.get();
		// Waits up to 10 s (200 × 50 ms) for the search to reach the permission prompt before
		// answering it.
		for (int i = 0; i < 200 && !center.startInfoText.getText().toString().startsWith("Checking USB Device Permissions :"); i++) idle(50);
		Host.answerUsbPermission(pad, true);
		// Granting opens a channel; this waits up to 5 s for it, and the 2 bindings show the
		// channel got the saved driver.
		for (int i = 0; i < 100 && service.channels.size() == 0; i++) idle(50);
		assertEquals(2, ((JoystickThread) service.channels.elementAt(0)).bindings.size());

		// analog key mode on: saved, and handed to the service
		center.analogSwitch.performClick();
		assertTrue(JoyConfigStore.loadAnalogOption(app));

		// the refused licence finished the center: it goes, and the service plays
		controller.pause().stop().destroy();
		// Waits 300 ms so the center's teardown is processed before any report is queued.
		idle(300);
		queue(pad, 0x01, 0x80);	// button down
		queue(pad, 0x00, 0x80);	// button up
		queue(pad, 0x00, 0x00);	// stick left
		queue(pad, 0x00, 0x80);	// stick centred
		// Waits up to 5 s for the five expected events; the extra 200 ms afterwards gives any
		// surplus event time to arrive, so the exact comparison below would catch it.
		for (int i = 0; i < 100 && sent.size() < 5; i++) idle(50);
		idle(200);
		// With analog key mode on, the stick move gives a plain DPAD_LEFT down and then a second
		// down whose code is DPAD_LEFT × 100 + 64, that is 21 × 100 + 64 = 2164; centring gives
		// one DPAD_LEFT up.
		assertEvents(new int[] { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT * 100 + 64,
				KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT });
	}

	@Test
	public void keyboardKeysGoToTheKeyboardChannel() throws Exception {
		// the saved driver of the keyboard channel: W's report bit sends DPAD_UP
		JoystickData w = binding(1, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_W);
		// W's key code is 51, so this binding sets the single report bit 51.
		w.keyCode = KeyEvent.KEYCODE_DPAD_UP;
		saveDriver(62721, 4097, new JoystickData[] { w });
		InputDevice keyboard = device("USB Keyboard");

		// the first key registers the keyboard; the center's search opens its channel
		ActivityController controller = Robolectric.buildActivity(USBJoystickCenter.class).setup();
		// The first key from a device not named gpio-keys is consumed, returning true, and
		// registers the keyboard with the service.
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_W, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, keyboard)));
		assertTrue(ime.onKeyUp(KeyEvent.KEYCODE_W, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, keyboard)));
		// Waits up to 5 s for the center's search to open the channel named "Keyboard".
		for (int i = 0; i < 100 && service.keyboardChannel == null; i++) idle(50);
		assertEquals("Keyboard", service.keyboardChannel.name);
		controller.pause().stop().destroy();
		idle(100);

		ime.onKeyDown(KeyEvent.KEYCODE_W, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, keyboard));
		// Bit 51 lies in byte 6 (51 / 8) at bit 3 (51 % 8), mask 0x08; byte 29 is an axis that W
		// drives to 0 on press and back to 127 on release.
		assertEquals(0x08, ime.report[6]);
		assertEquals(0, ime.report[29]);
		ime.onKeyUp(KeyEvent.KEYCODE_W, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, keyboard));
		assertEquals(0, ime.report[6]);
		assertEquals(127, ime.report[29]);
		// The keyboard channel's W binding turns those report changes into DPAD_UP down and up on
		// the field.
		assertEvents(new int[] { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP });
	}

	// repeat suppression, axis centring, gpio-keys and Back
	@Test
	public void keyboardRules() {
		// A gpio-keys device neither registers a keyboard nor touches the report: byte 3 stays 0,
		// and bytes 22 and 31 stay at the centre value 127.
		ime.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, device("gpio-keys")));
		assertFalse(service.keyboardRegistered);
		assertEquals(0, ime.report[3]);
		assertEquals(127, ime.report[22]);
		assertEquals(127, ime.report[31]);

		InputDevice keyboard = device("USB Keyboard");
		assertTrue(ime.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, keyboard)));
		// A second down for a key already held returns false, so auto-repeat does not reach the
		// report again.
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, keyboard)));
		assertTrue(service.keyboardRegistered);
		assertEquals(0, ime.report[28]);
		ime.onKeyDown(KeyEvent.KEYCODE_D, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D, keyboard));
		// A put byte 28 at 0, and D moves the same byte to -1, so the axis holds the last pressed
		// direction.
		assertEquals(-1, ime.report[28]);
		// releasing A keeps D's value; releasing D centres the axis
		ime.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, keyboard));
		assertEquals(-1, ime.report[28]);
		ime.onKeyUp(KeyEvent.KEYCODE_D, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D, keyboard));
		assertEquals(127, ime.report[28]);

		// a plain Back is left to the system
		assertFalse(ime.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, keyboard)));
	}

	// a direction key belongs to the first binding that presses it until that one lets it go
	@Test
	public void semiKeysAreRegisteredPerBinding() {
		// Two separate bindings on the same bits and key, so only per-binding ownership of
		// DPAD_LEFT tells them apart.
		JoystickData first = binding(2, 32, 47);
		JoystickData second = binding(2, 32, 47);
		first.keyCodeXMin = second.keyCodeXMin = KeyEvent.KEYCODE_DPAD_LEFT;
		first.pressedXMin = second.pressedXMin = true;
		ime.processKeys(service.activeJoystick, events(first), false);
		ime.processKeys(service.activeJoystick, events(second), false);
		first.pressedXMin = false;
		ime.processKeys(service.activeJoystick, events(first), false);
		ime.processKeys(service.activeJoystick, events(second), false);
		second.pressedXMin = false;
		ime.processKeys(service.activeJoystick, events(second), false);
		// Trace: first presses, DOWN; second presses while first owns the key, nothing; first
		// releases, UP; second is still pressed and takes the key, DOWN; second releases, UP; four
		// events in all.
		assertEvents(new int[] { KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT,
				KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT });
	}

	// a binding of the given type on report bits from..to, all of them set when pressed
	private JoystickData binding(int type, int from, int to) {
		JoystickData data = new JoystickData();
		data.buttonType = type;
		BitSet bits = new BitSet();
		// BitSet.set excludes its upper bound, hence to + 1: binding(2, 32, 47) sets 16 bits.
		bits.set(from, to + 1);
		data.setBits(bits);
		// The extra bits get a copy, so changing one set later leaves the other alone.
		data.setExtraBits((BitSet) bits.clone());
		return data;
	}

	private void saveDriver(int vendorId, int productId, JoystickData[] bindings) {
		// The thread only carries the ids and bindings for saving; its connection arguments are
		// null and the test never starts it.
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", vendorId, productId, 0, false, false, false, false, false);
		for (int i = 0; i < bindings.length; i++) driver.addBinding(bindings[i]);
		// Saved before the device appears, so the driver lookup for these ids finds it.
		JoyConfigStore.saveJoystickConfig(app, driver);
	}

	/**
	 * processKeys takes a Vector of bindings; this wraps one.
	 */
	private Vector events(JoystickData data) {
		Vector events = new Vector();
		events.add(data);
		return events;
	}

	private KeyEvent key(int action, int code, InputDevice device) {
		// The event carries the device's id, and setDevice makes getDevice() return the built
		// InputDevice, whose name the IME checks.
		KeyEvent event = new KeyEvent(0, 0, action, code, 0, 0, device.getId(), 0);
		shadowOf(event).setDevice(device);
		return event;
	}

	private InputDevice device(String name) {
		// Every device gets id 7; only the name tells gpio-keys from a USB keyboard.
		return InputDeviceBuilder.newBuilder().setId(7).setName(name).setSources(InputDevice.SOURCE_KEYBOARD).build();
	}

	// a report: buttons in byte 2, the stick's x in byte 4 (y centred)
	private void queue(UsbDevice pad, int buttons, int x) {
		// Eight bytes; byte 5 fixed at 0x80 keeps y centred, and 0x80 in byte 4 is x centred.
		ShadowUsbPadConnection.queueReport(pad, new byte[] { 0, 0, (byte) buttons, 0, (byte) x, (byte) 0x80, 0, 0 });
	}

	private void assertEvents(int[] actionsAndCodes) {
		String expected = "";
		// Pairs are joined as "action:code ", so ACTION_DOWN with KEYCODE_A gives "0:29 ", and a
		// mismatch shows both whole sequences.
		for (int i = 0; i < actionsAndCodes.length; i += 2) expected += actionsAndCodes[i] + ":" + actionsAndCodes[i + 1] + " ";
		String actual = "";
		for (int i = 0; i < sent.size(); i++) actual += ((KeyEvent) sent.get(i)).getAction() + ":" + ((KeyEvent) sent.get(i)).getKeyCode() + " ";
		assertEquals(expected, actual);
	}

	private void idle(long millis) throws InterruptedException {
		// Idles before and after a real sleep: readers run on their own threads and post to the
		// main looper, which Robolectric runs only when idled.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
