/*
 * Listens for input-method change broadcasts and refreshes the center's IME switch; other actions
 * are ignored.
 */
package com.jaltaro.usbjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class InputMethodReceiver extends BroadcastReceiver {

	final USBJoystickCenter center;
	
	InputMethodReceiver(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (Intent.ACTION_INPUT_METHOD_CHANGED.equals(action)) {
			
			center.updateImeSwitch();
		}
	}
}
