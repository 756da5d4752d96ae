/*
 * Turns held joystick controls into packets for a TCP touch server and handles the packets it
 * sends back. addControl places up to four controls in pointer slots 0 to 3, processControls turns
 * each held entry into a packet and removes released ones, and handlePacket reacts to incoming
 * touch, mouse, report and native-key packets. The enabled flag picks the protocol: while false,
 * type 6 touch packets go out through sendWhenDisabled; while true, type 7 control-state packets
 * go out through sendWhenEnabled. sendKeyPress sets it and deactivate clears it. The four 16-byte
 * buffers are reused on every send.
 */
package com.jaltaro.usbjoy;

import android.content.Intent;

import com.jaltaro.tcpserver.ServerControl;
import com.jaltaro.tcpserver.ServerListener;

import java.util.Vector;

public class JoystickManager {
	USBJoyService service;
	ServerControl server;
	ServerListener listener;
	/**
	 * Set and cleared by JoystickClientListener when the server starts and stops.
	 */
	boolean connected = false;
	/**
	 * Set by processControls to each entry in turn, so afterward it holds the last one processed;
	 * handlePacket acts on it and clears it after a start or end.
	 */
	JoystickData activeControl;
	Vector activeGroup;
	/**
	 * Reused buffers: movePacket for type 7 control states, buttonPacket for mouse button and move
	 * bytes, keyPacket for type 4 key packets, touchPacket for type 6 touches.
	 */
	byte[] movePacket = new byte[16];
	byte[] buttonPacket = new byte[16];
	byte[] keyPacket = new byte[16];
	byte[] touchPacket = new byte[16];
	boolean enabled = false;

	/**
	 * ControlEntry objects for the controls currently held, at most four, each with a distinct
	 * slot.
	 */
	Vector entries = new Vector();

	/**
	 * Latch for touchStickMode 1 so one stick push changes sliderSpeed once: -1 after a push below
	 * -115, 1 after a push above 115, 0 once back inside ±100.
	 */
	int stickDirection = 0;
	int pointerCount = 0;
	TouchSender touchSender;

	public JoystickManager(USBJoyService service) {
		this.service = service;
		touchSender = new TouchSender(this);

	}

	/**
	 * Any exception is swallowed, so a failure in disconnect skips stopJoystickService but never
	 * reaches the caller.
	 */
	public void shutdown() {
		try {
			disconnect();
			stopJoystickService();
		} catch (Exception ex) {
		}
	}

	/**
	 * Does nothing while the service is locked. Otherwise, unless the input method is in mouse
	 * mode, it sends a type 4 key-down packet and switches to enabled mode.
	 */
	public void sendKeyPress(int keyindex) {
		if ((service == null) || (!service.locked)) {
			if ((service != null) && (service.ime.mouseMode)) {
				service.showOverlayToast("Not possible in Mouse-Mode!", 2);
			} else {
				keyPacket[0] = 4;
				keyPacket[1] = 1;
				keyPacket[2] = (byte) keyindex;
				// Sent before enabled turns true, since sendWhenDisabled would drop it afterward;
				// the following sendStateToAll then needs enabled true to send status 1 for each
				// binding already set up.
				this.sendWhenDisabled(keyPacket);
				enabled = true;
				sendStateToAll(1);
			}
		}
	}

	/**
	 * addControl refuses a control for which this returns true. Each key code is compared only
	 * with the same field of the other control, so one control's keyCodeXMin is never checked
	 * against another's keyCodeXMax.
	 */
	public boolean conflictsWith(JoystickData control) {
		boolean result = false;
		for (int i = 0; i < entries.size(); i++) {
			// A control conflicts when an entry not in mouse mode shares any key code (a direction or its key) with
			// it. An index of -1 never matches.
			if ((!((ControlEntry) entries.elementAt(i)).control.mouseMode)
					&& ((((((ControlEntry) entries.elementAt(i)).control.keyCodeXMin != -1)
							&& (((ControlEntry) entries.elementAt(i)).control.keyCodeXMin == control.keyCodeXMin))
							|| ((((ControlEntry) entries.elementAt(i)).control.keyCodeXMax != -1)
									&& (((ControlEntry) entries.elementAt(i)).control.keyCodeXMax == control.keyCodeXMax))
							|| ((((ControlEntry) entries.elementAt(i)).control.keyCodeYMin != -1)
									&& (((ControlEntry) entries.elementAt(i)).control.keyCodeYMin == control.keyCodeYMin))
							|| ((((ControlEntry) entries.elementAt(i)).control.keyCodeYMax != -1)
									&& (((ControlEntry) entries.elementAt(i)).control.keyCodeYMax == control.keyCodeYMax)) || ((((ControlEntry) entries
							.elementAt(i)).control.keyCode != -1) && (((ControlEntry) entries
							.elementAt(i)).control.keyCode == control.keyCode))))) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Byte 0 selects the packet type: 6 a touch, 8 a mouse move with a button, 9 bytes to copy
	 * into the input report, 10 a native key. Other types are ignored.
	 */
	void handlePacket(byte data[]) {
		int type = data[0];

		if (type == 6) {
			int pointer = data[1];
			int action = data[2];

			short x = ByteUtils.makeShort(data[3], data[4]);
			short y = ByteUtils.makeShort(data[5], data[6]);
			// Only pointer 0 counts, and only in enabled mode.
			if ((enabled) && (pointer > -1) && (pointer == 0)) {
				// Lets one packet through per press: the first action-1 packet sets lastPressTime
				// to now, passes the test and pushes it 10 s ahead, so later action-1 packets see
				// a negative difference and return. At t=0 a press passes and sets 10000; at t=50
				// the next gives -9950 and returns. Any other action ends the press and returns.
				if (action == 1) {
					if (!longPressing) {
						longPressing = true;
						lastPressTime = System.currentTimeMillis();
					}
				} else {
					longPressing = false;
				}
				if (longPressing) {
					if ((System.currentTimeMillis() - lastPressTime) >= 0L) {
						lastPressTime = System.currentTimeMillis() + 10000L;
					} else {
						return;
					}
				} else {
					return;
				}
				if (activeControl != null) {
					if ((activeControl.buttonType == 1)
							|| (activeControl.buttonType == 3)) {
						if (activeControl.isPressed()) {
							// Touch nicht auf Buttons
							if ((activeControl.keyCode == 230)
									|| (activeControl.keyCode == 232)
									|| (activeControl.keyCode == 231)
									|| (activeControl.keyCode == 236))
								return;
							// joy2TouchSet must be true before sendControlState, which sends
							// nothing otherwise.
							if (!activeControl.joy2TouchSet) {
								activeControl.joy2TouchSet = true;
								activeControl.touchScreenXSize = service.screenWidth;
								activeControl.touchScreenYSize = service.screenHeight;
								activeControl.touchXPos = x;
								activeControl.touchYPos = y;
								sendControlState(activeControl, 1, x, y);
								this.activeControl = null;
							} else {
								// Status 3 goes out before joy2TouchSet is cleared for the same
								// reason; clearing first would drop the end packet.
								sendControlState(activeControl, 3,
										activeControl.touchXPos,
										activeControl.touchYPos);
								activeControl.joy2TouchSet = false;
								activeControl.touchScreenXSize = 0;
								activeControl.touchScreenYSize = 0;
								activeControl.touchXPos = -1;
								activeControl.touchYPos = -1;
								this.activeControl = null;
							}
						}
					} else if (activeControl.buttonType == 2) {
						if ((activeControl.pressedXMin)
								|| (activeControl.pressedXMax)
								|| (activeControl.pressedYMin)
								|| (activeControl.pressedYMax)) {
							// Type 2 controls cycle through three taps: start (status 1), switch
							// to touchStickMode 1 (status 4), then end (status 3). A mouse-mode control sends
							// start and switch together on the first tap.
							if (!activeControl.joy2TouchSet) {
								if (!activeControl.mouseMode) {
									activeControl.joy2TouchSet = true;
									activeControl.touchStickMode = 0;
									activeControl.touchScreenXSize = service.screenWidth;
									activeControl.touchScreenYSize = service.screenHeight;
									activeControl.touchXPos = x;
									activeControl.touchYPos = y;
									sendControlState(activeControl, 1, x, y);
								} else {
									activeControl.joy2TouchSet = true;
									activeControl.touchStickMode = 0;
									activeControl.touchScreenXSize = service.screenWidth;
									activeControl.touchScreenYSize = service.screenHeight;
									activeControl.touchXPos = x;
									activeControl.touchYPos = y;
									sendControlState(activeControl, 1, x, y);

									activeControl.joy2TouchSet = true;
									activeControl.touchStickMode = 1;
									activeControl.touchScreenXSize = service.screenWidth;
									activeControl.touchScreenYSize = service.screenHeight;
									activeControl.touchXPos = x;
									activeControl.touchYPos = y;
									sendControlState(activeControl, 4, x, y);

								}
								this.activeControl = null;
							} else {
								// Second tap: status 4 moves to touchStickMode 1; activeControl is
								// kept here, unlike after the start and end taps.
								if (activeControl.touchStickMode == 0) {

									sendControlState(activeControl, 4,
											activeControl.touchXPos,
											activeControl.touchYPos);
									activeControl.touchStickMode = 1;
								} else if (activeControl.touchStickMode == 1) {
									// Final tap: sends the end state, then restores the idle
									// values, -1 for the positions.
									sendControlState(activeControl, 3,
											activeControl.touchXPos,
											activeControl.touchYPos);
									activeControl.joy2TouchSet = false;
									activeControl.touchStickMode = 0;
									activeControl.touchScreenXSize = 0;
									activeControl.touchScreenYSize = 0;
									activeControl.touchXPos = -1;
									activeControl.touchYPos = -1;

									this.activeControl = null;
								}
							}

						}

					}
				}
			}
		} else if (type == 8) {
			// Bytes 1–4 are x and y deltas, byte 5 a 1-based button index and byte 6 its state;
			// index 1 sets bit 0 of buttonPacket.
			short x = ByteUtils.makeShort(data[1], data[2]);
			short y = ByteUtils.makeShort(data[3], data[4]);
			byte index = data[5];
			byte state = data[6];
			touchSender.offsetX = x;
			touchSender.offsetY = y;
			buttonPacket = ByteUtils.setBitSilent(buttonPacket, index - 1,
					state);
			// A delta is stored as its low byte plus 127: x=1 gives 128 (0x80), x=-1 gives
			// 255+127=382, which becomes 126 as a byte. A zero delta leaves the byte from the
			// previous packet in place.
			if (x != 0) {
				buttonPacket[2] = (byte) ((x & 0xFF) + 127);
			}
			if (y != 0) {
				buttonPacket[3] = (byte) ((y & 0xFF) + 127);
			}
			service.sendMouseData(buttonPacket);
		} else if (type == 9) {
			// Copies bytes 1–4 into positions 24–27 of the input method's report and sends it,
			// only while mouse forwarding is on.
			if ((service != null) && (service.mouseForwarding)) {
				service.ime.report[24] = data[1];
				service.ime.report[25] = data[2];
				service.ime.report[26] = data[3];
				service.ime.report[27] = data[4];
				service.sendKeyData(service.ime.report, 1);
			}
		} else if (type == 10) {
			if (service != null) {
				if (service.ime != null) {
					// Bytes 1–2 are the key code and byte 3 its state; the first argument is a
					// fixed source label.
					short key = ByteUtils.makeShort(data[1],
							data[2]);
					byte state = data[3];
					service.ime.handleKey("Keyboard\n(Native)", key, state);
				}
			}

		}

	}

	/**
	 * Returns -1 when four entries already exist or the control already holds a slot; otherwise
	 * the lowest slot no entry uses. With slots 0 and 2 taken, it returns 1.
	 */
	private int findFreeSlot(JoystickData control) {
		if ((entries.size() < 4) && (findSlot(control) == -1)) {
			boolean[] freeSlots = new boolean[4];
			for (int i = 0; i < freeSlots.length; i++) {
				freeSlots[i] = true;
			}
			for (int i = 0; i < entries.size(); i++) {
				freeSlots[((ControlEntry) entries.elementAt(i)).slot] = false;
			}
			for (int i = 0; i < freeSlots.length; i++) {
				if (freeSlots[i]) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Maps raw axis values to about ±128 against the control's range, in a new array so lastValues
	 * is not written. With minX -32768, a raw -16384 gives 128/-32768*-16384 = 64, negated to -64;
	 * with maxX 32767, a raw 32767 gives 128.
	 */
	public int[] scaleAxes(int[] axes, JoystickData control) {
		int[] newAxes = {
				axes[0],
				axes[1] };
		if (newAxes[0] < 0) {
			newAxes[0] = (int) (128.0f / control.minX * newAxes[0]) * -1;
		} else {
			newAxes[0] = (int) (128.0f / control.maxX * newAxes[0]);
		}
		if (newAxes[1] < 0) {
			newAxes[1] = (int) (128.0f / control.minY * newAxes[1]) * -1;
		} else {
			newAxes[1] = (int) (128.0f / control.maxY * newAxes[1]);
		}
		return newAxes;
	}

	/**
	 * Timing state for the type 6 press filter in handlePacket.
	 */
	long lastPressTime = System.currentTimeMillis();
	boolean longPressing = false;

	int tapIndex = 0;
	int cursorX = 0;
	long startTime = System.currentTimeMillis();

	/**
	 * Starts an external service by explicit package and class name through the owning service;
	 * stopJoystickService stops the same one.
	 */
	public void startJoystickService() {
		Intent i = new Intent();
		i.setClassName("com.jaltaro.joy2touch",
				"com.jaltaro.joy2touch.Joystick2TouchService");
		service.startService(i);
	}

	public void stopJoystickService() {
		Intent i = new Intent();
		i.setClassName("com.jaltaro.joy2touch",
				"com.jaltaro.joy2touch.Joystick2TouchService");
		service.stopService(i);
	}

	/**
	 * Sends only in disabled mode and only with a server; otherwise the packet is dropped with no
	 * error. Both send methods lock this manager, so their sends do not interleave.
	 */
	public synchronized void sendWhenDisabled(byte[] packet) {
		if (!enabled) {
			if (server != null)
				server.send(packet);
		}

	}

	/**
	 * Mirror of sendWhenDisabled: sends only in enabled mode.
	 */
	public synchronized void sendWhenEnabled(byte[] packet) {
		if (enabled) {
			if (server != null)
				server.send(packet);
		}

	}

	/**
	 * Sends nothing unless joy2TouchSet is true, and sendWhenEnabled further requires enabled
	 * mode. Status values used: 1 start, 2 drag, 3 end, 4 switch to touchStickMode 1.
	 */
	private void sendControlState(JoystickData control, int status, int x, int y) {
		if (control.joy2TouchSet) {
			// Layout: 0 type 7, 1 status, 2–3 key code, 4 buttonType, 5 touchStickMode, 6–7 x, 8–9
			// y (high byte first), 10 stickRadius, 11 sliderSpeed. For any other buttonType, bytes
			// 2–3 keep the previous packet's value.
			movePacket[0] = 7;
			movePacket[1] = (byte) status;
			if ((control.buttonType == 1) || (control.buttonType == 3)) {
				movePacket[2] = ByteUtils
						.highByte((short) control.keyCode);
				movePacket[3] = ByteUtils
						.lowByte((short) control.keyCode);
			} else if (control.buttonType == 2) {
				movePacket[2] = ByteUtils
						.highByte((short) control.keyCodeXMin);
				movePacket[3] = ByteUtils
						.lowByte((short) control.keyCodeXMin);
			}
			movePacket[4] = (byte) control.buttonType;
			movePacket[5] = (byte) control.touchStickMode;
			movePacket[6] = ByteUtils.highByte((short) x);
			movePacket[7] = ByteUtils.lowByte((short) x);
			movePacket[8] = ByteUtils.highByte((short) y);
			movePacket[9] = ByteUtils.lowByte((short) y);
			movePacket[10] = (byte) control.stickRadius;
			movePacket[11] = (byte) control.sliderSpeed;
			sendWhenEnabled(movePacket);
		}
	}

	/**
	 * Walks every binding of every channel in the service, each with its stored touch position;
	 * bindings without joy2TouchSet send nothing.
	 */
	private void sendStateToAll(int status) {
		for (int j = 0; j < service.channels.size(); j++) {
			JoystickThread ch = (JoystickThread) service.channels.elementAt(j);
			for (int i = 0; i < ch.bindings.size(); i++) {
				sendControlState((JoystickData) ch.bindings.get(i), status,
						((JoystickData) ch.bindings.get(i)).touchXPos,
						((JoystickData) ch.bindings.get(i)).touchYPos);
			}
		}
	}

	int retryCount = 0;

	public void connect() {
		if ((server == null) || (!server.isConnected())) {
			listener = new JoystickClientListener(this);
			server = new ServerControl(listener);
			// A new listener and server are made only when there is no live connection.
			server.start(1200);
		}
	}

	/**
	 * Starts one press-repeat thread per control: the running flag is set before start so a second
	 * call while it runs does nothing, and the stopped flag is cleared so the new loop does not
	 * exit at once. pointerindex is not used.
	 */
	private void startPressRepeat(final int pointerindex,
			final JoystickData control, final JoystickThread ch,
			final Vector bindings) {
		if (!control.pressRepeatRunning) {
			control.pressRepeatRunning = true;
			control.pressRepeatStopped = false;
			Thread thread = new Thread(new PressRepeatTask(this, control, ch,
					bindings));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Same guard as startPressRepeat; also zeroes the offsets the thread accumulates, so each move
	 * counts from 0.
	 */
	private void startStickMove(final int pointerindex,
			final JoystickData control, final JoystickThread ch,
			final Vector bindings) {
		if (!control.stickMoveRunning) {
			control.stickMoveRunning = true;
			control.stickMoveStopped = false;
			control.stickMoveX = 0.0f;
			control.stickMoveY = 0.0f;
			Thread thread = new Thread(new StickMoveTask(this, control, ch,
					bindings));
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Same guard again; this thread keeps the default priority, unlike the other two.
	 */
	private void startStickRepeat(final int pointerindex,
			final JoystickData control, final JoystickThread ch,
			final Vector bindings) {
		if (!control.stickRepeatRunning) {
			control.stickRepeatRunning = true;
			control.stickRepeatStopped = false;
			Thread thread = new Thread(new StickRepeatTask(this, control, ch,
					bindings));
			thread.start();
		}
	}

	/**
	 * Nulling server lets connect build a fresh server and listener next time.
	 */
	public void disconnect() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Order matters: status 3 for every binding and the type 4 key-up packet both need enabled
	 * still true to be sent, so enabled is cleared only after them. Each channel's configuration
	 * is then saved.
	 */
	public void deactivate() {
		sendStateToAll(3);

		keyPacket[0] = 4;
		keyPacket[1] = 0;
		this.sendWhenEnabled(keyPacket);
		enabled = false;

		for (int i = 0; i < service.channels.size(); i++) {
			JoystickThread ch = (JoystickThread) service.channels.elementAt(i);
			JoyConfigStore
					.saveJoystickConfig(service.getApplicationContext(), ch);
		}
	}

	public synchronized void processControls() {
		// Returns early without a server: the first test covers that only while the service is
		// unlocked, the second covers every case, including a server that has lost its connection.
		if ((service != null) && (!service.locked) && (server == null)) {
			return;
		}
		if ((server == null) || (!server.isConnected())) {
			return;
		}
		for (int e = 0; e < entries.size(); e++) {
			boolean press = true;
			if (((ControlEntry) entries.elementAt(e)).released) {
				press = false;
			}
			JoystickThread ch = ((ControlEntry) entries.elementAt(e)).group;
			JoystickData control = ((ControlEntry) entries.elementAt(e)).control;
			Vector bindings = ((ControlEntry) entries.elementAt(e)).groupList;
			int slot = ((ControlEntry) entries.elementAt(e)).slot;
			this.activeControl = control;
			this.activeGroup = bindings;
			int x = control.touchXPos;
			int y = control.touchYPos;

			if ((control.buttonType == 1) || (control.buttonType == 3)) {
				if (enabled) {
					// start drag
					if (control.joy2TouchSet) {
						sendControlState(control, 2, x, y);
					}
				} else {
					// In relative mode nothing is sent for button controls while disabled.
					if (!touchSender.isRelative()) {
						if (control.flagAr) {
							// rotate the point for orientation 1
							if (service.orientation == 1) {
								// Orientation 1 swaps axes: with screenHeight 1080, point (100,
								// 200) becomes (880, 100). Byte 14 flags such a control and is
								// reset after the send.
								int tempx = service.screenHeight - y;
								y = x;
								x = tempx;
							}
							this.touchPacket[14] = 1;
						}
						// 0 = touchevent
						// 1 = ID
						// 2 = action up/down
						// 3/4 = x
						// 5/6 = y
						// 7/8 = x-speed
						// 9/10 = y-speed
						// 11 = count-pointers
						// 12 = pointer
						touchPacket[0] = 6;
						touchPacket[1] = (byte) slot;
						touchPacket[2] = (byte) (press ? 1 : 0);
						touchPacket[3] = ByteUtils
								.highByte((short) x);
						touchPacket[4] = ByteUtils
								.lowByte((short) x);

						touchPacket[5] = ByteUtils
								.highByte((short) y);
						touchPacket[6] = ByteUtils
								.lowByte((short) y);

						// Both speed fields are a fixed 10000 for button controls.
						touchPacket[7] = ByteUtils
								.highByte((short) 10000);
						touchPacket[8] = ByteUtils
								.lowByte((short) 10000);

						touchPacket[9] = ByteUtils
								.highByte((short) 10000);
						touchPacket[10] = ByteUtils
								.lowByte((short) 10000);

						// Byte 11 is the number of held entries and byte 12 this entry's index in
						// the list, which can differ from its slot.
						touchPacket[11] = (byte) entries.size();
						touchPacket[12] = (byte) e;
						sendWhenDisabled(touchPacket);
						touchPacket[14] = 0;
					}
				}

			} else if (control.buttonType == 2) {
				// Axis speeds are scaled to about ±128 before being multiplied by stickRadius.
				float speedx = scaleAxes(control.lastValues, control)[0];
				float speedy = scaleAxes(control.lastValues, control)[1];

				if (enabled) {
					if (control.touchStickMode == 0) {
						// In touchStickMode 0, holding the stick past ±118 adjusts stickRadius by one per
						// call, clamped to the range 60..190.
						if (control.stickRadius < 190 && speedy < -118.0f) {
							control.stickRadius++;
						}
						if (control.stickRadius > 60 && speedy > 118.0f) {
							control.stickRadius--;
						}
					} else if (control.touchStickMode == 1) {
						// In touchStickMode 1, sliderSpeed changes by one per stick push, within 1..10.
						// stickDirection locks out repeats until the stick drops back inside ±100.
						if (control.sliderSpeed < 10 && speedy < -115.0f
								&& stickDirection == 0) {
							stickDirection = -1;
							control.sliderSpeed++;
						}
						if (control.sliderSpeed > 1 && speedy > 115.0f
								&& stickDirection == 0) {
							stickDirection = 1;
							control.sliderSpeed--;
						}
						if ((stickDirection == -1 && speedy > -100.0f)
								|| (stickDirection == 1 && speedy < 100.0f)) {
							stickDirection = 0;
						}
					}

					// drag
					float dragX = (float) (speedx / 128.0 * control.stickRadius);
					float dragY = (float) (speedy / 128.0 * control.stickRadius);
					if (control.joy2TouchSet) {
						if (control.touchStickMode == 0) {
							sendControlState(control, 2, (int) dragX, (int) dragY);
						} else {
							if (!control.mouseMode) {
								sendControlState(control, 2,
										(int) (dragX / 30.0f),
										(int) (dragY / 30.0f));
								// Keeps the input updating every 10 ms while in touchStickMode 1;
								// only one such thread runs per control.
								startStickRepeat(slot, control, ch, bindings);
							} else {
								sendControlState(control, 2,
										(int) (dragX / 10.0f),
										(int) (dragY / 10.0f));
							}
						}
					}

				} else {
					if (control.touchStickMode == 0) {
						// A pending tap (tapPending) starts timing and the press-repeat thread. After
						// 80 ms the tap ends and pressRepeatStopped stops that thread.
						if ((control.tapPending) && (control.lastTime == -1L)) {
							control.lastTime = System.currentTimeMillis();
							startPressRepeat(slot, control, ch, bindings);
							control.historyCount = 0;
						}

						if ((control.lastTime > -1L)
								&& (System.currentTimeMillis()
										- control.lastTime > 80L)) {
							control.tapPending = false;
							control.lastTime = -1L;
							control.pressRepeatStopped = true;
						}

						// Once the tap is over, speeds are scaled the same way as the drag.
						if (!control.tapPending) {
							speedx = (int) (speedx / 128.0 * control.stickRadius);
							speedy = (int) (speedy / 128.0 * control.stickRadius);
						} else {
							// record the movement while the tap is pending
							control.historyX[control.historyCount] = (int) (speedx / 128.0 * control.stickRadius);
							control.historyY[control.historyCount] = (int) (speedy / 128.0 * control.stickRadius);
							if (control.historyCount < 50)
								control.historyCount++;
							// Speeds stay 0 while pending so the touch holds still; the recorded
							// moves are replayed after the tap ends.
							speedx = 0.0f;
							speedy = 0.0f;
						}
					} else if ((control.touchStickMode == 1) && (!control.mouseMode)) {
						if (control.tapPending) {
							try {
								// Sleeps 40 ms inside this synchronized method, holding the lock,
								// before starting the stick-move thread.
								Thread.sleep(40L);
							} catch (InterruptedException ie) {
							}
							control.tapPending = false;
							startStickMove(slot, control, ch, bindings);
						}
					}

					this.touchPacket[0] = 6;
					this.touchPacket[1] = (byte) slot;
					this.touchPacket[2] = (byte) (press ? 1 : 0);
					if (control.touchStickMode == 0) {
						// Replays the recorded moves as historyCount evenly spaced speeds, from 0
						// toward the last recorded value, 3 ms apart. Setting historyCount to -1
						// afterward prevents a second replay.
						if ((control.historyCount > 1) && (!control.tapPending)) {
							// replay the recorded movement in even steps
							int lastX = control.historyX[(control.historyCount - 1)];
							int lastY = control.historyY[(control.historyCount - 1)];
							// Integer steps: historyCount 4 and a last value of 40 give step 10
							// and speeds 0, 10, 20, 30, with 3 ms between packets.
							int stepx = lastX / control.historyCount;
							int stepy = lastY / control.historyCount;
							for (int index = 0; index < control.historyCount; index++) {
								this.touchPacket[3] = ByteUtils
										.highByte((short) x);
								this.touchPacket[4] = ByteUtils
										.lowByte((short) x);

								this.touchPacket[5] = ByteUtils
										.highByte((short) y);
								this.touchPacket[6] = ByteUtils
										.lowByte((short) y);

								this.touchPacket[7] = ByteUtils
										.highByte((short) (index * stepx));
								this.touchPacket[8] = ByteUtils
										.lowByte((short) (index * stepx));
								this.touchPacket[9] = ByteUtils
										.highByte((short) (index * stepy));
								this.touchPacket[10] = ByteUtils
										.lowByte((short) (index * stepy));
								this.touchPacket[11] = (byte) entries
										.size();
								this.touchPacket[12] = (byte) e;
								sendWhenDisabled(touchPacket);
								try {
									Thread.sleep(3L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
							control.historyCount = -1;

						}

						this.touchPacket[3] = ByteUtils
								.highByte((short) x);
						this.touchPacket[4] = ByteUtils
								.lowByte((short) x);

						this.touchPacket[5] = ByteUtils
								.highByte((short) y);
						this.touchPacket[6] = ByteUtils
								.lowByte((short) y);

						this.touchPacket[7] = ByteUtils
								.highByte((short) speedx);
						this.touchPacket[8] = ByteUtils
								.lowByte((short) speedx);

						this.touchPacket[9] = ByteUtils
								.highByte((short) speedy);
						this.touchPacket[10] = ByteUtils
								.lowByte((short) speedy);
						this.touchPacket[11] = (byte) entries.size();
						this.touchPacket[12] = (byte) e;
						sendWhenDisabled(touchPacket);
					} else if (!control.mouseMode) {

						this.touchPacket[3] = ByteUtils
								.highByte((short) x);
						this.touchPacket[4] = ByteUtils
								.lowByte((short) x);

						this.touchPacket[5] = ByteUtils
								.highByte((short) y);
						this.touchPacket[6] = ByteUtils
								.lowByte((short) y);

						// Speeds here are the offsets StickMoveTask accumulates, not the current
						// stick reading.
						this.touchPacket[7] = ByteUtils
								.highByte((short) control.stickMoveX);
						this.touchPacket[8] = ByteUtils
								.lowByte((short) control.stickMoveX);

						this.touchPacket[9] = ByteUtils
								.highByte((short) control.stickMoveY);
						this.touchPacket[10] = ByteUtils
								.lowByte((short) control.stickMoveY);
						this.touchPacket[11] = (byte) entries.size();
						this.touchPacket[12] = (byte) e;
						sendWhenDisabled(touchPacket);
					} else {
						// Reached only for a mouse-mode control outside touchStickMode 0;
						// TouchSender sends action 1 whatever press is, and sends nothing while
						// stopped or relative.
						touchSender.sendTouch(slot, press ? 1 : 0, x, y,
								(ControlEntry) entries.elementAt(e),
								entries.size(), e, control.sliderSpeed);
					}
				}

			}
		}

		// Released entries are removed only after every entry has sent its packet, so a released
		// control's last packet carries action 0.
		for (int e = 0; e < entries.size(); e++) {
			if (((ControlEntry) entries.elementAt(e)).released)
				removeControl(((ControlEntry) entries.elementAt(e)).control);
		}

	}

	/**
	 * Only flags matching entries; processControls removes them once it runs past its connection
	 * checks. Returns false in every case.
	 */
	public synchronized boolean markReleased(JoystickData control) {
		if (findSlot(control) != -1) {
			for (int i = 0; i < entries.size(); i++) {
				if (((ControlEntry) entries.elementAt(i)).control.equals(control)) {
					((ControlEntry) entries.elementAt(i)).released = true;
				}
			}
		}
		return false;
	}

	/**
	 * Not synchronized, unlike addControl; processControls calls it while holding the lock.
	 * Returns false in every case.
	 */
	public boolean removeControl(JoystickData control) {
		if (findSlot(control) != -1) {
			for (int i = 0; i < entries.size(); i++) {
				if (((ControlEntry) entries.elementAt(i)).control.equals(control)) {
					// A drag still held while enabled is ended. stickMoveStopped also stops the stick-move
					// thread.
					if ((enabled) && (control.joy2TouchSet)) {
						control.stickMoveStopped = true;
						sendControlState(control, 2, -1, -1);
					}
					// resetTouch runs only for a removed control that is not in mouse mode.
					if ((entries.remove(i) != null) && (!control.mouseMode))
						control.resetTouch();
				}
			}
		}
		return false;
	}

	/**
	 * Accepts a control only when no held entry conflicts with it, enabled mode is on or the
	 * control has joy2TouchSet, and a slot is free; returns true only when the entry is added.
	 */
	public synchronized boolean addControl(JoystickData control,
			JoystickThread ch, Vector bindings) {
		if ((!conflictsWith(control)) && ((enabled) || (control.joy2TouchSet))) {
			int slot = findFreeSlot(control);
			if (slot != -1) {
				ControlEntry entry = new ControlEntry(this);
				entry.slot = slot;
				entry.control = control;
				entry.group = ch;
				entry.groupList = bindings;
				entries.add(entry);
				return true;
			}

		}
		return false;
	}

	/**
	 * Matches by equals and returns the first match's slot, or -1 when the control is not held.
	 */
	public int findSlot(JoystickData control) {
		int result = -1;
		for (int i = 0; i < entries.size(); i++) {
			if (((ControlEntry) entries.elementAt(i)).control.equals(control)) {
				return ((ControlEntry) entries.elementAt(i)).slot;
			}
		}
		return result;
	}

}
