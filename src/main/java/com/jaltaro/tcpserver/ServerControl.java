/*
 * Wraps at most one ServerThread, run on its own Thread. start is ignored while one exists, and
 * stop discards it so a later start can create a new one.
 */
package com.jaltaro.tcpserver;

public class ServerControl {

	ServerThread thread;
	ServerListener listener;
	
	public ServerControl(ServerListener listener){
		this.listener = listener;
	}
	
	public void stop(){
		if(thread != null){
			thread.stop();
		}
		thread = null;
	}
	
	public void start(int port){
		if(thread == null){
			thread = new ServerThread(listener, port);
			new Thread(thread).start();
		}
	}
	
	public boolean send(byte[] data){
		boolean ok = false;
		if(thread != null){
			ok = thread.sendData(data);
		}
		// A send with no server, or one that failed, shuts the server down.
		if(!ok){
			stop();
		}
		return ok;
	}
	
	public boolean isConnected(){
		return thread != null ? thread.running : false;
	}
}
