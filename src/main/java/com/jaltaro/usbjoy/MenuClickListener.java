/*
 * Forwards any click on its view to the center's onTouchSwitchClick.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class MenuClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	MenuClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
	    center.onTouchSwitchClick();
	}
}
