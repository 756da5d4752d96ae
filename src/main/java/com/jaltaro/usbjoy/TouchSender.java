/*
 * Sends touch packets for mouse-mode controls and the type 8 mode packet for JoystickManager.
 * sendMode sends 1 for relative or 0 for absolute mode and clears the manager's entries, so every
 * mode change drops all held controls. stop, start and toggleRelative call it; sendTouch sends
 * nothing while stopped or relative.
 */
package com.jaltaro.usbjoy;

public class TouchSender {
	JoystickManager manager;
	private boolean stopped = false;
	private boolean relativeMode = false;
	int offsetX = 0;
	int offsetY = 0;
	byte[] packet = new byte[16];

	public TouchSender(JoystickManager manager) {
		this.manager = manager;
	}

	private void sendMode(boolean isRelative) {
		byte[] config = new byte[16];
		config[0] = 8;

		if (isRelative) {
			config[1] = 1;
		} else {
			config[1] = 0;
		}
		manager.sendWhenDisabled(config);
		manager.entries.clear();
	}

	public void stop() {
		stopped = true;
		sendMode(false);
	}

	public void sendTouch(int pointerid, int action, int x, int y, ControlEntry entry, int size,
			int slot, int speed) {

		if ((stopped) || (relativeMode))
			return;
		// Clearing released keeps the entry held, so processControls does not remove it after this
		// call.
		entry.released = false;
		// 0 = touchevent
		// 1 = ID
		// 2 = action (always down here)
		// 3/4 = x
		// 5/6 = y
		// 7/8 = x-speed
		// 9/10 = y-speed
		// 11 = count-pointers
		// 12 = pointer

		packet[0] = 6;
		packet[1] = (byte) pointerid;
		packet[2] = 1;

		packet[3] = ByteUtils.highByte((short) x);
		packet[4] = ByteUtils.lowByte((short) x);

		packet[5] = ByteUtils.highByte((short) y);
		packet[6] = ByteUtils.lowByte((short) y);

		packet[7] = ByteUtils.highByte((short) 10000);
		packet[8] = ByteUtils.lowByte((short) 10000);
		packet[9] = ByteUtils.highByte((short) 10000);
		packet[10] = ByteUtils.lowByte((short) 10000);

		packet[11] = (byte) size;
		packet[12] = (byte) slot;

		// Byte 13 is 1 only in packets built here and is reset after the send, since the buffer is
		// reused; byte 15 carries the speed.
		packet[13] = 1;

		packet[15] = (byte) speed;

		manager.sendWhenDisabled(packet);

		packet[13] = 0;
	}

	public void start() {
		stopped = false;
		sendMode(relativeMode);
		manager.entries.clear();
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Toggles the relative mode and sends it unless stopped.
	 */
	public void toggleRelative() {
		this.relativeMode = !relativeMode;
		if (!stopped) {
			sendMode(relativeMode);
		}
	}

	/**
	 * @return the relativeMode
	 */
	public boolean isRelative() {
		return relativeMode;
	}

}
