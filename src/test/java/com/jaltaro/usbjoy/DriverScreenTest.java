package com.jaltaro.usbjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
 * Jobs 4 and 5: the driver screen (LED grid, controls, calibration, dead zone, save) and key
 * mapping on the start screen, with a Razer Onza pad (1689:fd00, no default driver) feeding
 * reports; then the rules they rest on.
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
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// a bus of its own: readers left by other classes' tests read their pads' reports
		pad = ShadowUsbPadConnection.newDevice("/dev/bus/usb/007/002", 0x1689, 0xfd00);
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pad, false);
		service = Robolectric.buildService(USBJoyService.class, new Intent(app, USBJoyService.class)).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBJoyService.class), service.onBind(null));
	}

	// the pad's reader would take the next test's reports
	@After
	public void tearDown() {
		for (int i = 0; i < service.channels.size(); i++) ((JoystickThread) service.channels.get(i)).stop();
	}

	@Test
	public void driverScreenBuildsAndSavesADriver() throws Exception {
		USBJoystickCenter center = startAndSelect();
		assertEquals("Press 'Create Driver' to create a Driver", center.startInfoText.getText().toString());
		center.createDriverButton.performClick();
		idle();

		// the driver screen with its buttons, the info text, a grid of 8 cells a byte (64-byte
		// reports) and one button made for the empty driver
		assertEquals(2, center.screenState);
		assertEquals(View.VISIBLE, center.driverScreen.getVisibility());
		assertTrue(center.backButton.isShown() && center.driverHelpButton.isShown());
		assertEquals("Touch the relevant 'bits' while you 'pressing' the physical button", center.driverInfoText.getText().toString());
		assertEquals(2, center.currentDriver.state);
		LedGridView grid = center.analyseView;
		assertEquals(64 * 8, grid.buffer.length);
		assertEquals(1, center.currentDriver.bindings.size());

		// a live report lights its bits: byte 2 = 0x10 is bit 20
		show(center, 0x10, 0x80, 0x80);
		assertEquals(1, grid.buffer[20]);
		assertEquals(0, grid.buffer[19]);

		// top of the add button: a button, appended and selected; a touch on cell 20 while the
		// pad holds it gives it the bit, pressed when set
		JoystickData button = add(center, 30, 1);
		touchCell(grid, 20);
		assertEquals("{20}", button.getBits().toString());
		assertEquals("{20}", button.getExtraBits().toString());

		// middle: a stick; its x and y are bytes 3 and 4
		JoystickData stick = add(center, 120, 2);
		touchCell(grid, 24);
		touchCell(grid, 32);
		assertEquals("{24, 32}", stick.getBits().toString());
		show(center, 0, 0x00, 0x80);
		assertEquals(-128, stick.minX);
		// calibration zeroes the range, the next reports widen it again
		stick.middleView.performClick();
		assertEquals("Stick Calibration: Move the stick to all edges!", center.driverInfoText.getText().toString());
		assertEquals(0, stick.minX);
		show(center, 0, 0x40, 0xff);
		show(center, 0, 0xff, 0x00);
		assertEquals(-64, stick.minX);
		assertEquals(127, stick.maxX);
		assertEquals(-128, stick.minY);
		assertEquals(127, stick.maxY);
		// the dead zone line moves its knob and sets the scale of the range
		touch(stick.ledOnImage, MotionEvent.ACTION_DOWN, 20, 142);
		assertEquals(142, stick.ledOffImage.getY(), 0);
		assertEquals(6.0f, stick.scaleFactor, 0.01f);
		assertEquals(-10, stick.scaledMinX);

		// bottom: a slider
		JoystickData slider = add(center, 200, 3);
		// the stick's delete button removes it, its place's control is selected
		stick.bottomView.performClick();
		assertFalse(center.currentDriver.bindings.contains(stick));
		assertSame(slider, center.currentDriver.bindings.get(center.currentDriver.selectedIndex));

		// Back saves the driver and returns to the start screen with the keys list
		center.backButton.performClick();
		idle();
		SharedPreferences prefs = app.getSharedPreferences("JoyPrefsFile_5769_64768_" + center.currentDriver.mode, 0);
		assertEquals(64, prefs.getInt("communicationBuffLen", 0));
		assertEquals(3, prefs.getInt("button_count", 0));
		assertEquals(1, prefs.getInt("buttonType_1", 0));
		assertEquals("000000000000000000001", prefs.getString("bitMask_1", ""));
		assertEquals(3, prefs.getInt("buttonType_2", 0));
		assertEquals(1, center.screenState);
		assertEquals(View.VISIBLE, center.startScreen.getVisibility());
		assertEquals(View.VISIBLE, center.keysFrame.getVisibility());
		assertEquals("Select a Key to map a Joystick-Button.", center.startInfoText.getText().toString());
		assertEquals(5, center.currentDriver.state);
	}

	@Test
	public void aTappedKeyIsLearntFromTheNextPressAndThenLightsUp() throws Exception {
		// a saved driver: one button on bit 20, mapped to '<' (comma with shift)
		saveDriver(control(1, bits(20), bits(20), KeyEvent.KEYCODE_COMMA, 59));
		USBJoystickCenter center = startAndSelect();
		assertEquals("Select a Key to map a Joystick-Button.", center.startInfoText.getText().toString());
		assertEquals(5, center.currentDriver.state);

		KeyGallery keys = center.keysList;
		int a = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_A);
		keys.performItemClick(keys.getKeyAdapter().buttons[a], a, a);
		assertEquals("Press/Move a Button/Stick to map this key...", center.startInfoText.getText().toString());
		assertEquals(4, center.currentDriver.state);

		// the next press gives the button the key (no shift), saves it and enters mode 5
		queue(0x10, 0x80, 0x80);
		for (int i = 0; i < 100 && center.currentDriver.state != 5; i++) {
			Thread.sleep(50);
			idle();
		}
		JoystickData button = (JoystickData) center.currentDriver.bindings.get(0);
		assertEquals(KeyEvent.KEYCODE_A, button.activeIndex);
		assertEquals(0, button.repeatCount);
		SharedPreferences prefs = app.getSharedPreferences("JoyPrefsFile_5769_64768_0", 0);
		assertEquals(KeyEvent.KEYCODE_A, prefs.getInt("keyCode_0", -1));
		assertEquals(0, prefs.getInt("metaKeyCode_0", -1));
		assertEquals(R.drawable.key_used, background(keys, a));

		// pressing the button lights its key, releasing it does not
		queue(0x10, 0x80, 0x80);
		waitForBackground(keys, a, R.drawable.key_highlight);
		queue(0, 0x80, 0x80);
		waitForBackground(keys, a, R.drawable.key_used);
	}

	@Test
	public void keyboardModifiersAreNotLearntForOtherKeys() throws Exception {
		saveDriver(control(1, bits(20), bits(20), -1, 0));
		USBJoystickCenter center = startAndSelect();
		JoystickData pressed = (JoystickData) center.currentDriver.bindings.get(0);
		int a = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_A);
		int shiftLeft = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_SHIFT_LEFT);
		int altLeft = KeyCodes.indexOfHidCode(KeyEvent.KEYCODE_ALT_LEFT);

		// a Keyrah or keyboard key on shift keeps it, unless the key learnt is left shift
		assertFalse(learn(center, pressed, KeyEvent.KEYCODE_SHIFT_RIGHT, a, "keyrahKeyboard"));
		assertFalse(learn(center, pressed, KeyEvent.KEYCODE_SHIFT_LEFT, a, "keyboardKeyboard"));
		assertTrue(learn(center, pressed, KeyEvent.KEYCODE_SHIFT_RIGHT, shiftLeft, "keyrahKeyboard"));
		assertEquals(KeyEvent.KEYCODE_SHIFT_LEFT, pressed.activeIndex);
		// a Bluetooth keyboard's ctrl, alt and shift keys are kept for all but those keys
		assertFalse(learn(center, pressed, KeyEvent.KEYCODE_CTRL_LEFT, a, "bluetoothKeyboard"));
		assertTrue(learn(center, pressed, KeyEvent.KEYCODE_CTRL_LEFT, altLeft, "bluetoothKeyboard"));
		assertEquals(KeyEvent.KEYCODE_ALT_LEFT, pressed.activeIndex);
		// a pad's button is not a keyboard's: any key takes it
		assertTrue(learn(center, pressed, KeyEvent.KEYCODE_SHIFT_LEFT, a, "none"));
		assertEquals(KeyEvent.KEYCODE_A, pressed.activeIndex);
	}

	@Test
	public void aButtonIsPressedWhenItsMaskedBitsEqualItsStoredOnes() {
		JoystickThread driver = channel();
		JoystickData high = control(1, bits(20), bits(20), -1, 0);
		JoystickData low = control(1, bits(21), bits(), -1, 0);
		JoystickData pair = control(1, bits(16, 17), bits(16), -1, 0);
		JoystickData beyond = control(1, bits(200), bits(200), -1, 0);
		driver.addBinding(high);
		driver.addBinding(low);
		driver.addBinding(pair);
		driver.addBinding(beyond);

		// only the bindings that changed are listed; bits past the report's end are not read
		assertEquals(Arrays.asList(high, low), driver.parse(report(0x10, 0, 0)));
		assertTrue(high.locked && low.locked && !pair.locked && !beyond.locked);
		assertEquals(Arrays.asList(high, low, pair), driver.parse(report(0x21, 0, 0)));
		assertTrue(!high.locked && !low.locked && pair.locked);
		assertEquals(Arrays.asList(pair), driver.parse(report(0x23, 0, 0)));
		assertSame(low, driver.findBinding(report(0x03, 0, 0)));
		assertNull(driver.findBinding(report(0x23, 0, 0)));
	}

	@Test
	public void sticksAndSlidersAreDecodedFromTheBytesTheirBitsCover() {
		// one byte an axis, centred
		JoystickData stick = control(2, bits(24, 32), bits(), -1, 0);
		assertEquals(3, stick.firstNonZero);
		assertEquals(2, stick.activeLength);
		assertArrayEquals(new int[] { 0, 0 }, ByteUtils.decodeIntPair(stick, report(0, 0x80, 0x80)));
		assertArrayEquals(new int[] { -128, 127 }, ByteUtils.decodeIntPair(stick, report(0, 0x00, 0xff)));
		// two bytes an axis, little-endian: the high byte signed, y turned over
		stick.setBits(bits(24, 48));
		assertEquals(4, stick.activeLength);
		assertArrayEquals(new int[] { 127, 127 }, ByteUtils.decodeIntPair(stick, bytes(3, 0x00, 0x7f, 0x00, 0x80)));
		assertArrayEquals(new int[] { 0, -1 }, ByteUtils.decodeIntPair(stick, bytes(3, 0x00, 0xff, 0x00, 0x01)));

		// a slider: one byte as it is, two bytes offset by half and reduced to the high byte
		JoystickData slider = control(3, bits(24), bits(), -1, 0);
		assertEquals(200, ByteUtils.decodeValue(slider, report(0, 0xc8, 0)));
		slider.setBits(bits(24, 32));
		assertEquals(64, ByteUtils.decodeValue(slider, report(0, 0x00, 0xc0)));
		assertEquals(192, ByteUtils.decodeValue(slider, report(0, 0x00, 0x40)));
	}

	@Test
	public void calibrationWidensTheRangeAndTheDeadZoneFollowsIt() {
		JoystickData stick = new JoystickData();
		stick.updateRange(new int[] { -100, 50 });
		assertEquals("-100 0 0 50", range(stick.minX, stick.maxX, stick.minY, stick.maxY));
		// the dead zone is the range / scaleFactor (2.5); past it the direction is pressed
		assertEquals("-40 0 0 20", range(stick.scaledMinX, stick.scaledMaxX, stick.scaledMinY, stick.scaledMaxY));
		assertEquals("true false false true", stick.flagN + " " + stick.flagO + " " + stick.flagP + " " + stick.flagQ);
		// values inside keep the range
		stick.updateRange(new int[] { -20, 10 });
		assertEquals("-100 0 0 50", range(stick.minX, stick.maxX, stick.minY, stick.maxY));
		assertEquals("false false false false", stick.flagN + " " + stick.flagO + " " + stick.flagP + " " + stick.flagQ);
		assertArrayEquals(new int[] { -20, 10 }, stick.lastValues);
		stick.updateRange(new int[] { 120, -80 });
		assertEquals("-100 120 -80 50", range(stick.minX, stick.maxX, stick.minY, stick.maxY));
		assertEquals("false true true false", stick.flagN + " " + stick.flagO + " " + stick.flagP + " " + stick.flagQ);

		// a slider widens its peak the same way
		JoystickData slider = new JoystickData();
		slider.setPeakX(200);
		assertEquals("200 80 true", slider.peakX + " " + slider.scaledPeakX + " " + slider.flagZ2);
		slider.setPeakX(50);
		assertEquals("200 80 false", slider.peakX + " " + slider.scaledPeakX + " " + slider.flagZ2);
	}

	@Test
	public void theMovedControlLearnsTheKey() {
		JoystickThread driver = channel();
		JoystickData button = control(1, bits(20), bits(20), -1, 0);
		JoystickData stick = control(2, bits(24, 32), bits(), -1, 0);
		stick.updateRange(new int[] { -128, -128 });
		stick.updateRange(new int[] { 127, 127 });
		driver.addBinding(button);
		driver.addBinding(stick);

		// nothing moved: nothing learnt
		assertFalse(driver.handleReport(KeyEvent.KEYCODE_A, 0, report(0, 0x80, 0x80)));
		// a button takes the code and its shift flag
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_COMMA, 59, report(0x10, 0x80, 0x80)));
		assertEquals(KeyEvent.KEYCODE_COMMA, button.activeIndex);
		assertEquals(59, button.repeatCount);
		// a stick gives the code to the direction it is moved to: x min, x max, y min, y max
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_DPAD_LEFT, 0, report(0, 0x00, 0x80)));
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_DPAD_RIGHT, 0, report(0, 0xff, 0x80)));
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_DPAD_UP, 0, report(0, 0x80, 0x00)));
		assertTrue(driver.handleReport(KeyEvent.KEYCODE_DPAD_DOWN, 0, report(0, 0x80, 0xff)));
		assertEquals(range(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN),
				range(stick.firstIndex, stick.secondIndex, stick.thirdIndex, stick.fourthIndex));
		assertEquals(-1, stick.activeIndex);
		assertEquals(KeyEvent.KEYCODE_COMMA, button.activeIndex);
	}

	// the binding, on code, is pressed while the key at index waits in the key list; the message
	// is flagged as from a keyboard; true when the binding took the key
	private boolean learn(USBJoystickCenter center, JoystickData pressed, int code, int index, String keyboard) {
		pressed.activeIndex = code;
		center.keysList.selectKey(index);
		Bundle data = new Bundle();
		data.putByteArray("usbBytes", report(0x10, 0x80, 0x80));
		data.putInt("state", 4);
		data.putInt(keyboard, 1);
		Message message = new Message();
		message.obj = center.currentDriver;
		message.setData(data);
		center.serviceHandler.handleMessage(message);
		return center.currentDriver.state == 5;
	}

	private JoystickThread channel() {
		return new JoystickThread(service, null, null, null, null, null, "", 1, 2, 0, false, false, false, false, false);
	}

	private void saveDriver(JoystickData binding) {
		JoystickThread driver = new JoystickThread(service, null, null, null, null, null, "", 0x1689, 0xfd00, 0, false, false, false, false, false);
		driver.addBinding(binding);
		JoyConfigStore.saveJoystickConfig(app, driver);
	}

	private JoystickData control(int type, BitSet bits, BitSet extraBits, int code, int flag) {
		JoystickData data = new JoystickData();
		data.scratchC = type;
		data.setBits(bits);
		data.setExtraBits(extraBits);
		data.activeIndex = code;
		data.repeatCount = flag;
		return data;
	}

	private BitSet bits(int... indexes) {
		BitSet bits = new BitSet();
		for (int i = 0; i < indexes.length; i++) bits.set(indexes[i]);
		return bits;
	}

	private String range(long a, long b, long c, long d) {
		return a + " " + b + " " + c + " " + d;
	}

	// a 20-byte report with the buttons in byte 2 and a stick in bytes 3 and 4
	private byte[] report(int buttons, int x, int y) {
		return bytes(2, buttons, x, y);
	}

	// 20 bytes, the values from byte from on
	private byte[] bytes(int from, int... values) {
		byte[] bytes = new byte[20];
		for (int i = 0; i < values.length; i++) bytes[from + i] = (byte) values[i];
		return bytes;
	}

	private void queue(int buttons, int x, int y) {
		ShadowUsbPadConnection.queueReport(pad, report(buttons, x, y));
	}

	private int background(KeyGallery keys, int index) {
		return shadowOf(keys.getKeyAdapter().buttons[index].getBackground()).getCreatedFromResId();
	}

	private void waitForBackground(KeyGallery keys, int index, int drawable) throws InterruptedException {
		for (int i = 0; i < 100 && background(keys, index) != drawable; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals(drawable, background(keys, index));
	}

	// touches the add button at height y; the new control must be appended and selected
	private JoystickData add(USBJoystickCenter center, int y, int type) {
		int count = center.currentDriver.bindings.size();
		touch(center.controlGallery.addButton, MotionEvent.ACTION_DOWN, 50, y);
		touch(center.controlGallery.addButton, MotionEvent.ACTION_UP, 50, y);
		idle();
		assertEquals(count + 1, center.currentDriver.bindings.size());
		assertEquals(count, center.currentDriver.selectedIndex);
		JoystickData control = (JoystickData) center.currentDriver.bindings.get(count);
		assertEquals(type, control.scratchC);
		assertSame(control, center.analyseView.device);
		return control;
	}

	// touches the grid cell of bit index
	private void touchCell(LedGridView grid, int index) {
		// the grid works out its cells when drawn
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		int perRow = grid.bytesPerRow * 8;
		touch(grid, MotionEvent.ACTION_DOWN, (index % perRow) * grid.cellSize + grid.cellSize / 2, grid.headerHeight + (index / perRow) * grid.cellSize + grid.cellSize / 2);
		touch(grid, MotionEvent.ACTION_UP, 0, 0);
	}

	private void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// the pad sends a report; waits, for at most 5 s, until the grid shows it
	private void show(USBJoystickCenter center, int buttons, int x, int y) throws InterruptedException {
		queue(buttons, x, y);
		int[] bits = ByteUtils.bytesToBits(20, report(buttons, x, y));
		for (int i = 0; i < 100 && !Arrays.equals(bits, Arrays.copyOf(center.analyseView.buffer, 160)); i++) {
			Thread.sleep(50);
			idle();
		}
		assertArrayEquals(bits, Arrays.copyOf(center.analyseView.buffer, 160));
	}

	// opens the center, answers the permission request and taps the pad's tile
	private USBJoystickCenter startAndSelect() throws InterruptedException {
		USBJoystickCenter center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		waitForInfo(center, "Checking USB Device Permissions :");
		Intent answer = new Intent("com.jaltaro.USBJoystick.PERMISSION");
		answer.putExtra(UsbManager.EXTRA_DEVICE, pad);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		app.sendBroadcast(answer);
		waitForInfo(center, "Please select an USB Joystick");
		center.devicesList.performItemClick(center.devicesList.getChildAt(0), 0, 0);
		idle();
		assertEquals("Onza Tournament Edition controller (1)", center.currentDriver.name);
		return center;
	}

	private void waitForInfo(USBJoystickCenter center, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !center.startInfoText.getText().toString().startsWith(text); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(center.startInfoText.getText().toString().startsWith(text));
	}

	// the main looper's clock goes on as the real one would
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
