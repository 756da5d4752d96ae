/*
 * On click, saves the current driver's configuration when one is selected, then returns to the
 * start screen either way.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class ExportClickListener implements View.OnClickListener {

	final USBJoystickCenter center;
	
	ExportClickListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onClick(View v) {
		if (center.currentDriver != null) {
			JoyConfigStore.saveJoystickConfig(USBJoystickCenter.appContext, center.currentDriver);
		}
		
		center.showStartScreen();
	}
}
