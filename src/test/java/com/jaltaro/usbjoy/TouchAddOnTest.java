package com.jaltaro.usbjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;

import com.jaltaro.tcpserver.ServerControl;
import com.jaltaro.tcpserver.ServerListener;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The touch switch and the TCP server on port 1200, whose client (the Joystick2Touch
 * add-on, another program) is played by a plain socket; then JoystickManager's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class TouchAddOnTest {

	Application app = RuntimeEnvironment.getApplication();
	USBJoyService service;
	Socket client;

	/**
	 * Every test here listens on port 1200, so the client and the manager's server are shut after
	 * each; either stays null when a test ended before reaching it.
	 */
	@After
	public void stopServer() throws Exception {
		if (client != null) client.close();
		if (service != null) service.joystickManager.disconnect();
	}

	@Test
	public void touchSwitchStartsTheServerForACurrentAddOn() throws Exception {
		startService();
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		// the search the center starts finds no pad
		for (int i = 0; i < 100 && !center.startInfoText.getText().toString().startsWith("Connect your Joystick"); i++) {
			// Idling runs what was posted to the main looper; 100 rounds of 50 ms bound the wait
			// at 5 s.
			idle();
			Thread.sleep(50);
		}

		// no add-on: the message and its store page
		center.touchSwitch.performClick();
		assertEquals("Joystick2Touch Add-On is not installed!", center.startInfoText.getText().toString());
		Intent store = shadowOf(center).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=com.jaltaro.joy2touch", store.getDataString());

		// too old: only the message
		installAddOn(0x135);
		// 0x135 is just below 0x136, the version accepted further on, so these two installs pin
		// the lowest accepted version.
		center.touchSwitch.performClick();
		assertEquals("This Joystick2Touch Add-On is to old!", center.startInfoText.getText().toString());
		// A refused add-on leaves the manager without a server.
		assertNull(service.joystickManager.server);

		// current: the add-on's service starts and the server listens on port 1200
		installAddOn(0x136);
		center.touchSwitch.performClick();
		waitFor(true);
		assertEquals(R.drawable.touch_switch_on, shadowOf(center.touchSwitch.getDrawable()).getCreatedFromResId());
		assertEquals("Starting Joystick->Touch Service...", center.startInfoText.getText().toString());
		assertTrue(startedAddOnService());
		// The Socket constructor throws when nothing listens, so connecting proves the server is
		// up.
		client = new Socket("127.0.0.1", 1200);

		// the next click stops it
		center.touchSwitch.performClick();
		waitFor(false);
		assertEquals(R.drawable.touch_switch_off, shadowOf(center.touchSwitch.getDrawable()).getCreatedFromResId());
		assertEquals("Joystick->Touch service Terminated!", center.startInfoText.getText().toString());
	}

	@Test
	public void packetsGoBothWaysWithTheAddOnClient() throws Exception {
		// the pad's saved driver: button bit 20 (report byte 2, 0x10) is key A, mapped to a touch at 300,400
		app.getSharedPreferences("JoyPrefsFile_1118_654_0", 0).edit().putInt("communicationBuffLen", 20)
				.putInt("button_count", 1).putInt("buttonType_0", 1).putInt("keyCode_0", KeyEvent.KEYCODE_A)
				.putString("bitMask_0", "000000000000000000001").putString("switchBits_0", "000000000000000000001")
				.putBoolean("joy2TouchIsSet_0", true).putInt("touchXPos_0", 300).putInt("touchYPos_0", 400).commit();
		// The preference file name carries 1118 and 654, the pad's vendor id 0x045e and product id
		// 0x028e in decimal; the mask strings have 21 characters, the last being bit 20.
		startService();
		UsbDevice pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/002", 0x045e, 0x028e);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		USBJoyIME ime = Robolectric.buildService(USBJoyIME.class).create().get();
		idle();
		final Vector keys = new Vector();
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).bindInput(new InputBinding(
				new BaseInputConnection(new View(app), false) {
					public boolean sendKeyEvent(KeyEvent event) {
						keys.add(event);
						return true;
					}
				}, null, 0, 0));

		// the search finds the pad and the system grants it
		service.start(null);
		Host.answerUsbPermission(pad, true);
		idle();
		// One channel means the pad was opened once the permission was granted.
		assertEquals(1, service.channels.size());

		// the server (as the touch switch starts it) and the add-on's client
		service.joystickManager.connect();
		waitFor(true);
		client = new Socket("127.0.0.1", 1200);
		// The timeout turns a packet that never comes into an exception rather than a hung test.
		client.setSoTimeout(5000);
		OutputStream out = client.getOutputStream();
		DataInputStream in = new DataInputStream(client.getInputStream());

		// type 10: a key of the add-on's keyboard reaches the IME's report (bit 29 is key A)
		out.write(new byte[] { 10, 0, KeyEvent.KEYCODE_A, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Bit 29 sits in byte 29 / 8 = 3 at bit 29 % 8 = 5, hence 0x20; polled because the packet
		// is handled apart from the test's thread.
		for (int i = 0; i < 100 && (ime.report[3] & 0x20) == 0; i++) Thread.sleep(50);
		assertEquals(0x20, ime.report[3] & 0x20);

		// type 9: mouse bytes into the IME's report, while mouse forwarding is on
		service.mouseForwarding = true;
		out.write(new byte[] { 9, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		for (int i = 0; i < 100 && ime.report[27] != 4; i++) Thread.sleep(50);
		// Packet bytes 1 to 4 land in report bytes 24 to 27.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOfRange(ime.report, 24, 28));

		// type 8: button 3 pressed and x 1 in the joystick report, which registers the mouse
		out.write(new byte[] { 8, 0, 1, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		// Byte 2 starts at 0, so its change marks the packet as handled; (byte) 128 is -128, as
		// the array stores it.
		for (int i = 0; i < 100 && service.joystickManager.buttonPacket[2] == 0; i++) Thread.sleep(50);
		assertEquals(4, service.joystickManager.buttonPacket[0]);
		assertEquals((byte) 128, service.joystickManager.buttonPacket[2]);
		assertTrue(service.mouseRegistered);

		// the pad's button press and release become type 6 touches at 300,400, the key goes out too
		byte[] report = new byte[20];
		report[2] = 0x10;
		ShadowUsbPadConnection.queueReport(pad, report);
		byte[] touch = readTouch(in);
		// 300 is 0x012c and 400 is 0x0190, sent high byte first as 1, 44 and 1, 144; byte 2 is 1
		// on press and 0 on release.
		assertArrayEquals(new byte[] { 6, 0, 1, 1, 44, 1, (byte) 144 }, Arrays.copyOf(touch, 7));
		// An all-zero report clears bit 20, which is the release.
		ShadowUsbPadConnection.queueReport(pad, new byte[20]);
		touch = readTouch(in);
		assertArrayEquals(new byte[] { 6, 0, 0, 1, 44, 1, (byte) 144 }, Arrays.copyOf(touch, 7));
		assertEquals(KeyEvent.KEYCODE_A, ((KeyEvent) keys.get(0)).getKeyCode());
	}

	@Test
	public void theServerHandsOnWhatWasReadServesTheNextClientAndTellsOfItsEnd() throws Exception {
		final Vector events = new Vector();
		ServerListener listener = new ServerListener() {
			public void onStarted() { events.add("started"); }
			public void onData(byte[] data) { events.add(Arrays.toString(data)); }
			public void onStopped() { events.add("stopped"); }
		};
		// the port is taken: the server tells it has stopped
		ServerSocket taken = new ServerSocket(1200);
		// The port is taken, so this server never starts and only reports stopping.
		new ServerControl(listener).start(1200);
		waitForEvent(events, "stopped");
		taken.close();

		ServerControl server = new ServerControl(listener);
		server.start(1200);
		waitForEvent(events, "started");
		// 16 bytes, then 3: the listener gets the bytes read, none left from before
		client = new Socket("127.0.0.1", 1200);
		byte[] packet = new byte[16];
		Arrays.fill(packet, (byte) 7);
		client.getOutputStream().write(packet);
		waitForEvent(events, Arrays.toString(packet));
		client.getOutputStream().write(new byte[] { 9, 1, 2 });
		// Three bytes arrive as three, neither padded to 16 nor mixed with the 7s before.
		waitForEvent(events, "[9, 1, 2]");
		// the client leaves, the next one is served
		client.close();
		client = new Socket("127.0.0.1", 1200);
		client.getOutputStream().write(new byte[] { 10 });
		waitForEvent(events, "[10]");
		// the server stopped with a client: the client's connection ends
		client.setSoTimeout(5000);
		server.stop();
		// -1 is end of stream: the server closed the client's socket; the 5 s timeout keeps a
		// failure from hanging.
		assertEquals(-1, client.getInputStream().read());
		assertEquals("stopped", events.lastElement());
	}

	@Test
	public void slotsConflictsAndAxisScaling() throws Exception {
		JoystickManager manager = new JoystickManager(null);
		// no client: nothing to send
		manager.processControls();
		JoystickData held = control(5);
		held.joy2TouchSet = true;
		// Before enabled is set, the control with joy2TouchSet is taken and the plain one is
		// refused.
		assertTrue(manager.addControl(held, null, null));
		assertFalse(manager.addControl(control(6), null, null));
		manager.enabled = true;

		// a control on a held key conflicts; a key of -1 or a mouse-mode holder never does
		assertFalse(manager.addControl(control(5), null, null));
		JoystickData free = control(-1);
		assertTrue(manager.addControl(free, null, null));
		assertTrue(manager.addControl(control(-1), null, null));
		JoystickData mouse = control(7);
		mouse.mouseMode = true;
		assertTrue(manager.addControl(mouse, null, null));

		// four slots; a control holds one at most; a freed slot goes to the next control
		assertFalse(manager.addControl(control(8), null, null));
		manager.removeControl(free);
		// mouse already holds slot 3, so adding it again is refused though slot 1 is free.
		assertFalse(manager.addControl(mouse, null, null));
		JoystickData next = control(7);
		assertTrue(manager.addControl(next, null, null));
		// free had slot 1 (held 0, the second -1 control 2, mouse 3), so the freed slot is reused.
		assertEquals(1, manager.findSlot(next));
		assertEquals(3, manager.findSlot(mouse));

		// axes scale to about +-128 against the calibrated minimum and maximum, keeping their sign
		JoystickData stick = control(-1);
		stick.minX = -128;
		stick.maxX = 64;
		stick.minY = -256;
		stick.maxY = 256;
		// x -50 scales against minX: -50 * 128 / 128 = -50; y 100 against maxY: 100 * 128 / 256 =
		// 50.
		assertArrayEquals(new int[] { -50, 50 }, manager.scaleAxes(new int[] { -50, 100 }, stick));
		// 32 * 128 / 64 = 64 against maxX; -256 * 128 / 256 = -128 against minY.
		assertArrayEquals(new int[] { 64, -128 }, manager.scaleAxes(new int[] { 32, -256 }, stick));
	}

	private JoystickData control(int key) {
		JoystickData control = new JoystickData();
		control.keyCode = key;
		control.keyCodeXMin = -1;
		control.keyCodeXMax = -1;
		control.keyCodeYMin = -1;
		control.keyCodeYMax = -1;
		return control;
	}

	// USBJoyIME the default input method, the service created and bindable
	private void startService() {
		// Clears the pad queues and silences connections of earlier tests, so none of their
		// readers takes a report queued here.
		ShadowUsbPadConnection.reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		service = Host.startService();
	}

	// the add-on package with its launcher entry
	private void installAddOn(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.jaltaro.joy2touch";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = info.packageName;
		launcher.activityInfo.name = "com.jaltaro.joy2touch.Joystick2Touch";
		Intent main = new Intent(Intent.ACTION_MAIN, null);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, launcher);
	}

	private boolean startedAddOnService() {
		Intent started;
		// Draws down the queue of started services; a later call finds only those started after
		// this one.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() != null && started.getComponent().getClassName().equals("com.jaltaro.joy2touch.Joystick2TouchService")) return true;
		}
		return false;
	}

	// the server's start or stop, reported through the service, for at most 5 s
	private void waitFor(boolean connected) throws InterruptedException {
		for (int i = 0; i < 100 && service.joystickManager.connected != connected; i++) Thread.sleep(50);
		idle();
		// Idled after the wait so UI changes posted by the start or stop have run before the
		// caller checks them.
		assertEquals(connected, service.joystickManager.connected);
	}

	// for at most 5 s, until the server's listener has been told of event
	private void waitForEvent(Vector events, String event) throws InterruptedException {
		// An empty list compares as null, so the wait goes on until the first event.
		for (int i = 0; i < 100 && !event.equals(events.isEmpty() ? null : events.lastElement()); i++) Thread.sleep(50);
		assertEquals(event, events.lastElement());
	}

	// the next type 6 packet the client receives (the socket's timeout bounds the wait)
	private byte[] readTouch(DataInputStream in) throws Exception {
		byte[] packet = new byte[16];
		do {
			// readFully blocks for all 16 bytes; packets of other types are skipped until a type 6
			// one.
			in.readFully(packet);
		} while (packet[0] != 6);
		return packet;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
