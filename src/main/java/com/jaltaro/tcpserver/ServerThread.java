package com.jaltaro.tcpserver;

import android.util.Log;

import com.jaltaro.usbjoy.ByteUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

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
	volatile boolean stopping = false;
	volatile boolean running = false;
	ServerListener listener;
	int port;
	
	public ServerThread(ServerListener listener, int port){
		this.listener = listener;
		this.port = port;
	}
	
	/**
	 * Only the first call while running closes the server socket and the client's, and reports
	 * onStopped; a call before the server runs makes it stop as soon as it starts.
	 */
	public void stop(){
		stopping = true;
		if(running){
			running = false;
			if (logging) Log.i("", "S: disconnect...");
			try{
				if(serverSocket != null)
					serverSocket.close();
				serverSocket = null;
				if(clientSocket != null)
					clientSocket.close();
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
			// Reads go into one 16-byte buffer; the listener gets a copy of the bytes read.
			byte[] data = new byte[16];
			running = true;
			while(running && !stopping){
				// Blocks until a client connects; closing the server socket from stop makes this
				// throw, which ends the loop through the outer catch.
				clientSocket = serverSocket.accept();
				try{
					input = clientSocket.getInputStream();
					output = clientSocket.getOutputStream();
					while(clientSocket.isConnected() && !clientSocket.isClosed()){
						// read blocks until data comes; the client's exit ends the stream (-1), and
						// stop closes the socket, which makes read throw
						int len = input.read(data);
						if (logging) Log.i("", "S: Receiving Data...");
						if (len < 1){
							if (logging) Log.i("", "S: Data = null -> Client Exit");
							break;
						}
						onReceive(Arrays.copyOf(data, len));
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
			// a server that never ran (its port is taken) tells the listener it has stopped
			if(!running && !stopping) listener.onStopped();
		}
	}
	
}
