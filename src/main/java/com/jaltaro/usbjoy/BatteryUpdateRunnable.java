/*
 * Holds one battery level together with the message whose object is the joystick thread it belongs
 * to. When run, it passes both to the center's device list. Any exception is logged and then
 * dropped.
 */
package com.jaltaro.usbjoy;

import android.os.Message;
import android.util.Log;

class BatteryUpdateRunnable implements Runnable {

	final CenterMessageHandler handler;
	private final Message message;
	private final int battery;
	
	BatteryUpdateRunnable(CenterMessageHandler handler, Message message, int battery) {
		this.handler = handler;
		this.message = message;
		this.battery = battery;
	}
	
	@Override
	public void run() {
		try {
			handler.center.devicesList.updateBattery((JoystickThread) message.obj, battery);
		} catch (Exception ex) {
			Log.i("USBJoystickCenter","Update Battery!");
			ex.printStackTrace();
		}
	}
}
