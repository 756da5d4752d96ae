/*
 * Receives the service's local binder and stores its service in the center. The switch updates and
 * the search that follow read from that stored service. Disconnection sets the center's service
 * back to null.
 */
package com.jaltaro.usbjoy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once bound, pauses the service and refreshes every switch before starting a device search.
 */
class CenterServiceConnection implements ServiceConnection {

	final USBJoystickCenter center;
	
	CenterServiceConnection(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The cast requires the binder to be a LocalServiceBinder.
		center.service = ((LocalServiceBinder) binder).getService();
		center.service.pause();
		
		center.updateImeSwitch();
		center.updateBtSwitch();
		center.updateAnalogSwitch();
		center.updateTouchSwitch();
		
		if (center.service != null) {
			center.service.activeJoystick.resizeBuffers();
		}
		
		center.startSearch();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		center.service = null;
	}

	
}
