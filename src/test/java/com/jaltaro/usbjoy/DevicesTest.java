package com.jaltaro.usbjoy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * PS3 pads through a USB Bluetooth dongle and the pair button of a wired PS3 pad,
 * the Xbox 360 wireless receiver, and Bluetooth HID pads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPadConnection.class)
public class DevicesTest {

	static final int INT = UsbConstants.USB_ENDPOINT_XFER_INT;
	static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;

	Application app;
	USBJoyService service;
	USBJoystickCenter center;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowUsbPadConnection.reset();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.jaltaro.usbjoy/.USBJoyIME");
	}

	@Test
	public void ps3DongleConnectsAPadAndLosesItWhenUnplugged() throws Exception {
		// HCI events on the interrupt IN endpoint, ACL data on the bulk pair
		UsbDevice dongle = ShadowUsbPadConnection.newDevice("/dev/bus/usb/012/001", 0x0a12, 0x0001,
				new Parcelable[] { usbInterface(0x81, INT, 0x82, BULK, 0x02) });
		// Queued before the search, so it is waiting when the dongle's endpoint is first read.
		ShadowUsbPadConnection.queueReport(dongle, 0x81, new byte[] { 0x0e, 4, 1, 0, 0, 0 });
		search(dongle);

		// the dongle answers the reset, gives its address and name; a pad connects as handle 0x81
		waitForCommand(dongle, 0x03, 0x0c);
		// The address arrives low byte first: 0c 0b 0a dc 1b 00 reads as 00:1B:DC:0A:0B:0C, as
		// asserted below.
		queue(dongle, 0x81, new byte[][] {
				{ 0x0e, 4, 1, 0x03, 0x0c, 0 },
				{ 0x0e, 10, 1, 0x09, 0x10, 0, 0x0c, 0x0b, 0x0a, (byte) 0xdc, 0x1b, 0x00 },
				{ 0x0e, 8, 1, 0x14, 0x0c, 0, 'C', 'S', 'R', 0 },
				{ 0x04, 10, 0x00, 0x26, 0x5c, 0x01, 0x02, 0x03, 0x08, 0x05, 0x00, 0x01 },
				{ 0x03, 11, 0, (byte) 0x81, 0x00, 0x00, 0x26, 0x5c, 0x01, 0x02, 0x03, 0x01, 0x00 } });
		// the pad opens and configures its L2CAP control (PSM 0x11) and interrupt (0x13) channels,
		// sends a report and acknowledges the set-report that switches it on
		waitForCommand(dongle, 0x0f, 0x04);
		queue(dongle, 0x82, new byte[][] {
				acl(1, new byte[] { 0x02, 1, 4, 0, 0x11, 0, 0x50, 0 }),
				acl(1, new byte[] { 0x04, 2, 4, 0, 0x40, 0, 0, 0 }),
				acl(1, new byte[] { 0x05, 3, 6, 0, 0x40, 0, 0, 0, 0, 0 }),
				acl(1, new byte[] { 0x02, 4, 4, 0, 0x13, 0, 0x51, 0 }),
				acl(1, new byte[] { 0x04, 5, 4, 0, 0x41, 0, 0, 0 }),
				acl(1, new byte[] { 0x05, 6, 6, 0, 0x41, 0, 0, 0, 0, 0 }),
				acl(0x41, new byte[] { (byte) 0xa1, 0x01, 0, 0 }),
				acl(0x40, new byte[] { 0x00 }) });
		waitInfo("Please select an USB Joystick");

		assertEquals("00:1B:DC:0A:0B:0C", service.getDongleAddress());
		assertEquals(1, service.channels.size());
		JoystickThread pad = (JoystickThread) service.channels.get(0);
		assertTrue(pad.isPs3Bluetooth);
		assertEquals("PlayStation 3 Controller (Bluetooth) (1)", center.devicesList.getJoystickAdapter().getHolder(0).text);
		// player 1's LED in the output report sent to the pad, on its handle
		boolean led = false;
		for (Object sent : ShadowUsbPadConnection.getWritten(dongle)) {
			byte[] packet = (byte[]) sent;
			// led is reassigned on every matching packet, so only the last LED output report
			// decides the assertion.
			if (packet.length > 19 && packet[8] == 0x52 && packet[9] == 0x01) led = packet[19] == 0x02 && packet[0] == (byte) 0x81 && packet[1] == 0x20;
		}
		assertTrue(led);

		// the dongle is pulled out: the next search finds it gone and drops the pad
		ShadowUsbPadConnection.unplug(dongle);
		shadowOf(usbManager()).removeUsbDevice(dongle);
		center.searchButton.performClick();
		waitInfo("Connect your Joystick");
		assertEquals(0, service.channels.size());
	}

	@Test
	public void ps3PairButtonSendsAndChecksTheDongleAddress() throws Exception {
		UsbDevice wired = ShadowUsbPadConnection.newDevice("/dev/bus/usb/012/002", 0x054c, 0x0268);
		search(wired);
		waitInfo("Please select an USB Joystick");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		center.devicesList.performItemClick(null, 0, 0);
		JoystickViewHolder tile = center.devicesList.getJoystickAdapter().getHolder(0);

		tile.pairButton.performClick();
		// No dongle address is set yet, so pairing stops at this message.
		assertEquals("No BT MAC-Address. Insert BT Dongle first!", info());

		// a dongle has given its address: the pad takes it and reads it back
		service.setDongleAddress("00:1B:DC:0A:0B:0C");
		// Bytes 2 to 7 hold the address given to setDongleAddress, high byte first. The click
		// sends this report, and the queued reply reads it back.
		byte[] report = new byte[] { 0x01, 0, 0x00, 0x1b, (byte) 0xdc, 0x0a, 0x0b, 0x0c };
		ShadowUsbPadConnection.queueControlReply(wired, report);
		tile.pairButton.performClick();
		assertEquals("PS3 Controller paired with BT PS3 Dongle!", info());
		assertEquals(R.drawable.pair_putton_green, shadowOf(tile.pairButton.getDrawable()).getCreatedFromResId());
		assertArrayEquals(report, (byte[]) ShadowUsbPadConnection.getControlWritten(wired).lastElement());

		// the pad still holds another address
		report[7] = 0x0d;
		// 0x0d instead of 0x0c makes the read-back address differ in its last byte.
		ShadowUsbPadConnection.queueControlReply(wired, report);
		tile.pairButton.performClick();
		assertEquals("PS3 Controller pairing failed!", info());
		assertEquals(R.drawable.pair_putton_red, shadowOf(tile.pairButton.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void x360ReceiverMakesAChannelForThePadOnASlot() throws Exception {
		// four pad interfaces (0, 2, 4, 6), each with its IN and OUT endpoint; 1, 3, 5, 7 are empty
		Parcelable[] interfaces = new Parcelable[8];
		for (int i = 0; i < 8; i++) {
			// Even interfaces i get IN 0x81 + i and OUT 0x01 + i. Slot 2 is interface 4, hence IN
			// 0x85.
			interfaces[i] = (i % 2 == 0) ? usbInterface(0x81 + i, INT, 0, 0, 0x01 + i) : usbInterface(0, 0, 0, 0, 0);
		}
		UsbDevice receiver = ShadowUsbPadConnection.newDevice("/dev/bus/usb/012/003", 0x045e, 0x0719, interfaces);
		// a pad announces itself on slot 2
		ShadowUsbPadConnection.queueReport(receiver, 0x85, new byte[] { 0x08, (byte) 0x80 });
		search(receiver);
		waitInfo("Please select an USB Joystick");

		assertEquals(1, service.channels.size());
		JoystickThread pad = (JoystickThread) service.channels.get(0);
		assertTrue(pad.isX360Wireless);
		// Slot 2 is numbered 3 in the name, counting from 1.
		assertTrue(pad.name.endsWith("(3)"));
		assertEquals(0x85, pad.inEndpoint.getAddress());
		// slot 2's player LED
		byte[] led = (byte[]) ShadowUsbPadConnection.getWritten(receiver).lastElement();
		assertArrayEquals(new byte[] { 0, 0, 0x08, 0x44, 0, 0, 0, 0, 0, 0, 0, 0 }, led);

		// without the receiver the search goes on to the PS3 search and ends
		shadowOf(usbManager()).removeUsbDevice(receiver);
		center.searchButton.performClick();
		waitInfo("Connect your Joystick");
		assertEquals(0, service.channels.size());
	}

	@Test
	public void bluetoothPadsBecomeChannels() throws Exception {
		service = Robolectric.buildService(USBJoyService.class).create().get();
		// The shadow adapter is switched on before any discovery broadcast is sent.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

		// discovery finds a Zeemote: identified and connected through BluetoothDeviceManager
		BluetoothDevice zeemote = ShadowBluetoothDevice.newInstance("00:1C:4D:00:00:01");
		shadowOf(zeemote).setName("Zeemote JS1");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, zeemote));
		// Broadcasts are delivered on the main looper, so it is idled before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, service.bluetoothManager.connections.size());
		assertEquals("Zeemote JS1 Bluetooth (1)", ((JoystickThread) service.channels.get(0)).name);
		// found again, now without a name: it is known already
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:1C:4D:00:00:01")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, service.bluetoothManager.connections.size());

		// two connected Wii remotes: numbered channels, player LEDs 1 and 2
		ByteArrayOutputStream leds = new ByteArrayOutputStream();
		for (int player = 1; player <= 2; player++) {
			// connected() gives both Wii remotes the address 00:1F:32:00:00:06 (0x057e is 1406),
			// and both adds are still expected to succeed.
			assertTrue(service.addBluetoothDevice(connected("Wii Remote Bluetooth", 0x057e, 0x0306, leds)));
			assertEquals("Wii Remote Bluetooth (" + player + ")", ((JoystickThread) service.channels.lastElement()).name);
		}
		// Both remotes write into one stream, so the bytes are player 1's LED command followed by
		// player 2's.
		assertArrayEquals(new byte[] { 0x52, 0x11, 0x10, 0x52, 0x11, 0x20 }, leds.toByteArray());

		// the keyboard ids make the keyboard channel, named without a number
		assertTrue(service.addBluetoothDevice(connected("BT Keyboard", 0xf501, 0x1001, new ByteArrayOutputStream())));
		JoystickThread keyboard = (JoystickThread) service.channels.lastElement();
		assertSame(keyboard, service.keyboardChannel);
		assertEquals("BT Keyboard", keyboard.name);
		assertTrue(keyboard.isBluetooth);

		// removing the Bluetooth channels keeps the others
		JoystickThread usb = new JoystickThread(service, null, null, null, null, null, "", 0, 0, 0, false, false, false, false, false);
		service.channels.add(usb);
		service.removeBluetoothChannels();
		assertEquals(1, service.channels.size());
		assertSame(usb, service.channels.get(0));
	}

	// a device already connected: its data socket and streams
	private BluetoothDeviceInfo connected(String name, int vendorId, int productId, ByteArrayOutputStream out) throws Exception {
		// The last address digit is vendorId % 10: 6 for 0x057e and 1 for 0xf501.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1F:32:00:00:0" + vendorId % 10);
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
		socket.connect();
		BluetoothDeviceInfo info = new BluetoothDeviceInfo(name, device.getAddress());
		info.vendorId = vendorId;
		info.productId = productId;
		info.dataSocket = socket;
		info.in = socket.getInputStream();
		info.out = out;
		return info;
	}

	// plugs the device in, starts the service and the center (which searches), grants permission
	private void search(UsbDevice device) throws Exception {
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		service = Host.startService();
		center = Robolectric.buildActivity(USBJoystickCenter.class).setup().get();
		waitInfo("Checking USB Device Permissions :");
		Host.answerUsbPermission(device, true);
	}

	private UsbManager usbManager() {
		return (UsbManager) app.getSystemService(Context.USB_SERVICE);
	}

	// an interface with up to two IN endpoints (address 0 = none) and one OUT endpoint
	private static UsbInterface usbInterface(int in1, int type1, int in2, int type2, int out) {
		Vector endpoints = new Vector();
		// Every endpoint takes 64-byte packets; the last argument is the polling interval.
		if (in1 != 0) endpoints.add(new UsbEndpoint(in1, type1, 64, 1));
		if (in2 != 0) endpoints.add(new UsbEndpoint(in2, type2, 64, 0));
		// The OUT endpoint is bulk when a second IN exists (the dongle's ACL pair), otherwise
		// interrupt.
		if (out != 0) endpoints.add(new UsbEndpoint(out, (in2 != 0) ? BULK : INT, 64, 1));
		UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints((Parcelable[]) endpoints.toArray(new Parcelable[0]));
		return usbInterface;
	}

	// an ACL packet on handle 0x81 for the L2CAP channel cid
	private static byte[] acl(int cid, byte[] payload) {
		byte[] packet = new byte[8 + payload.length];
		packet[0] = (byte) 0x81;
		packet[1] = 0x20;
		// Example: an 8-byte payload gives a 16-byte packet, an ACL length of 12 (the 4-byte L2CAP
		// header plus the payload) and an L2CAP length of 8. Each length goes in a single byte, so
		// payloads stay under 252.
		packet[2] = (byte) (payload.length + 4);
		packet[4] = (byte) payload.length;
		packet[6] = (byte) cid;
		System.arraycopy(payload, 0, packet, 8, payload.length);
		return packet;
	}

	private static void queue(UsbDevice device, int endpoint, byte[][] reports) {
		for (byte[] report : reports) ShadowUsbPadConnection.queueReport(device, endpoint, report);
	}

	// waits, at most 20 s, until the app has sent the HCI command (opcode bytes) to the dongle
	private void waitForCommand(UsbDevice dongle, int ocf, int ogf) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Object sent : ShadowUsbPadConnection.getControlWritten(dongle)) {
				byte[] command = (byte[]) sent;
				// The bytes are compared signed against ints, so only opcode values below 0x80 can
				// match.
				if (command.length > 1 && command[0] == ocf && command[1] == ogf) return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("HCI command " + ocf + "/" + ogf + " not sent");
	}

	// runs the main looper, for at most 20 s, until the start screen's info text begins with text
	private void waitInfo(String text) throws InterruptedException {
		// The main looper is idled after each sleep so the center's posted updates reach the info
		// text.
		for (int i = 0; i < 400 && !info().startsWith(text); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On failure, the message is the info text actually reached.
		assertTrue(info(), info().startsWith(text));
	}

	private String info() {
		return center.startInfoText.getText().toString();
	}
}
