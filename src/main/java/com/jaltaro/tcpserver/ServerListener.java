package com.jaltaro.tcpserver;

/**
 * Callbacks are invoked from the server thread, not from the caller of start.
 */
public interface ServerListener {

	public void onStarted();
	public void onData(byte[] data);
	public void onStopped();
	
}
