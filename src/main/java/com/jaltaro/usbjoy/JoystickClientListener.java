/*
 * Connects TCP server events to JoystickManager: start and stop set the manager's connected flag
 * and post a message to the service, and every received packet goes to handlePacket.
 */
package com.jaltaro.usbjoy;

import android.os.Bundle;
import android.os.Message;

import com.jaltaro.tcpserver.ServerListener;

class JoystickClientListener implements ServerListener {
	final JoystickManager manager;
	
	JoystickClientListener(final JoystickManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onStarted() {
		manager.connected = true;

		Bundle b = new Bundle();
        b.putBoolean("touch_server_is_connected", true);
        // The message carries only a bundle whose single boolean key names the event; no what code
        // or target is set here.
        Message msg = new Message();
        msg.setData(b);
        manager.service.dispatchMessage(msg);
	}

	@Override
	public void onData(byte[] data) {
		manager.handlePacket(data);
	}

	@Override
	public void onStopped() {
		manager.connected = false;
		
		Bundle b = new Bundle();
        b.putBoolean("touch_server_is_disconnected", true);
        Message msg = new Message();
        msg.setData(b);
        manager.service.dispatchMessage(msg);
	}
}
