/*
 * Opens USBJoystickCenter against a started USBJoyService with shadowed USB pads, and checks the
 * start screen, the USB search and selecting a pad. The search asks permission for one device at a
 * time and shows that device's name in the info text while it waits. The search helper watches
 * that text and answers through Host, and the center's scanning flag marks the end of the chain.
 * Pads are made in setUp but reach the UsbManager only through start or plug, so each test chooses
 * which ones the search sees. Tile texts come from the gallery's adapter, and taps are synthesized
 * touches on visible tiles.
 */
package com.jaltaro.usbjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start screen, the USB search with its permission chain, and selecting a pad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class StartScreenTest {

	Application app;
	USBJoyService service;
	UsbDevice xbox;
	UsbDevice ps3;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
		// The ids select names from the device list: 045e:028e shows "Xbox360 Controller" and
		// 054c:0268 "PlayStation 3 Controller".
		xbox = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/002", 0x045e, 0x028e);
		ps3 = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/003", 0x054c, 0x0268);
	}

	@Test
	public void startShowsTheSwitchesBindsTheServiceAndSearches() throws Exception {
		// Saved before the center opens, so the switch image and the service's mode are read from
		// storage.
		JoyConfigStore.saveAnalogOption(app, true);
		USBJoystickCenter center = start();

		assertEquals(View.VISIBLE, center.startScreen.getVisibility());
		assertEquals(R.drawable.switch_on, image(center.imeSwitch));
		assertEquals(R.drawable.bt_switch_off, image(center.btSwitch));
		assertEquals(R.drawable.analog_switch_on, image(center.analogSwitch));
		assertEquals(R.drawable.touch_switch_off, image(center.touchSwitch));
		assertSame(service, center.service);
		assertTrue(service.analogKeyMode);
		assertTrue(service.paused);
		// the licence service refuses: the built activity is finishing
		assertTrue(center.isFinishing());

		// the search the binding started ends; no pad is plugged in
		search(center, null);
		// With no device present, the text asks for a connection and the strip holds a single
		// placeholder tile.
		assertEquals("Connect your Joystick and press 'Search'", center.startInfoText.getText().toString());
		assertEquals("[No Devices found.]", tiles(center).toString());
		assertTrue(center.searchButton.isEnabled());
	}

	@Test
	public void searchListsThePadsByNameAndSkipsUnknownDevices() throws Exception {
		USBJoystickCenter center = start();
		search(center, null);
		// the pads are plugged in and Search pressed; an unknown device is never asked for: the
		// chain would wait for its answer
		UsbDevice unknown = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/004", 0x1234, 0x0001);
		plug(xbox, ps3, unknown);
		center.searchButton.performClick();
		// The button stays disabled while scanning and is enabled again once the search ends.
		assertFalse(center.searchButton.isEnabled());
		// Only xbox and ps3 get answers; were the unknown device asked for, scanning would not end
		// and the final check in search would fail.
		search(center, null, xbox, ps3);

		assertEquals("Please select an USB Joystick", center.startInfoText.getText().toString());
		Vector tiles = tiles(center);
		assertEquals(2, tiles.size());
		assertTrue(tiles.contains("Xbox360 Controller (1)"));
		assertTrue(tiles.contains("PlayStation 3 Controller (1)"));
		assertTrue(center.searchButton.isEnabled());
	}

	@Test
	public void aPadWhoseLedsBlinkDoesNotHoldUpTheGrant() throws Exception {
		// 054c:0002 is an unlisted product of a listed vendor, so its name falls back to "Sony
		// Corp. Joystick".
		UsbDevice blinking = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/006", 0x054c, 0x0002);
		USBJoystickCenter center = start(blinking);
		Host.waitForInfo(center, "Checking USB Device Permissions : Sony Corp. Joystick");
		Host.answerUsbPermission(blinking, true);
		// A single idle after the grant must return within 2 s with the channel already open, so
		// the grant does not wait on the pad's LED sequence.
		long begin = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - begin < 2000);
		assertEquals(1, service.channels.size());
		// the blink sequence's first step goes out all the same
		for (int i = 0; i < 100 && ShadowUsbPadConnection.getControlWritten(blinking).isEmpty(); i++) Thread.sleep(50);
		assertEquals("[0, -1, -1, -1, -1]", Arrays.toString((byte[]) ShadowUsbPadConnection.getControlWritten(blinking).get(0)));
	}

	@Test
	public void aRefusedPadIsPassedOverAndPadsOfOneNameAreNumbered() throws Exception {
		UsbDevice xbox2 = ShadowUsbPadConnection.newDevice("/dev/bus/usb/001/005", 0x045e, 0x028e);
		USBJoystickCenter center = start(xbox, ps3, xbox2);
		// ps3 is refused, which leaves the two Xbox pads; pads that share a name are numbered (1)
		// and (2) in the tiles.
		search(center, ps3, xbox, ps3, xbox2);

		Vector tiles = tiles(center);
		assertEquals(2, tiles.size());
		assertTrue(tiles.contains("Xbox360 Controller (1)"));
		assertTrue(tiles.contains("Xbox360 Controller (2)"));
	}

	@Test
	public void selectingAPadLoadsItsDefaultDriverOrAsksForOne() throws Exception {
		USBJoystickCenter center = start(xbox, ps3);
		search(center, null, xbox, ps3);

		// 054c:0268 has no driver, so the center offers to create one and hides the key frame.
		tap(center, "PlayStation 3 Controller (1)");
		assertEquals("PlayStation 3 Controller (1)", center.currentDriver.name);
		assertEquals("Press 'Create Driver' to create a Driver", center.startInfoText.getText().toString());
		assertEquals(View.VISIBLE, center.createDriverButton.getVisibility());
		assertEquals(View.INVISIBLE, center.keysFrame.getVisibility());

		// assets/prefs_default holds a driver for 045e:028e
		tap(center, "Xbox360 Controller (1)");
		assertEquals("Xbox360 Controller (1)", center.currentDriver.name);
		assertTrue(center.currentDriver.bindings.size() > 0);
		assertEquals("Select a Key to map a Joystick-Button.", center.startInfoText.getText().toString());
		assertEquals(View.INVISIBLE, center.createDriverButton.getVisibility());
		assertEquals(View.VISIBLE, center.keysFrame.getVisibility());
		assertEquals(View.VISIBLE, center.editDriverButton.getVisibility());
		// A driver that was loaded starts reading its pad at once.
		assertTrue(center.currentDriver.isReading());

		// the PS3 pad's pair button, still shown, is tapped: the selected Xbox tile has none
		center.devicesList.getJoystickAdapter().getHolder(tiles(center).indexOf("PlayStation 3 Controller (1)")).pairButton.performClick();
		assertEquals("No BT MAC-Address. Insert BT Dongle first!", center.startInfoText.getText().toString());
	}

	@Test
	public void deviceNamesComeFromTheIdListWithVendorAndNumberFallbacks() {
		// Set directly, since the static lookup runs here without a center having been opened;
		// 0x1234 below is 4660 in decimal, which gives "(4660/1)".
		USBJoystickCenter.appContext = app;
		assertEquals("PlayStation 3 Controller", USBJoystickCenter.lookupDeviceName(0x054c, 0x0268));
		// an unlisted product of a listed vendor
		assertEquals("Microsoft Corp. Joystick", USBJoystickCenter.lookupDeviceName(0x045e, 0x1234));
		// ids in decimal
		assertEquals("Unknown USB Joystick (4660/1)", USBJoystickCenter.lookupDeviceName(0x1234, 0x0001));
	}

	// plugs in the pads, creates and starts the service, makes it bindable and opens the center
	private USBJoystickCenter start(UsbDevice... pads) {
		// Plugged first, so the search that starts when the center binds the service already sees
		// the pads.
		plug(pads);
		service = Host.startService();
		return Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
	}

	private void plug(UsbDevice... pads) {
		UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		// false leaves the pad without permission, so every pad must be granted through the
		// search.
		for (int i = 0; i < pads.length; i++) shadowOf(usbManager).addOrUpdateUsbDevice(pads[i], false);
	}

	// answers each permission request of the running search, as the system would (refusing
	// denied), for at most 10 s, until the search ends
	private void search(USBJoystickCenter center, UsbDevice denied, UsbDevice... pads) throws Exception {
		// Holds the pads already answered, since the text can still show a name after its answer;
		// two Xbox pads share one name, so the list moves the answer on to the next one in order.
		Vector answered = new Vector();
		// 200 passes of about 50 ms bound the wait at some 10 s.
		for (int i = 0; (i < 200) && center.scanning; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String text = center.startInfoText.getText().toString();
			for (int p = 0; p < pads.length; p++) {
				if (answered.contains(pads[p]) || !text.equals("Checking USB Device Permissions : "
						+ USBJoystickCenter.lookupDeviceName(pads[p].getVendorId(), pads[p].getProductId()))) continue;
				answered.add(pads[p]);
				Host.answerUsbPermission(pads[p], pads[p] != denied);
				shadowOf(Looper.getMainLooper()).idle();
				// At most one answer per pass; the looper is idled so the next request can appear
				// before the text is read again.
				break;
			}
			Thread.sleep(50);
		}
		// Fails when a prompt was left unanswered or the search ran past the limit.
		assertFalse(center.scanning);
	}

	// the texts of the device strip's tiles
	private Vector tiles(USBJoystickCenter center) {
		Vector texts = new Vector();
		JoystickAdapter adapter = center.devicesList.getJoystickAdapter();
		// Walks every adapter position, not only the tiles on screen.
		for (int i = 0; i < adapter.getCount(); i++) texts.add(adapter.getHolder(i).text);
		return texts;
	}

	// taps the tile that shows text
	private void tap(USBJoystickCenter center, String text) {
		JoystickGallery gallery = center.devicesList;
		for (int i = 0; i < gallery.getChildCount(); i++) {
			View tile = gallery.getChildAt(i);
			// Child i is adapter position first-visible + i, so only tiles on screen can be
			// tapped.
			if (!text.equals(gallery.getJoystickAdapter().getHolder(gallery.getFirstVisiblePosition() + i).text)) continue;
			float x = tile.getLeft() + tile.getWidth() / 2;
			float y = tile.getTop() + tile.getHeight() / 2;
			long now = SystemClock.uptimeMillis();
			// A down and then an up 50 ms later at the tile's centre make a tap for the gallery.
			gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		throw new AssertionError("no tile " + text);
	}

	private static int image(ImageView view) {
		// Returns the resource id the drawable was created from, for comparison with R.drawable
		// values.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
