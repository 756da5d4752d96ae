package com.jaltaro.usbjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The driver screen and key mapping, with a Razer Onza pad (1689:fd00, no default
 * driver) sending 20-byte reports (buttons in byte 2, a stick in bytes 3 and 4); then the rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class, qualifiers = "w1280dp-h800dp-land-mdpi")
public class DriverScreenTest {

	Application app;
	USBJoyService service;
	UsbDevice pad;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		// The app's own input method is set as the default before the service and center start.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// a bus of its own: readers left by other classes' tests take their pads' reports
		pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/007/002", 0x1689, 0xfd00);
		// Registered without permission, so the center has to ask; startAndSelect answers the
		// request.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		// The service is started and bindable before any center is built.
		service = Host.startService();
	}

	// the pad's reader would take the next test's reports
	@After
	public void tearDown() {
		// Stops every channel's reader thread.
		for (int i = 0; i < service.channels.size(); i++) ((JoystickThread) service.channels.get(i)).stop();
	}

	@Test
	public void driverScreenBuildsAndSavesADriver() throws Exception {
		USBJoystickCenter center = startAndSelect();
		center.createDriverButton.performClick();
		// One second of main-looper time lets the driver screen open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// the screen, a grid of 8 cells a byte of the 64-byte packets, one button for a new driver
		assertEquals(View.VISIBLE, center.driverScreen.getVisibility());
		assertTrue(center.backButton.isShown() && center.driverHelpButton.isShown());
		assertEquals("Touch the relevant 'bits' while you 'pressing' the physical button", center.driverInfoText.getText().toString());
		assertEquals(2, center.currentDriver.state);
		LedGridView grid = center.analyseView;
		// One cell per bit: 64 bytes × 8 = 512.
		assertEquals(64 * 8, grid.buffer.length);
		assertEquals(1, center.currentDriver.bindings.size());
		// 0x10 in byte 2 is bit 2 × 8 + 4 = 20, the bit the button is given below.
		show(center, 0x10, 0x80, 0x80);

		// top of the add button: a button; touching cell 20 while the pad holds it down gives
		// the button the bit, pressed when set
		JoystickData button = add(center, 30, 1);
		touchCell(grid, 20);
		assertEquals("{20}", button.getBits().toString());
		assertEquals("{20}", button.getExtraBits().toString());

		// middle: a stick on bytes 3 and 4; calibration zeroes its range, reports widen it
		JoystickData stick = add(center, 120, 2);
		// Bits 24 and 32 are the first bits of bytes 3 and 4.
		touchCell(grid, 24);
		touchCell(grid, 32);
		assertEquals("{24, 32}", stick.getBits().toString());
		// x 0x00 is 0x00 − 0x80 = −128, which the range takes before calibration.
		show(center, 0, 0x00, 0x80);
		assertEquals(-128, stick.minX);
		stick.calibrationButton.performClick();
		assertEquals("Stick Calibration: Move the stick to all edges!", center.driverInfoText.getText().toString());
		assertEquals(0, stick.minX);
		// After calibration the reports widen the range from 0: x 0x40 gives −64, x 0xff gives
		// 127, y 0xff gives 127 and y 0x00 gives −128. So minX stays −64, not −128.
		show(center, 0, 0x40, 0xff);
		show(center, 0, 0xff, 0x00);
		assertEquals("[-64, 127, -128, 127]", all(stick.minX, stick.maxX, stick.minY, stick.maxY));
		// the dead zone line moves the knob and the dead zone with it
		touch(stick.deadZoneLine, MotionEvent.ACTION_DOWN, 20, 142);
		assertEquals(142, stick.deadZoneKnob.getY(), 0);
		// The scaled minimum is minX / scaleFactor, truncated toward zero: −64 / 6 = −10.67,
		// giving −10.
		assertEquals(6.0f, stick.scaleFactor, 0.01f);
		assertEquals(-10, stick.scaledMinX);

		// bottom: a slider; the stick's delete button removes the stick
		JoystickData slider = add(center, 200, 3);
		stick.deleteButton.performClick();
		assertFalse(center.currentDriver.bindings.contains(stick));
		assertSame(slider, center.currentDriver.bindings.get(center.currentDriver.selectedIndex));
		// a fling drops the selection; the pad's button then selects its control
		center.controlGallery.onFling(null, null, 0, 0);
		show(center, 0x10, 0x80, 0x80);
		assertSame(button, center.currentDriver.bindings.get(center.currentDriver.selectedIndex));

		// Back saves the driver and returns to the start screen with the keys list
		center.backButton.performClick();
		idle();
		// 0x1689 = 5769 and 0xfd00 = 64768 name the prefs file.
		SharedPreferences prefs = app.getSharedPreferences("JoyPrefsFile_5769_64768_0", 0);
		assertEquals(64, prefs.getInt("communicationBuffLen", 0));
		// One starting binding, plus three added, less the deleted stick: 3.
		assertEquals(3, prefs.getInt("button_count", 0));
		// Index 0 is the starting binding. The button at index 1 has its mask '1' at character 20,
		// bit 20.
		assertEquals("000000000000000000001", prefs.getString("bitMask_1", ""));
		// Index 2 is the slider.
		assertEquals(3, prefs.getInt("buttonType_2", 0));
		assertEquals(View.VISIBLE, center.startScreen.getVisibility());
		assertEquals(View.VISIBLE, center.keysFrame.getVisibility());
		assertEquals("Select a Key to map a Joystick-Button.", center.startInfoText.getText().toString());
		assertEquals(5, center.currentDriver.state);

		// a key learnt after that Back, then the driver edited again: it opens with no control
		// selected, so the add button adds one and the button keeps its key
		int b = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_B);
		center.keysList.performItemClick(center.keysList.getKeyAdapter().buttons[b], b, b);
		queue(0x10, 0x80, 0x80);
		// Up to 100 idles, about 5 s, for the reader's report to be learnt.
		for (int i = 0; i < 100 && button.keyCode != KeyEvent.KEYCODE_B; i++) idle();
		touch(center.editDriverButton, MotionEvent.ACTION_UP, 0, 0);
		add(center, 30, 1);
		assertEquals(KeyEvent.KEYCODE_B, button.keyCode);
	}

	@Test
	public void aTappedKeyIsLearntFromTheNextPressAndThenLightsUp() throws Exception {
		// a saved driver: one button on bit 20, on '<' (comma with shift)
		JoystickData saved = control(1, bits(20), bits(20));
		saved.keyCode = KeyEvent.KEYCODE_COMMA;
		// 59 is KeyEvent.KEYCODE_SHIFT_LEFT.
		saved.metaKeyCode = 59;
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", 0x1689, 0xfd00, 0, false, false, false, false, false);
		driver.addBinding(saved);
		// Saved before the center opens, so selecting the pad loads this binding.
		JoyConfigStore.saveJoystickConfig(app, driver);
		USBJoystickCenter center = startAndSelect();
		KeyGallery keys = center.keysList;
		int a = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_A);
		keys.performItemClick(keys.getKeyAdapter().buttons[a], a, a);
		assertEquals("Press/Move a Button/Stick to map this key...", center.startInfoText.getText().toString());

		// the next press gives the button the key and its flag (none), saves it, enters mode 5
		queue(0x10, 0x80, 0x80);
		for (int i = 0; i < 100 && center.currentDriver.state != 5; i++) idle();
		JoystickData button = (JoystickData) center.currentDriver.bindings.get(0);
		// 29 is KeyEvent.KEYCODE_A.
		assertEquals("[29, 0]", all(button.keyCode, button.metaKeyCode));
		SharedPreferences prefs = app.getSharedPreferences("JoyPrefsFile_5769_64768_0", 0);
		assertEquals("[29, 0]", all(prefs.getInt("keyCode_0", -1), prefs.getInt("metaKeyCode_0", -1)));
		// pressing the button lights its key, releasing it puts it back
		queue(0x10, 0x80, 0x80);
		waitForBackground(keys.getKeyAdapter().buttons[a], R.drawable.key_highlight);
		queue(0, 0x80, 0x80);
		waitForBackground(keys.getKeyAdapter().buttons[a], R.drawable.key_used);

		// a Keyrah's or keyboard's key on shift keeps it, unless the key learnt is left shift
		int shiftLeft = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_SHIFT_LEFT);
		assertFalse(learn(center, button, KeyEvent.KEYCODE_SHIFT_RIGHT, a, "keyrahKeyboard"));
		assertFalse(learn(center, button, KeyEvent.KEYCODE_SHIFT_LEFT, a, "keyboardKeyboard"));
		assertTrue(learn(center, button, KeyEvent.KEYCODE_SHIFT_RIGHT, shiftLeft, "keyrahKeyboard"));
		assertTrue(learn(center, button, KeyEvent.KEYCODE_SHIFT_RIGHT, KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_SHIFT_RIGHT), "keyboardKeyboard"));
		// a Bluetooth keyboard's ctrl, alt and shift keys are kept for all but those keys
		assertFalse(learn(center, button, KeyEvent.KEYCODE_CTRL_LEFT, a, "bluetoothKeyboard"));
		assertTrue(learn(center, button, KeyEvent.KEYCODE_CTRL_LEFT, KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_ALT_LEFT), "bluetoothKeyboard"));
		// a pad's shift button is learnt over
		assertTrue(learn(center, button, KeyEvent.KEYCODE_SHIFT_LEFT, a, "pad"));
	}

	@Test
	public void aButtonIsPressedWhenItsMaskedBitsEqualItsStoredOnes() {
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", 0, 0, 0, false, false, false, false, false);
		// high is pressed while bit 20 is set, and low while bit 21 is clear. pair needs bit 16
		// set and bit 17 clear. Bit 200 is past the 20-byte report's 160 bits.
		JoystickData high = control(1, bits(20), bits(20));
		JoystickData low = control(1, bits(21), bits());
		JoystickData pair = control(1, bits(16, 17), bits(16));
		JoystickData beyond = control(1, bits(200), bits(200));
		driver.bindings.addAll(Arrays.asList(high, low, pair, beyond));

		// parse lists the bindings that changed; bits past the report's end are not read
		assertEquals(Arrays.asList(high, low), driver.parse(report(0x10, 0, 0)));
		assertEquals("[true, true, false, false]", all(high.pressed, low.pressed, pair.pressed, beyond.pressed));
		// 0x21 sets bits 16 and 21. high and low release and pair presses, so all three changed.
		assertEquals(Arrays.asList(high, low, pair), driver.parse(report(0x21, 0, 0)));
		// 0x23 adds bit 17, which releases pair only.
		assertEquals(Arrays.asList(pair), driver.parse(report(0x23, 0, 0)));
		// the first binding pressed is the one found
		assertSame(low, driver.findBinding(report(0x03, 0, 0)));
	}

	@Test
	public void axesAreDecodedFromTheBytesTheBitsCoverAndWidenTheRange() {
		// a byte an axis, centred; two bytes, the high byte signed and y turned over
		JoystickData stick = control(2, bits(24, 32), bits());
		// One byte per axis, less 0x80: 0x80 gives 0, 0x00 gives −128, 0xff gives 127.
		assertArrayEquals(new int[] { 0, 0 }, ByteUtils.decodeIntPair(stick, report(0, 0x80, 0x80)));
		assertArrayEquals(new int[] { -128, 127 }, ByteUtils.decodeIntPair(stick, report(0, 0x00, 0xff)));
		stick.setBits(bits(24, 48));
		// With the low bytes 0: x is byte 4 signed (0x7f → 127). y is byte 6 signed (0x80 → −128),
		// turned over to 128.
		assertArrayEquals(new int[] { 127, 128 }, ByteUtils.decodeIntPair(stick, report(0, 0x00, 0x7f, 0x00, 0x80)));
		assertArrayEquals(new int[] { -1, -1 }, ByteUtils.decodeIntPair(stick, report(0, 0x00, 0xff, 0x00, 0x01)));
		// four bytes, little-endian, less the low byte
		stick.setBits(bits(24, 80));
		// x is bytes 3–6, 0x00030000 >> 8 = 768. y is bytes 7–10, 0x01000000 >> 8 = 65536.
		assertArrayEquals(new int[] { 768, 65536 }, ByteUtils.decodeIntPair(stick, report(0, 0x00, 0x00, 0x03, 0x00, 0, 0, 0, 0x01)));
		// a slider's byte as it is; two bytes offset by half, the high byte kept
		JoystickData slider = control(3, bits(24), bits());
		assertEquals(200, ByteUtils.decodeValue(slider, report(0, 0xc8, 0)));
		slider.setBits(bits(24, 32));
		// The high byte moves by 128: 0xc0 = 192 gives 64, and 0x40 = 64 gives 192.
		assertEquals(64, ByteUtils.decodeValue(slider, report(0, 0x00, 0xc0)));
		assertEquals(192, ByteUtils.decodeValue(slider, report(0, 0x00, 0x40)));
		// a rotation right wraps the low bits round to the top
		assertEquals(0x80000001, ByteUtils.rotateRight(3, 1));

		// calibration: the range widens, the dead zone is range / 2.5, past it a direction is on
		stick = new JoystickData();
		stick.updateRange(new int[] { -100, 50 });
		// The dead zone is range / 2.5: −100 / 2.5 = −40 and 50 / 2.5 = 20. x −100 is past −40 and
		// y 50 is past 20.
		assertEquals("[-100, 0, 0, 50]", all(stick.minX, stick.maxX, stick.minY, stick.maxY));
		assertEquals("[-40, 0, 0, 20]", all(stick.scaledMinX, stick.scaledMaxX, stick.scaledMinY, stick.scaledMaxY));
		assertEquals("[true, false, false, true]", all(stick.pressedXMin, stick.pressedXMax, stick.pressedYMin, stick.pressedYMax));
		// maxX 120 gives 48 and minY −10 gives −4. 120 and −10 are past them, while −100 and 50
		// are inside them again.
		stick.updateRange(new int[] { 120, -10 });
		assertEquals("[-100, 120, -10, 50]", all(stick.minX, stick.maxX, stick.minY, stick.maxY));
		assertEquals("[false, true, true, false]", all(stick.pressedXMin, stick.pressedXMax, stick.pressedYMin, stick.pressedYMax));
		slider.updateSliderRange(200);
		slider.updateSliderRange(50);
		// 200 / 2.5 = 80, and 50 is below it.
		assertEquals("[200, 80, false]", all(slider.sliderMax, slider.sliderDeadZone, slider.sliderPressed));
	}

	@Test
	public void theMovedControlLearnsTheKey() {
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", 0, 0, 0, false, false, false, false, false);
		JoystickData button = control(1, bits(20), bits(20));
		JoystickData stick = control(2, bits(24, 32), bits());
		// The range is widened to −128..127, so the full deflections below are past the dead zone.
		stick.updateRange(new int[] { -128, -128 });
		stick.updateRange(new int[] { 127, 127 });
		driver.bindings.addAll(Arrays.asList(button, stick));

		// Nothing pressed or moved: no key learnt.
		assertFalse(driver.handleReport(KeyEvent.KEYCODE_A, 0, report(0, 0x80, 0x80)));
		// a button takes the code and its shift flag
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_COMMA, 59, report(0x10, 0x80, 0x80)));
		assertEquals("[55, 59]", all(button.keyCode, button.metaKeyCode));
		// a stick gives it to the direction moved to: x min, x max, y min, y max (dpad left,
		// right, up, down)
		assertTrue(driver.handleReport(21, 0, report(0, 0x00, 0x80)) && driver.handleReport(22, 0, report(0, 0xff, 0x80))
				&& driver.handleReport(19, 0, report(0, 0x80, 0x00)) && driver.handleReport(20, 0, report(0, 0x80, 0xff)));
		assertEquals("[21, 22, 19, 20, -1]", all(stick.keyCodeXMin, stick.keyCodeXMax, stick.keyCodeYMin, stick.keyCodeYMax, stick.keyCode));
		assertEquals(KeyEvent.KEYCODE_COMMA, button.keyCode);
	}

	// the binding, on code, is pressed while the key at index waits; the message flagged as from
	// a keyboard; true when the binding took the key
	private boolean learn(USBJoystickCenter center, JoystickData pressed, int code, int index, String keyboard) {
		pressed.keyCode = code;
		center.keysList.selectKey(index);
		Bundle data = new Bundle();
		data.putByteArray("usbBytes", report(0x10, 0x80, 0x80));
		// Handled as the reader's message in state 4. The keyboard flag is set under the given
		// key.
		data.putInt("state", 4);
		data.putInt(keyboard, 1);
		Message message = new Message();
		message.obj = center.currentDriver;
		message.setData(data);
		center.serviceHandler.handleMessage(message);
		// Learnt only when the binding took the waiting key's code and the driver moved on to
		// state 5.
		return pressed.keyCode == KeyCodes.hidCodes[index] && center.currentDriver.state == 5;
	}

	private JoystickData control(int type, BitSet bits, BitSet extraBits) {
		JoystickData data = new JoystickData();
		data.buttonType = type;
		data.setBits(bits);
		data.setExtraBits(extraBits);
		return data;
	}

	private BitSet bits(int... indexes) {
		BitSet bits = new BitSet();
		for (int i = 0; i < indexes.length; i++) bits.set(indexes[i]);
		return bits;
	}

	private String all(Object... values) {
		return Arrays.toString(values);
	}

	// 20 bytes, the values from byte 2 on
	private byte[] report(int... values) {
		// The pad's report length; bytes 0 and 1 stay 0.
		byte[] bytes = new byte[20];
		for (int i = 0; i < values.length; i++) bytes[2 + i] = (byte) values[i];
		return bytes;
	}

	private void queue(int buttons, int x, int y) {
		ShadowUsbPadConnection.queueReport(pad, report(buttons, x, y));
	}

	// the pad sends a report; waits, for at most 5 s, until the grid shows it
	private void show(USBJoystickCenter center, int buttons, int x, int y) {
		queue(buttons, x, y);
		// 20 bytes give 160 bits, compared with the grid's first 160 cells.
		int[] bits = ByteUtils.bytesToBits(20, report(buttons, x, y));
		for (int i = 0; i < 100 && !Arrays.equals(bits, Arrays.copyOf(center.analyseView.buffer, 160)); i++) idle();
		assertArrayEquals(bits, Arrays.copyOf(center.analyseView.buffer, 160));
	}

	private void waitForBackground(View key, int drawable) {
		for (int i = 0; i < 100 && shadowOf(key.getBackground()).getCreatedFromResId() != drawable; i++) idle();
		assertEquals(drawable, shadowOf(key.getBackground()).getCreatedFromResId());
	}

	// touches the add button at height y: the new control is appended and selected
	private JoystickData add(USBJoystickCenter center, int y, int type) {
		int count = center.currentDriver.bindings.size();
		// The tests touch the add button at heights 30, 120 and 200 to add types 1, 2 and 3.
		touch(center.controlGallery.addButton, MotionEvent.ACTION_DOWN, 50, y);
		touch(center.controlGallery.addButton, MotionEvent.ACTION_UP, 50, y);
		idle();
		assertEquals(count + 1, center.currentDriver.bindings.size());
		assertEquals(count, center.currentDriver.selectedIndex);
		JoystickData control = (JoystickData) center.currentDriver.bindings.get(count);
		assertEquals(type, control.buttonType);
		assertSame(control, center.analyseView.control);
		return control;
	}

	// touches the grid cell of bit index; the grid lays out its cells when drawn
	private void touchCell(LedGridView grid, int index) {
		// The cell size, header and bytes per row are set when the grid is drawn.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		int perRow = grid.bytesPerRow * 8;
		// Centre of the cell: the column is index % perRow and the row is index / perRow, below
		// the header.
		touch(grid, MotionEvent.ACTION_DOWN, (index % perRow) * grid.cellSize + grid.cellSize / 2, grid.headerHeight + (index / perRow) * grid.cellSize + grid.cellSize / 2);
		touch(grid, MotionEvent.ACTION_UP, 0, 0);
	}

	private void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// opens the center, answers the permission request and taps the pad's tile
	private USBJoystickCenter startAndSelect() {
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		waitForInfo(center, "Checking USB Device Permissions :");
		// Answered only after the center shows its permission check, once the request is made.
		Host.answerUsbPermission(pad, true);
		waitForInfo(center, "Please select an USB Joystick");
		center.devicesList.performItemClick(center.devicesList.getChildAt(0), 0, 0);
		idle();
		assertEquals("Onza Tournament Edition controller (1)", center.currentDriver.name);
		return center;
	}

	private void waitForInfo(USBJoystickCenter center, String text) {
		for (int i = 0; i < 100 && !center.startInfoText.getText().toString().startsWith(text); i++) idle();
		assertTrue(center.startInfoText.getText().toString().startsWith(text));
	}

	// runs the main looper 50 ms on, in about 50 ms: posted work and the reader's messages
	private void idle() {
		try {
			// The real sleep gives the reader thread time to post its reports before the looper
			// runs.
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
