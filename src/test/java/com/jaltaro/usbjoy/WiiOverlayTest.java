package com.jaltaro.usbjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;
import android.widget.TextView;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * A Wii remote's keys 0xe9 and 0xeb toggle the IR overlays, its IR reports move the
 * cursor, and the calibration's buttons change and save sensitivity and offsets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class WiiOverlayTest {

	Application app;
	ServiceController serviceController;
	USBJoyService service;
	ReceiverManager overlays;
	// the key events that reached the focused field
	Vector sent = new Vector();
	// the remote's side of its Bluetooth channel: reports in, requests out (as hex)
	PipedOutputStream reports;
	PipedInputStream requests;
	/**
	 * Hex of the requests read so far; waitFor empties it once its request was found.
	 */
	String written = "";
	JoystickThread remote;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		KeyCodes.clearRegistry();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		serviceController = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1);
		service = (USBJoyService) serviceController.get();
		overlays = service.receiverManager;
		// So a bindService for USBJoyService gets this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBJoyService.class), service.onBind(null));
		USBJoyIME ime = Robolectric.buildService(USBJoyIME.class).create().get();
		((InputMethodService.InputMethodImpl) ime.onCreateInputMethodInterface()).bindInput(new InputBinding(new BaseInputConnection(new View(app), false) {
			public boolean sendKeyEvent(KeyEvent event) {
				sent.add(event);
				return true;
			}
		}, null, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();

		// the remote's saved driver: left on the pad toggles touch mode, right calibration, A holds the cursor
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", 1406, 774, 0, false, false, false, false, false);
		// Bit n is report byte n / 8, mask 1 << n % 8: 16 is byte 2 0x01 (left), 17 byte 2 0x02
		// (right), 27 byte 3 0x08 (A).
		driver.addBinding(button(16, 0xe9));
		driver.addBinding(button(17, 0xeb));
		driver.addBinding(button(27, 0xea));
		// Saved before addBluetoothDevice below, so the driver exists when the remote connects.
		JoyConfigStore.saveJoystickConfig(app, driver);

		// the remote connects as BluetoothDeviceManager connects it; its streams are pipes the test feeds and reads
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:19:1D:00:00:01");
		BluetoothDeviceInfo wii = new BluetoothDeviceInfo("Nintendo RVL-CNT-01", device.getAddress());
		wii.vendorId = 0x057e;
		wii.productId = 0x0306;
		wii.dataSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001124-0000-1000-8000-00805f9b34fb"));
		reports = new PipedOutputStream();
		wii.in = new PipedInputStream(reports);
		// A full pipe blocks its writer, and requests are drained only in waitFor, hence the
		// 4096-byte buffer.
		requests = new PipedInputStream(4096);
		wii.out = new PipedOutputStream(requests);
		assertTrue(service.addBluetoothDevice(wii));
		remote = (JoystickThread) service.channels.lastElement();
	}

	@After
	public void tearDown() throws Exception {
		serviceController.destroy();
		// Closing the pipe ends the reader's stream instead of leaving it waiting for reports.
		reports.close();
	}

	@Test
	public void touchModeMovesAndHoldsTheCursor() throws Exception {
		// the touch add-on is connected (the flag its server's start sets)
		service.joystickManager.connected = true;
		press(0x01, 0x00);
		// The request ends in 33, the report type ir() sends; leaving touch mode asks for 30, the
		// plain report.
		waitFor("52120033");
		assertTrue(shown(overlays.touchView));
		// the layer draws its label
		assertFalse(overlays.touchView.willNotDraw());
		// An all-zero report releases left before the next step.
		press(0x00, 0x00);

		// an IR point at (256, 320) of the camera's 1024 x 768, mirrored, scaled by 1.5 around the centre
		ir(0x00, 0x00, 0x40, 0x50);
		// Mirrored x is 1024 - 256 = 768; (768 - 512) * 1.5 + 512 = 896; y is (320 - 384) * 1.5 +
		// 384 = 288.
		for (int i = 0; i < 100 && overlays.cursorX != 896; i++) idle(50);
		assertEquals(896, overlays.cursorX);
		assertEquals(288, overlays.cursorY);

		// A holds the cursor where it is, its release lets it go
		View cursor = overlays.touchView.getChildAt(0);
		JoystickData hold = (JoystickData) remote.bindings.get(2);
		// 0x08 in byte 3 is bit 27, the A binding.
		ir(0x08, 0x00, 0x40, 0x50);
		for (int i = 0; i < 100 && !hold.semiKeyMode; i++) idle(50);
		idle(100);
		assertTrue(hold.semiKeyMode);
		assertEquals(896, hold.startX);
		assertEquals(R.drawable.wii_circle_pressed, shadowOf(cursor.getBackground()).getCreatedFromResId());
		ir(0x00, 0x00, 0x40, 0x50);
		for (int i = 0; i < 100 && hold.semiKeyMode; i++) idle(50);
		idle(100);
		assertFalse(hold.semiKeyMode);
		assertEquals(R.drawable.wii_circle, shadowOf(cursor.getBackground()).getCreatedFromResId());

		// left again: overlay gone, plain reports
		press(0x01, 0x00);
		waitFor("52120030");
		assertFalse(shown(overlays.touchView));
		// The overlay keys never reached the focused field as key events.
		assertEquals(0, sent.size());
	}

	@Test
	public void calibrationChangesAndSavesTheSettings() throws Exception {
		// the touch add-on is connected
		service.joystickManager.connected = true;
		press(0x02, 0x00);
		waitFor("52120033");
		assertTrue(shown(overlays.calibrationView));
		press(0x00, 0x00);

		// sensitivity +, x offset -, y offset +
		tap(overlays.calibrationView.getChildAt(1));
		tap(overlays.calibrationView.getChildAt(2));
		tap(overlays.calibrationView.getChildAt(5));

		// right again closes it, saves the settings and goes back to touch mode
		press(0x02, 0x00);
		waitFor("52120033");
		assertFalse(shown(overlays.calibrationView));
		assertTrue(shown(overlays.touchView));
		// 1.5 plus one step of 0.1; each offset button moves by 10.
		assertEquals(1.6f, JoyConfigStore.loadWiiSensitivity(app), 0.001f);
		assertEquals(-10, JoyConfigStore.loadOffsetX(app));
		assertEquals(10, JoyConfigStore.loadOffsetY(app));
		press(0x00, 0x00);
		ir(0x00, 0x00, 0x40, 0x50);
		// (768 - 512) * 1.6 + 512 - 10 = 911.6 and (320 - 384) * 1.6 + 384 + 10 = 291.6, both cut
		// to 911 and 291.
		for (int i = 0; i < 100 && overlays.cursorX != 911; i++) idle(50);
		assertEquals(911, overlays.cursorX);
		assertEquals(291, overlays.cursorY);
	}

	// without the touch add-on the overlay keys only tell the user so
	@Test
	public void overlaysNeedTheTouchAddOn() throws Exception {
		press(0x01, 0x00);
		for (int i = 0; i < 100 && windows().size() == 0; i++) idle(50);
		assertFalse(overlays.isOverlayShown());
		assertEquals("Joystick2Touch 'On' is required!", ((TextView) ((ViewGroup) windows().get(0)).getChildAt(0)).getText().toString());
	}

	private JoystickData button(int bit, int key) {
		JoystickData data = new JoystickData();
		data.buttonType = 1;
		BitSet bits = new BitSet();
		bits.set(bit);
		data.setBits(bits);
		// Cloned so bits and extra bits are two objects, whatever setBits keeps.
		data.setExtraBits((BitSet) bits.clone());
		data.keyCode = key;
		return data;
	}

	// a plain button report (0x30)
	private void press(int buttons2, int buttons3) throws Exception {
		send(new byte[] { (byte) 0xa1, 0x30, (byte) buttons2, (byte) buttons3 });
	}

	// a buttons, accelerometer and IR report (0x33) with one IR point
	private void ir(int buttons3, int ir0, int ir1, int ir2) throws Exception {
		byte[] report = new byte[19];
		report[0] = (byte) 0xa1;
		report[1] = 0x33;
		report[3] = (byte) buttons3;
		report[7] = (byte) ir0;
		report[8] = (byte) ir1;
		report[9] = (byte) ir2;
		send(report);
	}

	// hands one report to the channel's reader and waits until it has taken it
	private void send(byte[] report) throws Exception {
		reports.write(report);
		reports.flush();
		// available() falling to 0 means the reader has taken the report; 100 rounds of 20 ms
		// bound it at 2 s.
		for (int i = 0; i < 100 && remote.btDevice.in.available() > 0; i++) Thread.sleep(20);
		idle(100);
	}

	// waits until the remote was sent the request given in hex
	private void waitFor(String request) throws Exception {
		for (int i = 0; i < 100 && !written.contains(request); i++) {
			idle(50);
			while (requests.available() > 0) written += String.format("%02x", requests.read());
		}
		assertTrue(written.contains(request));
		written = "";
	}

	private void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private boolean shown(View overlay) {
		return windows().contains(overlay);
	}

	private List windows() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private void idle(long millis) throws InterruptedException {
		// Idled before and after the sleep, so work posted meanwhile by other threads also runs.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
