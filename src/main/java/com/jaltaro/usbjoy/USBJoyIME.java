/*
 * Input method service that turns device input into two outputs. Keyboard key events become a
 * 32-byte report that is passed to the bound USBJoyService. Vectors of JoystickData from a
 * JoystickThread become key events on the current input connection, or controls for the service's
 * joystickManager. Both paths share the toggle state and the reusable report and command buffers.
 * handleKey and processKeys are synchronized so these buffers are not changed by two callers at
 * once. The service is started and bound in onCreate and released in onDestroy; every send checks
 * that service is set.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Vector;

public class USBJoyIME extends InputMethodService {
	/**
	 * Flipped by pressing key code 0xe7. While on, stick input starts pointer-poll threads instead
	 * of joystickManager controls, and other keys send command bytes.
	 */
	boolean toggleMode = false;
	/**
	 * The single non-control key held in toggle mode, or -1 when no key holds that slot.
	 */
	int toggledKey = -1;
	boolean mouseMode = false;
	public USBJoyIME self = this;
	public ServiceConnection connection = new ImeServiceConnection(this);
	private boolean bound = false;	
	View inputView;
	/**
	 * Key code of the last accepted key down; it drops auto-repeat downs until a key up clears it.
	 */
	int lastKey = -1;
	/**
	 * Bit n is set while key code n is held. Bytes 22 to 31 are axis bytes, where 127 is centered,
	 * 0x00 is one end and 0xff is the other.
	 */
	byte[] report = new byte[32];
	InputMethodService ime;
	/**
	 * False until the first handleKey call, which centers the axes once.
	 */
	boolean reportReady = false;
	int lastKeyCode = -1;
	int lastKeyAction = -1;
	/**
	 * Fixed when the service is constructed; every synthetic KeyEvent below uses it as both its
	 * down time and its event time.
	 */
	long eventTime = SystemClock.uptimeMillis();
	/**
	 * Reused command buffer. Each send overwrites only its first bytes, so the rest keep older
	 * values. For example, after the 05 01 01 01 toggle-on command, a later 05 02 still carries 01
	 * 01 in bytes 2 and 3.
	 */
	byte[] command = new byte[16];
	
	public USBJoyService service;
	
	@Override
	public void onCreate() {
		super.onCreate();
		/** Starts and binds the joystick service **/
		connectService();
	}
	
	@Override
	public View onCreateCandidatesView() {
		super.onCreateCandidatesView();
		// Returning null means no candidates view is shown.
		return null;
	}
	
	@Override
	public View onCreateInputView() {
		super.onCreateInputView();
		ime = this;
		// No input view is returned. This is where ime is assigned.
		return null;
	}
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// The view is re-applied only if one has been set, and any exception from setInputView is
		// ignored.
		if(inputView != null){
			try{
				setInputView(inputView);
			}catch(Exception e){}
		}
	}
	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting) {
		super.onStartInput(attribute, restarting);
		/** When the relevant input connection is active **/
	}
	@Override
	public void onFinishInput() {
		super.onFinishInput();
		/** When the relevant input connection is hidden **/
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		/** Stops and unbinds the joystick service **/
		disconnectService();
	}
	
	// key sending
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent e) {
		// Clearing lastKey lets the next press of the same key pass onKeyDown's repeat filter.
		lastKey = -1;
		boolean consumed = false;
		InputDevice d = e.getDevice();
		// Only devices whose sources equal exactly SOURCE_KEYBOARD, or whose name contains "zeus",
		// are handled. Back is left to the system unless Alt is held. Returning false lets other
		// handlers see the key.
		if(d != null && (d.getSources() == InputDevice.SOURCE_KEYBOARD || d.getName().contains("zeus")) && (e.isAltPressed() || keyCode != KeyEvent.KEYCODE_BACK)){
			handleKey(d.getName(), keyCode, 0);
			consumed = true;
		}
	    return consumed;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Repeats of a held key arrive with the same keyCode and are ignored until a key up or a
		// different key.
		if(lastKey != keyCode){
			lastKey = keyCode;
			InputDevice d = event.getDevice();
			if(d != null && (d.getSources() == InputDevice.SOURCE_KEYBOARD || d.getName().contains("zeus")) && (event.isAltPressed() || keyCode != KeyEvent.KEYCODE_BACK)){
				handleKey(d.getName(), keyCode, 1);
				consumed = true;
			}
		}
		return consumed;
	}

	// action: 1 = pressed, 0 = released
	public synchronized void handleKey(String name, int keyCode, int action){
		// A call is dropped when no service is bound, or when it repeats the previous code and
		// action. For example, two releases of the same key in a row send only once.
		if(service != null && (keyCode != lastKeyCode || action != lastKeyAction)){
			this.lastKeyCode = keyCode;
			this.lastKeyAction = action;
			if(!reportReady){
				reportReady = true;
				resetAxes();
			}
			
			// lastKeyCode and lastKeyAction are already updated at this point, so the early return
			// for gpio-keys devices still counts as the previous event.
			if(!service.keepDeviceName){
				// hide some android input devices
				if(name.contains("gpio-keys")){
					return; 
				}
				boolean commodorekeyboard = false;
				String usbname = "Keyboard";
				if(name.contains("Keyrah Commodore Keyboard")){
					commodorekeyboard = true;
					usbname = "Keyrah Commodore Keyboard";
				}else if(name.contains("zeus")){
					usbname = "Xperia Play";
				}
				service.registerKeyboard(commodorekeyboard, usbname);
			}
			
			if(keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT){
				keyCode = KeyEvent.KEYCODE_SHIFT_LEFT; // right shift is reported as left shift
			}
			
			// A press sets the key's bit and drives one axis to an end. A and D drive byte 28, W
			// and S byte 29, F and H byte 22, T and G byte 23, and the d-pad bytes 30 and 31.
			// Pressing D, for example, sets report[28] to 0xff.
			if(action == 1){
				report = ByteUtils.setBitSilent(report, keyCode, 1);
				if(keyCode == KeyEvent.KEYCODE_A){
					report[28] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_D){
					report[28] = (byte)0xff;
				}else if(keyCode == KeyEvent.KEYCODE_W){
					report[29] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_S){
					report[29] = (byte)0xff;
				}
				if(keyCode == KeyEvent.KEYCODE_F){
					report[22] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_H){
					report[22] = (byte)0xff;
				}else if(keyCode == KeyEvent.KEYCODE_T){
					report[23] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_G){
					report[23] = (byte)0xff;
				}
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					report[30] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					report[30] = (byte)0xff;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
					report[31] = 0x00;
				}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
					report[31] = (byte)0xff;
				}
				
			}else{
				// A release re-centers an axis only if it still holds the end that this key set.
				// Hold A (28 = 0x00), press D (28 = 0xff), then release A: byte 28 stays 0xff,
				// because it is no longer 0x00.
				report = ByteUtils.setBitSilent(report, keyCode, 0);
				if((report[22] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_F){
					report[22] = 127;
				}else if((report[22] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_H){
					report[22] = 127;
				}else if((report[23] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_T){
					report[23] = 127;
				}else if((report[23] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_G){
					report[23] = 127;
				}
				if((report[28] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_A){
					report[28] = 127;
				}else if((report[28] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_D){
					report[28] = 127;
				}else if((report[29] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_W){
					report[29] = 127;
				}else if((report[29] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_S){
					report[29] = 127;
				}
				if((report[30] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
					report[30] = 127;
				}else if((report[30] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					report[30] = 127;
				}else if((report[31] & 0xFF) == 0x00 && keyCode == KeyEvent.KEYCODE_DPAD_UP){
					report[31] = 127;
				}else if((report[31] & 0xFF) == 0xFF && keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
					report[31] = 127;
				}
			}
			// The whole report goes out on every accepted change, together with the action.
			service.sendKeyData(report, action);
		}
	}
	
	/**
	 * Centers all ten axis bytes. handleKey never moves bytes 24 to 27, so they keep this value.
	 */
	public void resetAxes(){
		report[22] = (byte)127;
		report[23] = (byte)127;
		report[28] = (byte)127;
		report[29] = (byte)127;
		report[30] = (byte)127;
		report[31] = (byte)127;
		report[24] = (byte)127;
		report[25] = (byte)127;
		report[26] = (byte)127;
		report[27] = (byte)127;
	}
	
	// key pressed
	public synchronized void processKeys(final JoystickThread device, Vector array, boolean modified){
		// Any exception aborts the loop, and the remaining entries and processControls are skipped
		// for this report.
		try{
			boolean analogKeyMode = false;
			if(service != null){
				analogKeyMode = service.analogKeyMode;
			}
			for(int i=0; i < array.size(); i++){
				JoystickData key = ((JoystickData)array.elementAt(i));
				boolean pressed = key.pressed;
				int keycode = key.keyCode;
				int metaKeyCode = key.metaKeyCode;
				// Type 2 entries carry four directions, each with its own key code and press flag.
				if(key.buttonType == 2){
					if(service != null && !service.paused && service.joystickManager.connected){
						// While any direction is pressed, the entry becomes a pointer poll in
						// toggle mode and a control otherwise. Once every direction is released,
						// it ends the poll or is marked released.
						if(key.pressedXMin || key.pressedXMax || key.pressedYMin || key.pressedYMax){
							if(toggleMode){
								startPointerPoll(key, device, array);
							}else{
								service.joystickManager.addControl(key, device, array);
							}
						}else{ 
							if(toggleMode){
								key.pollDone = true;
							}else{
								service.joystickManager.markReleased(key);
							}
						}
					}
					// Direction key events are sent only outside toggle mode, and while the
					// manager is connected only for entries not in semiKeyMode.
					if(service != null && !toggleMode &&
							((!service.joystickManager.connected) || (service.joystickManager.connected && !key.semiKeyMode))){ // not in semikey mode
						if(key.pressedXMin){ // semi-key top
							// The ACTION_DOWN is sent only when registerKey returns true, and the
							// ACTION_UP below only when unregisterKey returns true.
							if(KeyCodes.registerKey(key.keyCodeXMin, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, key.keyCodeXMin, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
							if(analogKeyMode){ // key status
								// The min side negates the reading before halving, and integer
								// division truncates toward zero. A lastValues[0] of -101 gives
								// 101 / 2 = 50, sent as keyCodeXMin * 100 + 50.
								int value = key.lastValues[0] * -1 / 2;
								sendCombined(key.keyCodeXMin, value);
							}
						}else{
							if(KeyCodes.unregisterKey(key.keyCodeXMin, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, key.keyCodeXMin, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
						}
						if(key.pressedXMax){ // semi-key bottom
							if(KeyCodes.registerKey(key.keyCodeXMax, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, key.keyCodeXMax, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
							if(analogKeyMode){ // key status
								// The max side halves the raw reading, so a lastValues[0] of 80
								// sends keyCodeXMax * 100 + 40.
								int value = key.lastValues[0] / 2;
								sendCombined(key.keyCodeXMax, value);
							}
						}else{
							if(KeyCodes.unregisterKey(key.keyCodeXMax, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, key.keyCodeXMax, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
						}
						if(key.pressedYMin){ // semi-key left
							if(KeyCodes.registerKey(key.keyCodeYMin, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, key.keyCodeYMin, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
							if(analogKeyMode){ // key status
								int value = key.lastValues[1] * -1 / 2;
								sendCombined(key.keyCodeYMin, value);
							}
						}else{
							if(KeyCodes.unregisterKey(key.keyCodeYMin, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, key.keyCodeYMin, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
						}
						if(key.pressedYMax){ // semi-key right
							if(KeyCodes.registerKey(key.keyCodeYMax, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, key.keyCodeYMax, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
							if(analogKeyMode){ // key status
								int value = key.lastValues[1] / 2;
								sendCombined(key.keyCodeYMax, value);
							}
						}else{
							if(KeyCodes.unregisterKey(key.keyCodeYMax, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, key.keyCodeYMax, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
						}
					}
				}else if(keycode != -1){ // single key
					// Key codes 0xe6 to 0xec act as control keys here, and only while the joystick
					// manager is connected.
					if(service != null && service.joystickManager != null && service.joystickManager.connected){
						if(pressed){ 
							// Toggle mode flips only while not paused and the manager is not
							// enabled. Turning it on sends 05 01 01 01; turning it off sends
							// nothing.
							if(!service.paused && !service.joystickManager.enabled && keycode == 0xe7 && KeyCodes.registerKey(keycode, key)){ // toggle mode on/off
								toggleMode = !toggleMode;
								if(toggleMode){
									command[0] = (byte)0x05;
									command[1] = (byte)0x01;
									command[2] = (byte)0x01;
									command[3] = (byte)0x01;
									service.joystickManager.sendWhenDisabled(command);
								}
							}
							if(!service.paused && !service.joystickManager.enabled && keycode == 0xec && KeyCodes.registerKey(keycode, key)){
								service.joystickManager.touchSender.toggleRelative();
							}
							// In toggle mode, the first held key outside 0xe6 to 0xec takes the
							// toggledKey slot and sends 05 02. Other keys are ignored until that
							// key is released.
							if(toggleMode && (keycode < 0xe6 || keycode > 0xec) && (toggledKey == -1) && KeyCodes.registerKey(keycode, key)){ // other key in toggle mode
								toggledKey = keycode;
								command[0] = (byte)0x05;
								command[1] = (byte)0x02;
								service.joystickManager.sendWhenDisabled(command);
							}
							// Keys 0xe6 and 0xe8 deactivate an enabled manager; otherwise they
							// send key press 0 or 1.
							if(service != null && !service.paused && keycode == 0xe6 && KeyCodes.registerKey(keycode, key)){
								if(service.joystickManager.enabled){
									service.joystickManager.deactivate();
								}else{
									service.joystickManager.sendKeyPress(0);
								}
							}
							if(service != null && !service.paused && keycode == 0xe8 && KeyCodes.registerKey(keycode, key)){
								if(service.joystickManager.enabled){
									service.joystickManager.deactivate();
								}else{
									service.joystickManager.sendKeyPress(1);
								}
							}
							// Touch mode toggles, and the IR camera follows whether the overlay
							// ends up shown.
							if(service != null && !service.paused && !service.joystickManager.enabled && keycode == 0xe9 && service.receiverManager != null){
								if(KeyCodes.registerKey(keycode, key)){
									service.receiverManager.toggleTouchMode();
									if(service.receiverManager.isOverlayShown()){
										device.enableIrCamera();
									}else{
										device.disableIrCamera();
									}
								}
							}
							// Valid only while touch mode or calibration is shown. The press
							// records the cursor position and offsets, presses the cursor and
							// starts the state-sync thread.
							if(service != null && !service.paused && !service.joystickManager.enabled && keycode == 0xea &&
									service.receiverManager != null && (service.receiverManager.touchModeShown || service.receiverManager.calibrationShown)){
								if(KeyCodes.registerKey(keycode, key)){
									key.semiKeyMode = true;
									key.startX = service.receiverManager.cursorX;
									key.startY = service.receiverManager.cursorY;
									key.offsetX = service.receiverManager.xOffset;
									key.offsetY = service.receiverManager.yOffset;
									service.receiverManager.pressCursor();
									startStateSync(key, device, array);
								}
							}
							if(service != null && !service.paused && !service.joystickManager.enabled && keycode == 0xeb &&
									service.receiverManager != null){
								if(KeyCodes.registerKey(keycode, key)){
									service.receiverManager.toggleCalibration();
									if(service.receiverManager.isOverlayShown()){
										device.enableIrCamera();
									}else{
										device.disableIrCamera();
									}
								}
							}
							// Outside toggle mode, every pressed key also becomes a manager
							// control, after any control-key handling above.
							if(!toggleMode){
								service.joystickManager.addControl(key, device, array);
							}
						}else{ // released
							// Releasing a control key unregisters it, to pair with the registerKey
							// made when it was pressed.
							if(keycode == 0xe7){
								KeyCodes.unregisterKey(keycode, key);
							}
							if(keycode == 0xec){
								KeyCodes.unregisterKey(keycode, key);
							}
							// Only the key holding the slot frees it and sends 05 03.
							if(toggleMode && (keycode == toggledKey) && KeyCodes.unregisterKey(toggledKey, key)){ // other key in toggle mode
								toggledKey = -1;
								command[0] = (byte)0x05;
								command[1] = (byte)0x03;
								service.joystickManager.sendWhenDisabled(command);
							}
							if(keycode == 0xe6 || keycode == 0xe8){
								KeyCodes.unregisterKey(keycode, key);
							}
							if(keycode == 0xe9 || keycode == 0xeb){
								KeyCodes.unregisterKey(keycode, key);
							}
							// Ends the cursor press. Offsets become -1 and syncDone is set, the
							// reverse of what startStateSync clears.
							if(keycode == 0xea && KeyCodes.unregisterKey(keycode, key)){
								key.semiKeyMode = false;
								key.startX = service.receiverManager.cursorX;
								key.startY = service.receiverManager.cursorY;
								key.offsetX = -1;
								key.offsetY = -1;
								key.syncDone = true;
								service.receiverManager.releaseCursor();
							}
							if(!toggleMode){
								service.joystickManager.markReleased(key);
							}
						}
					}
					
					if(service != null && !toggleMode &&
							((!service.joystickManager.connected) || (service.joystickManager.connected && !key.semiKeyMode))){ // not in semikey mode, not in toggle mode

						// Without a connected manager, the touch keys 0xe9 to 0xeb only show a
						// toast, once per registered press.
						if(service != null && !service.joystickManager.connected){
							if(pressed){
								if((keycode == 0xe9 || keycode == 0xea || keycode == 0xeb) && KeyCodes.registerKey(keycode, key)){ 
									service.showOverlayToast("Joystick2Touch \'On\' is required!", 2);
								}
							}else{
								if(keycode == 0xe9 || keycode == 0xea || keycode == 0xeb){
									KeyCodes.unregisterKey(keycode, key);
								}
							}
						}
						
						if(pressed){
							if(KeyCodes.registerKey(keycode, key)){
								
								InputConnection input = getCurrentInputConnection();
								// Devices with fixedThirtyTwo send a key event only for keys with no
								// meta key; with one (shift), some codes commit the shifted symbol as
								// text and unlisted codes send nothing.
								if(!device.fixedThirtyTwo){
									input.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keycode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
								}else{ // fix deviceA compat
									if(metaKeyCode == 0){ // no meta key, send key event
										input.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keycode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
									}else{ // shifted, send text
										if(keycode == KeyEvent.KEYCODE_1){
											input.commitText("!", 0);
										}else if(keycode == KeyEvent.KEYCODE_2){
											input.commitText("\"", 0);
										}else if(keycode == KeyEvent.KEYCODE_3){
											input.commitText("#", 0);
										}else if(keycode == KeyEvent.KEYCODE_4){
											input.commitText("$", 0);
										}else if(keycode == KeyEvent.KEYCODE_5){
											input.commitText("%", 0);
										}else if(keycode == KeyEvent.KEYCODE_6){
											input.commitText("&", 0);
										}else if(keycode == KeyEvent.KEYCODE_7){
											input.commitText("'", 0);
										}else if(keycode == KeyEvent.KEYCODE_8){
											input.commitText("(", 0);
										}else if(keycode == KeyEvent.KEYCODE_9){
											input.commitText(")", 0);
										}else if(keycode == KeyEvent.KEYCODE_COMMA){
											input.commitText("<", 0);
										}else if(keycode == KeyEvent.KEYCODE_PERIOD){
											input.commitText(">", 0);
										}else if(keycode == KeyEvent.KEYCODE_SLASH){
											input.commitText("?", 0);
										}else if(keycode == KeyEvent.KEYCODE_LEFT_BRACKET){
											input.commitText("[", 0);
										}else if(keycode == KeyEvent.KEYCODE_RIGHT_BRACKET){
											input.commitText("]", 0);
										}else if(keycode == KeyEvent.KEYCODE_COMMA){
											input.commitText("<", 0);
										}else if(keycode == KeyEvent.KEYCODE_CLEAR){
											input.commitText("", 0);
										}else if(keycode == KeyEvent.KEYCODE_INSERT){
											input.commitText("", 0);
										}
									}
								}
							}
						}else{
							// A release always sends a key event, even when the shifted press
							// committed text instead of a down event.
							if(KeyCodes.unregisterKey(keycode, key)){
								getCurrentInputConnection().sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keycode, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM));
							}
						}
					}
				}
			}
			
			// Controls collected from the whole vector are processed once, after the loop.
			if(service != null && service.joystickManager.connected){
				service.joystickManager.processControls();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void startPointerPoll(JoystickData key, JoystickThread device, Vector array){
		// A poll starts only while the manager is not enabled. pollActive is set before the thread
		// starts, so later reports for the same entry do not start a second one.
		if(!service.joystickManager.enabled){
			if(!key.pollActive){
				key.pollActive = true;
				key.pollDone = false;
				Thread t = new Thread(new PointerPollTask(this, key, device, array));
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}	
		}
	}
	
	private void startStateSync(JoystickData key, JoystickThread device, Vector array){
		// Same pattern as startPointerPoll: syncActive keeps one StateSyncTask per entry, and
		// syncDone is cleared for the new run.
		if(!service.joystickManager.enabled){
			if(!key.syncActive){
				key.syncActive = true;
				key.syncDone = false;
				Thread t = new Thread(new StateSyncTask(this, key, device, array));
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}
		}
	}
	
	private void connectService(){
		// bound guards against starting twice. The service is started with the connect action,
		// then bound unless a service reference is already held.
		if(bound == false){
			bound = true;
			Intent intent = new Intent(this, USBJoyService.class);
			intent.setAction("com.androidservice.connect");
			startService(intent);
			if(this.service == null){
				bindService(new Intent(this, USBJoyService.class), 
						connection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	
	public void disconnectService(){
		// Unbinds first, then stops the service with the disconnect action. bound is cleared so
		// connectService can run again.
		if(bound == true){
			bound = false;
			if(connection != null){
				unbindService(connection);
			}
			Intent intent = new Intent(this, USBJoyService.class);
			intent.setAction("com.androidservice.disconnect");
			stopService(intent);
		}
	}

	// sends the key code and a value encoded as code * 100 + value
	private void sendCombined(int code, int count){
		// Code 19 with count 50, for example, sends key code 1950. It is always sent as
		// ACTION_DOWN.
		KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, code * 100 + count, 0, 0, 0, 0, KeyEvent.FLAG_FROM_SYSTEM);
		getCurrentInputConnection().sendKeyEvent(event);
	}
}
