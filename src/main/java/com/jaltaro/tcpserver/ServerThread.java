package com.jaltaro.tcpserver;

import android.util.Log;

import com.jaltaro.usbjoy.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts one client at a time on the given port and passes received bytes to the listener until
 * stopped.
 */
class ServerThread implements Runnable {

	ServerSocket serverSocket;
	Socket clientSocket;
	InputStream input;
	OutputStream output;
	boolean logging = false;
	boolean stopping = false;
	boolean running = false;
	ServerListener listener;
	int port;
	
	public ServerThread(ServerListener listener, int port){
		this.listener = listener;
		this.port = port;
	}
	
	/**
	 * Only the first call while running closes the server socket and reports onStopped; later
	 * calls do nothing.
	 */
	public void stop(){
		if(running){
			running = false;
			if (logging) Log.i("", "S: disconnect...");
			try{
				if(serverSocket != null)
					serverSocket.close();
				serverSocket = null;
				if (logging) Log.i("", "S: Ok!");
			}catch (Exception e){
				e.printStackTrace();
				if (logging) Log.i("", "S: Failed!");
			}
			listener.onStopped();
		}
	}
	
	public void onReceive(byte[] data){
		if (logging) Log.i("", "<<<< S: Received (" + data.length + ") " + ByteUtils.toHexString(data));
		listener.onData(data);
	}
	
	/**
	 * Returns false when no client is connected or the write fails; a failed write leaves the
	 * socket open.
	 */
	public boolean sendData(byte[] data){
		boolean ok = false;
		if(clientSocket != null && !clientSocket.isClosed()){	
			try {
				if (logging) Log.i("", "S: Send Data: '" + data.toString() + "'");
				output.write(data);
				output.flush();
				ok = true;
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return ok;
	}
	

	@Override
	public void run() {
		try{
			if (logging) Log.i("", "S: Start Server...");
			serverSocket = new ServerSocket(port);
			if (logging) Log.i("", "S: Server Started.");
			listener.onStarted();
			// The one 16-byte buffer is reused for every read, so the listener gets the same array
			// each time, holding up to 16 bytes, with stale bytes beyond the new length.
			byte[] data = new byte[16];
			running = true;
			while(running){
				// Blocks until a client connects; closing the server socket from stop makes this
				// throw, which ends the loop through the outer catch.
				clientSocket = serverSocket.accept();
				try{
					input = clientSocket.getInputStream();
					output = clientSocket.getOutputStream();
					while(clientSocket.isConnected() && !clientSocket.isClosed()){
						// Polling available() with a 10 ms sleep keeps read from blocking, so the
						// loop can notice a closed socket.
						if(input.available() > 0){
							int len = input.read(data);
							if (logging) Log.i("", "S: Receiving Data...");
							// A read returns 0 only for an empty buffer; end of stream gives -1,
							// which this check does not catch.
							if (len == 0){
								if (logging) Log.i("", "S: Data = null -> Client Exit");
								break;
							}
							onReceive(data);
						}else{
							Thread.sleep(10);
						}
					}
				}catch (Exception e){
					if (logging) Log.i("", "S: Client Error");
					e.printStackTrace();
				}
				// The client socket is always closed here, after a normal exit or after an error,
				// before the next accept.
				try{
					clientSocket.close();
					if (logging) Log.i("", "S: Client Disconnected.");
				}catch (Exception e){
					if (logging) Log.i("", "S: Client Disconnected Error");
					e.printStackTrace();
				}
			}
			try{
				stop();
			}catch(Exception e){
				e.printStackTrace();
			}
			if (logging) Log.i("", "S: Exit.");
		}catch (Exception e){
			if (logging) Log.i("", "S: Error");
			e.printStackTrace();
		}
	}
	
}
