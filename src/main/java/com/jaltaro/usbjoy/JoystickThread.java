package com.jaltaro.usbjoy;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * One input channel: a USB pad, a Bluetooth device, a PS3 pad on the dongle, an X360 wireless pad,
 * or the virtual mouse and keyboard. Its worker thread reads the reports and hands each one to the
 * service as a Message; the bindings turn the reports into key states.
 */
public class JoystickThread implements Runnable {

	USBJoyService service;
	UsbDevice device;
	UsbInterface usbInterface;
	UsbDeviceConnection connection;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	String name;
	int vendorId;
	int productId;
	// channel count, part of the prefs file name
	int mode;
	boolean isMouse;
	boolean isKeyboard;
	boolean isBluetooth;
	boolean isPs3Bluetooth;
	boolean isX360Wireless;

	// set by the service after construction
	BluetoothDeviceInfo btDevice;
	UsbDeviceState ps3Device;
	DeviceChannelSpec x360Device;
	boolean x360Link;
	int mediaType;
	int joystickType;
	// connection shared with other channels, not closed with this one
	boolean keepOpen;

	// driver
	ArrayList bindings = new ArrayList();
	int communicationBufferLength = 0;
	int writePacketSize;
	boolean fixedEightByte;
	boolean fixedThirtyTwo;
	int batteryLevel = 0;

	// 0 play, 2 raw reports (driver screen), 4 key selection, 5 live matches
	int state = 0;
	Integer focusIndex = null;
	int selectedIndex = -1;
	View view;
	View selectedView;

	// reader
	volatile Thread worker;
	/**
	 * Reallocated by setBufferSize; the worker picks up the new array on its next read.
	 */
	byte[] buffer;

	public JoystickThread(USBJoyService service, UsbDevice device, UsbInterface usbInterface,
			UsbDeviceConnection connection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint,
			String name, int vendorId, int productId, int channelCount, boolean isMouse,
			boolean isKeyboard, boolean isBluetooth, boolean isPs3Bluetooth, boolean isX360Wireless) {
		this.service = service;
		this.device = device;
		this.usbInterface = usbInterface;
		this.connection = connection;
		this.inEndpoint = inEndpoint;
		this.outEndpoint = outEndpoint;
		this.name = name;
		this.vendorId = vendorId;
		this.productId = productId;
		this.mode = channelCount;
		this.isMouse = isMouse;
		this.isKeyboard = isKeyboard;
		this.isBluetooth = isBluetooth;
		this.isPs3Bluetooth = isPs3Bluetooth;
		this.isX360Wireless = isX360Wireless;
		// the dongle's and the receiver's connection serves all their pads
		keepOpen = isPs3Bluetooth || isX360Wireless;
		fixedEightByte = isMouse;
		fixedThirtyTwo = isKeyboard;
		// The mouse and keyboard channels have no endpoint: their packets are 8 and 32 bytes.
		if (inEndpoint != null) writePacketSize = inEndpoint.getMaxPacketSize();
		else if (isMouse) writePacketSize = 8;
		else writePacketSize = 32;
		// Config is loaded before the worker starts, so the first report already meets the saved
		// bindings.
		JoyConfigStore.loadJoystickConfig(service, this);
		startWorker();
	}

	// reader

	private void startWorker() {
		// The mouse and keyboard channels get their packets from processMouse and processKeys.
		if (worker == null && (inEndpoint != null || isBluetooth)) {
			// A worker starts only when none is set. After stop(), the old thread ends at its next
			// loop check, even if a new one has started meanwhile.
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Reads until stop() clears the worker. A read that times out or fails gives no bytes and the
	 * loop goes on.
	 */
	public void run() {
		// Comparing with the current thread lets stop() and a later startWorker() retire this
		// thread without interrupting it. A read already blocked finishes first.
		while (worker == Thread.currentThread()) {
			int count = -1;
			byte[] report = buffer;
			try {
				// A bulk read waits at most 100 ms; a Bluetooth stream read blocks until bytes
				// arrive.
				if (isBluetooth) count = btDevice.in.read(report);
				else count = connection.bulkTransfer(inEndpoint, report, report.length, 100);
			} catch (Exception e) {
			}
			if (count <= 0) {
				try {
					// The 10 ms pause after an empty or failed read keeps the loop from spinning.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			} else {
				// a report read before stop() still counts, with the state it finds
				sendReport(Arrays.copyOf(report, count), new Bundle());
			}
		}
	}

	private void sendReport(byte[] bytes, Bundle data) {
		// Wii remote: a status report carries the battery, an IR report the cursor
		if (vendorId == 1406 && productId == 774) {
			// Example: a byte 7 of 150 gives 75. The byte is read unsigned first.
			if (bytes.length > 7 && bytes[1] == 0x20) batteryLevel = (bytes[7] & 0xFF) * 100 / 200;
			if (bytes.length > 9 && bytes[1] == 0x33 && service.receiverManager != null)
				service.receiverManager.handleIrReport(Arrays.copyOfRange(bytes, 7, 10));
		}
		// PS3 pad on the dongle: the report follows 9 bytes of ACL, L2CAP and HID header
		if (isPs3Bluetooth && bytes.length > 39 && bytes[9] == 0x01) {
			// Example: a value of 3 gives 60; anything above 5 counts as 100.
			batteryLevel = (bytes[39] & 0xFF) <= 5 ? (bytes[39] & 0xFF) * 20 : 100;
		}
		data.putByteArray("usbBytes", bytes);
		data.putInt("state", state);
		data.putInt("battery_level", batteryLevel);
		// 62721 and 4097 are 0xf501 and 0x1001, the ids DevicesTest uses for the Bluetooth
		// keyboard.
		if (isBluetooth && vendorId == 62721 && productId == 4097) data.putInt("bluetoothKeyboard", 1);
		Message message = new Message();
		message.obj = this;
		message.setData(data);
		service.dispatchMessage(message);
	}

	public void stop() {
		worker = null;
	}

	public void stopThread() {
		stop();
	}

	/**
	 * Back to play, with no key selection, on a new worker.
	 */
	public void reset() {
		state = 0;
		focusIndex = null;
		startWorker();
	}

	public void setBufferSize(int size) {
		// Zero or a negative size falls back to writePacketSize.
		buffer = new byte[size > 0 ? size : writePacketSize];
	}

	public void resizeBuffers() {
		setBufferSize(communicationBufferLength);
	}

	public int getBufferLength() {
		return communicationBufferLength;
	}

	public void setBufferLength(int length) {
		communicationBufferLength = length;
		setBufferSize(length);
	}

	// center modes

	public void startReading() {
		state = 5;
		startWorker();
	}

	public void stopReading() {
		state = 0;
		stop();
	}

	public boolean isReading() {
		return worker != null;
	}

	public void enterDriverMode() {
		state = 2;
		selectedIndex = -1;
		view = null;
		startWorker();
	}

	public void leaveDriverMode() {
		state = 0;
		selectedIndex = -1;
		view = null;
	}

	/**
	 * The key picked in the key list waits for the next pad input.
	 */
	public void applyKeySelection() {
		// focusIndex takes the key list's selection, which is -1 after entering or leaving driver
		// mode.
		focusIndex = selectedIndex;
		state = 4;
	}

	public void resetKeyMapping() {
		focusIndex = null;
	}

	public void updateKeyMapping() {
		state = 5;
	}

	public void enterModeFive() {
		state = 5;
		startWorker();
	}

	/**
	 * Gives the key to the binding the report moves: a button or slider takes the code and its
	 * flag, a stick direction the code. False when no binding moved.
	 */
	public boolean handleReport(int hidCode, int hidFlag, byte[] bytes) {
		JoystickData data = findBinding(bytes);
		if (data == null) return false;
		// For a stick, only the first pressed direction takes the code, in the order x min, x max,
		// y min, y max; hidFlag is not kept.
		if (data.buttonType == 2) {
			if (data.pressedXMin) data.keyCodeXMin = hidCode;
			else if (data.pressedXMax) data.keyCodeXMax = hidCode;
			else if (data.pressedYMin) data.keyCodeYMin = hidCode;
			else if (data.pressedYMax) data.keyCodeYMax = hidCode;
		} else {
			data.keyCode = hidCode;
			data.metaKeyCode = hidFlag;
		}
		return true;
	}

	/**
	 * The first binding the report presses, or null.
	 */
	public JoystickData findBinding(byte[] bytes) {
		JoystickData found = null;
		for (int i = 0; i < bindings.size(); i++) {
			JoystickData data = (JoystickData) bindings.get(i);
			// Every binding is updated even after a match, so all states stay current for the next
			// report.
			update(data, bytes);
			if (found == null && (data.pressed || data.pressedXMin || data.pressedXMax || data.pressedYMin || data.pressedYMax)) found = data;
		}
		return found;
	}

	/**
	 * The bindings the report presses on a mapped key, for KeyGallery.updateKeyStates, which
	 * looks that key up in KeyCodes.
	 */
	public Vector collectMatches(byte[] bytes) {
		Vector matches = new Vector();
		for (int i = 0; i < bindings.size(); i++) {
			JoystickData data = (JoystickData) bindings.get(i);
			update(data, bytes);
			if ((data.pressed && data.keyCode != -1) || (data.pressedXMin && data.keyCodeXMin != -1)
					|| (data.pressedXMax && data.keyCodeXMax != -1) || (data.pressedYMin && data.keyCodeYMin != -1)
					|| (data.pressedYMax && data.keyCodeYMax != -1)) matches.add(data);
		}
		return matches;
	}

	/**
	 * The bindings whose state the report changed, for USBJoyIME.processKeys.
	 */
	public Vector parse(byte[] bytes) {
		Vector events = new Vector();
		if (bytes == null) return events;
		for (int i = 0; i < bindings.size(); i++) {
			JoystickData data = (JoystickData) bindings.get(i);
			if (update(data, bytes)) events.add(data);
		}
		return events;
	}

	/**
	 * Reads one binding from the report; true when its state changed. A button is pressed when
	 * its masked bits equal the stored ones, a stick or slider when past its dead zone.
	 */
	private boolean update(JoystickData data, byte[] bytes) {
		// A binding with no bits, or with a mask reaching past the report's end, is skipped and
		// keeps its previous state.
		if (data.getBits().cardinality() == 0 || data.firstNonZero + data.activeLength > bytes.length) return false;
		if (data.buttonType == 2) {
			// updateRange replaces lastValues rather than writing into it, so old still holds the
			// previous pair.
			int[] old = data.lastValues;
			boolean n = data.pressedXMin, o = data.pressedXMax, p = data.pressedYMin, q = data.pressedYMax;
			data.updateRange(ByteUtils.decodeIntPair(data, bytes));
			return old[0] != data.lastValues[0] || old[1] != data.lastValues[1]
					|| n != data.pressedXMin || o != data.pressedXMax || p != data.pressedYMin || q != data.pressedYMax;
		}
		boolean pressed;
		if (data.buttonType == 3) {
			data.updateSliderRange(ByteUtils.decodeValue(data, bytes));
			pressed = data.sliderPressed;
		} else {
			// Pressed means the report's bits under the mask equal extraBits exactly; bits outside
			// the mask are ignored.
			BitSet masked = ByteUtils.bytesToBitSet(bytes.length, bytes);
			masked.and(data.getBits());
			pressed = masked.equals(data.getExtraBits());
		}
		boolean changed = pressed != data.pressed;
		data.pressed = pressed;
		return changed;
	}

	// bindings

	public int addBinding(JoystickData data) {
		bindings.add(data);
		return bindings.size() - 1;
	}

	/**
	 * Returns the index to select next: the removed one's place, or -1 when none is left.
	 */
	public int removeBinding(JoystickData data) {
		int index = bindings.indexOf(data);
		bindings.remove(data);
		// Example: with three bindings, removing index 2 returns 1. Removing the only one returns
		// -1, as does removing one not in the list.
		if (index >= bindings.size()) index = bindings.size() - 1;
		return index;
	}

	public ArrayList getBindings() {
		return bindings;
	}

	// virtual mouse and keyboard

	public void processMouse(byte[] input) {
		// Cloned so the caller may reuse its array once the message is sent.
		sendReport(input.clone(), new Bundle());
	}

	public void processKeys(boolean keyrah, byte[] input, int keyState) {
		Bundle data = new Bundle();
		data.putInt(keyrah ? "keyrahKeyboard" : "keyboardKeyboard", 1);
		data.putInt("keyState", keyState);
		sendReport(input.clone(), data);
	}

	// Wii remote IR camera (the IME's overlay keys)

	/**
	 * Turns the Wii remote's IR camera on and asks for buttons, accelerometer and 12 IR bytes
	 * (report 0x33), whose first 3 bytes move the cursor.
	 */
	public void enableIrCamera() {
		send(new byte[] {0x52, 0x13, 0x04});
		send(new byte[] {0x52, 0x1a, 0x04});
		writeRegister(0x30, new byte[] {0x08});
		writeRegister(0x00, new byte[] {0x02, 0x00, 0x00, 0x71, 0x01, 0x00, (byte) 0xaa, 0x00, 0x64});
		writeRegister(0x1a, new byte[] {0x63, 0x03});
		writeRegister(0x33, new byte[] {0x03});
		writeRegister(0x30, new byte[] {0x08});
		send(new byte[] {0x52, 0x12, 0x00, 0x33});
	}

	/**
	 * Camera off and back to plain button reports (0x30).
	 */
	public void disableIrCamera() {
		send(new byte[] {0x52, 0x13, 0x00});
		send(new byte[] {0x52, 0x1a, 0x00});
		send(new byte[] {0x52, 0x12, 0x00, 0x30});
	}

	// writes to the camera's registers at 0xb000xx
	private void writeRegister(int offset, byte[] values) {
		// Values start at byte 7 of the 23, so at most 16 fit; more makes arraycopy throw.
		byte[] request = new byte[23];
		request[0] = 0x52;
		request[1] = 0x16;
		request[2] = 0x04;
		request[3] = (byte) 0xb0;
		request[5] = (byte) offset;
		request[6] = (byte) values.length;
		System.arraycopy(values, 0, request, 7, values.length);
		send(request);
	}

	// only to a Wii remote
	private void send(byte[] request) {
		if (btDevice == null || vendorId != 1406 || productId != 774) return;
		try {
			btDevice.out.write(request);
			btDevice.out.flush();
			// Each write is followed by 20 ms, so enableIrCamera's nine writes take at least 180
			// ms on the calling thread.
			Thread.sleep(20);
		} catch (Exception e) {
			// A failed write is logged and the sequence goes on with the next one.
			e.printStackTrace();
		}
	}
}
