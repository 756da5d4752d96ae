/*
 * Carries messages from the joystick service onto the center's screen, reading flags from the
 * message's data bundle. Each flag is tested on its own, so one message can trigger several
 * actions. The "state" value then picks one branch: 1 ends a search, 2 shows the raw report bytes,
 * and 4 tries to learn a binding for the current driver's focused key. A thread whose own state is
 * 5 instead gets its matching bindings listed. An exception from any step is printed and dropped,
 * which skips the checks after it for that message.
 */
package com.jaltaro.usbjoy;

import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Vector;

class CenterMessageHandler extends Handler {

	final USBJoystickCenter center;
	
	CenterMessageHandler(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void handleMessage(Message message) {

		try {
			// Levels of zero or below are ignored. The update is posted rather than run inline, so
			// it runs on this looper after this message is finished.
			if (message.obj != null && message.getData().getInt("battery_level") > 0) {
				int batteryLevel = message.getData().getInt("battery_level");
				// posted to the message queue
				new Handler().post(new BatteryUpdateRunnable(this, message, batteryLevel));
			}
			
			if (message.getData().getBoolean("touch_server_is_connected")) {
				center.showServiceStarting();
				// Both touch-server flags refresh the touch switch after showing the status text,
				// so the switch matches the new connection state.
				center.updateTouchSwitch();
			}
			
			if (message.getData().getBoolean("touch_server_is_disconnected")) {
				center.showServiceTerminated();
				center.updateTouchSwitch();
			}
			
			if (message.getData().getBoolean("permission_check")) {
				center.showPermissionStatus(message.getData().getString("text"));
			}
			
			if (message.getData().getBoolean("say_text")) {
				center.showInfo(message.getData().getString("text"));
			}
			
			if (message.getData().getBoolean("say_mid_text")) {
				center.devicesList.addText(message.getData().getString("text"));
			}
			
			// The mouse and keyboard register flags both lead to the same new device search.
			if (message.getData().getBoolean("mouse_do_register")) {
				center.startSearch();
			}
			
			if (message.getData().getBoolean("keyboard_do_register")) {
				center.startSearch();
			}
			
			if (message.getData().getBoolean("bluetooth_is_searching")) {
				center.showBtScanStatus("...");
				center.devicesList.addText("Scanning for BT...");
			}
			
			if (message.getData().getBoolean("x360wireless_is_searching")) {
				center.showStickPrompt("");
				center.devicesList.addText("Scanning for X360 Wireless...");
			}
			
			if (message.getData().getBoolean("bluetooth_ps3_is_searching")) {
				center.showPs3ScanStatus("...");
				center.devicesList.addText("Scanning for PS3...");
			}
			

			// States 1 and 2 are decided by the message alone; the later branches also check the
			// thread carried in message.obj.
			if (message.getData().getInt("state") == 1) {
				center.onSearchFinished();
			
			} else if (message.getData().getInt("state") == 2) {
				// Sends the same report bytes to the control strip and, converted to bits, to the
				// analysis view.
				center.controlGallery.applyData((JoystickThread) message.obj, message.getData().getByteArray("usbBytes"));
				// The bits view gets the same byte array together with its length, then is redrawn
				// to show it.
				center.analyseView.setBits(ByteUtils.bytesToBits(message.getData().getByteArray("usbBytes").length, message.getData().getByteArray("usbBytes")));
				center.analyseView.invalidate();
			
			} else if (message.obj != null && ((JoystickThread) message.obj).state == 4 && message.getData().getInt("state") == 4 && message.obj.equals(center.currentDriver)) {
				// A focusIndex of -1 means no key is selected, so the report is ignored. Otherwise
				// the index picks the entry in the parallel hidCodes and hidFlags tables.
				if (((JoystickThread) message.obj).focusIndex != -1) {
					message.getData().getInt("keyState");
					int keyCode = KeyCodes.hidCodes[((JoystickThread) message.obj).focusIndex];
					int keyFlag = KeyCodes.hidFlags[((JoystickThread) message.obj).focusIndex];
					JoystickData joyData = ((JoystickThread) message.obj).findBinding(message.getData().getByteArray("usbBytes"));
					
					// If the report's existing binding is a Shift key and the focused key is not
					// Shift, the report is dropped rather than bound. Example: with keyrahKeyboard
					// set, focusing "A" and sending a report already bound to left Shift does
					// nothing. The Bluetooth case below does the same for Ctrl, Alt and Shift.
					if (message.getData().getInt("keyrahKeyboard", 0) == 1 && joyData != null &&
							keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT && (joyData.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || joyData.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
						// ignore Keyrah Fn-Shift...
						
					} else if (message.getData().getInt("keyboardKeyboard", 0) == 1 && joyData != null &&
							keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT && (joyData.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || joyData.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
						// ignore Keyboard Fn-Shift...
						
					} else if (message.getData().getInt("bluetoothKeyboard", 0) == 1 && joyData != null &&
							(keyCode != KeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_CTRL_RIGHT && keyCode != KeyEvent.KEYCODE_ALT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_RIGHT && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_RIGHT) && 
							(joyData.keyCode == KeyEvent.KEYCODE_CTRL_LEFT || joyData.keyCode == KeyEvent.KEYCODE_CTRL_RIGHT || joyData.keyCode == KeyEvent.KEYCODE_ALT_LEFT || joyData.keyCode == KeyEvent.KEYCODE_ALT_RIGHT || joyData.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || joyData.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
						// ignore Bluetooth L/R CL/Alt-Shift...
						
					} else if (((JoystickThread) message.obj).handleReport(KeyCodes.hidCodes[((JoystickThread) message.obj).focusIndex], KeyCodes.hidFlags[((JoystickThread) message.obj).focusIndex], message.getData().getByteArray("usbBytes"))) {
						
						// A true result from handleReport means a binding was taken. The list is
						// refreshed, the configuration saved, and the thread stopped and moved to
						// mode five.
						center.updateDriverList();
	
						if (message.obj != null) {
							JoyConfigStore.saveJoystickConfig(USBJoystickCenter.appContext, (JoystickThread) message.obj);
							((JoystickThread) message.obj).stopThread();
							((JoystickThread) message.obj).enterModeFive();
						}
					}
				}
			} else if (message.obj != null && ((JoystickThread) message.obj).state == 5 && message.obj != null && message.getData().getByteArray("usbBytes") != null) {
				// Here the thread's own state, not the message's state value, selects the branch.
				// The bindings that match the report are shown in the keys list.
				Vector matchList = ((JoystickThread) message.obj).collectMatches(message.getData().getByteArray("usbBytes"));
				
				center.updateKeysList(matchList);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
