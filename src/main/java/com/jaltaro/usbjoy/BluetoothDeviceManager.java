/*
 * Finds, identifies and opens Bluetooth links to game controllers for USBJoyService. The
 * constructor registers three discovery broadcast receivers on the service, and release undoes
 * that and stops discovery. identifyDevice picks a vendor/product id pair from the device name or
 * class. connectDevice then opens the sockets that pair calls for, through reflected Bluetooth
 * APIs, and on success stores the link in connections and hands it to the service. Connecting
 * blocks the calling thread with socket connects and sleeps.
 */
package com.jaltaro.usbjoy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

public class BluetoothDeviceManager {
    
	USBJoyService service;
    
    /**
     * Null when the platform has no Bluetooth adapter, so isBluetoothEnabled should be checked
     * before calling startScan.
     */
    BluetoothAdapter adapter;
    
    /**
     * Holds a BluetoothDeviceInfo for each connection connectDevice opened successfully;
     * pruneConnections rebuilds it.
     */
    Vector connections = new Vector();

    /**
     * Field initializers run before the constructor body, so these receivers exist when the
     * constructor registers them; release unregisters these same instances.
     */
    private BroadcastReceiver startedReceiver = new DeviceEventReceiver(this);
    private BroadcastReceiver finishedReceiver = new ServiceRestartReceiver(this);
    private BroadcastReceiver foundReceiver = new BluetoothFoundReceiver(this);
    
    public BluetoothDeviceManager(USBJoyService currentService) {
    	service = currentService;
    	adapter = BluetoothAdapter.getDefaultAdapter();    	
    	service.registerReceiver(startedReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    	service.registerReceiver(finishedReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    	service.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    /**
     * Uses getDeclaredConstructor so a non-public constructor is found, then forces it accessible;
     * any lookup failure yields null instead of an exception.
     */
    private static Constructor findConstructor(Class clazz, Class[] params) {
        Constructor constructor = null;
        try {
            constructor = clazz.getDeclaredConstructor(params);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
        } catch (Exception e) {
            constructor = null;
        }
        return constructor;
    }
    
    /**
     * getMethod finds only public methods, inherited ones included; a failed lookup returns null,
     * so callers test the field before invoking it.
     */
    private static Method findMethod(Class clazz, String name, Class[] params) {
        Method method = null;
        try {
            method = clazz.getMethod(name, params);
        } catch (Exception e) {
        }
        return method;
    }
    
    /**
     * Builds an L2CAP socket through the reflected constructor, with no UUID. It returns null when
     * the constructor was not found or construction throws; the caller's connect() then throws,
     * and its catch treats that as a failed attempt.
     */
    private BluetoothSocket newSocket(BluetoothDevice device, int channel) {
        BluetoothSocket socket = null;
        if (socketConstructor != null) {
        	try {
        		// Socket type 3 is L2CAP
        		socket = (BluetoothSocket) socketConstructor.newInstance(3, -1, false, false, device, channel, null);
        	} catch (Exception e) {
        	}
        }
        return socket;
    }
    
    /**
     * The dialog is created only for its side effects; no reference to it is kept here.
     */
    private void startPairing(BluetoothDevice device) {
    	new DeviceSelectionDialog(service, this, device);
    }
    
    /**
     * Keeps only disconnected entries that service.addBluetoothDevice accepts; connected entries are
     * dropped from the list. Any exception leaves the list as it was at that point.
     */
    final void pruneConnections() {
    	try {
    		ArrayList list = new ArrayList();
    		for (int i = 0;i < connections.size();i++) {
    			if (!((BluetoothDeviceInfo) connections.get(i)).connected) {
    				if (service.addBluetoothDevice((BluetoothDeviceInfo) connections.get(i))) list.add(((BluetoothDeviceInfo) connections.get(i)));
    			}
    		}
    		// Clearing and refilling keeps the same Vector instance, so other holders of
    		// connections see the pruned list.
    		connections.clear();
    		for (int i = 0;i < list.size();i++) {
    			connections.add((BluetoothDeviceInfo) list.get(i));
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Invokes the reflected createInsecureRfcommSocket on the device; returns null when the method
     * is missing or the call throws, so the caller's following connect() fails inside its catch.
     */
    public BluetoothSocket createInsecureSocket(BluetoothDevice device, int channel) {
        BluetoothSocket socket = null;
        if (createInsecureSocketMethod != null) {
        	try {
        		socket = (BluetoothSocket) createInsecureSocketMethod.invoke(device, channel);
        	} catch (Exception e) {
        	}
        }
        return socket;
    }

    /**
     * Resolved once when the class loads, whatever its position below the methods; null if the
     * platform lacks this seven-argument constructor.
     */
    private static final Constructor socketConstructor = 
    		findConstructor(
    				BluetoothSocket.class, 
    				new Class[] {
    						Integer.TYPE, 
    						Integer.TYPE, 
    						Boolean.TYPE, 
    						Boolean.TYPE, 
    						BluetoothDevice.class, 
    						Integer.TYPE, 
    						ParcelUuid.class });

    private static final Method createInsecureSocketMethod =
    		findMethod(
    				BluetoothDevice.class, 
    				"createInsecureRfcommSocket", 
    				new Class[] { Integer.TYPE });

    private static final Method createRfcommSocketMethod =
    		findMethod(
    				BluetoothDevice.class, 
    				"createRfcommSocket", 
    				new Class[] { Integer.TYPE });
    
    private static final Method setPinMethod =
    		findMethod(
    				BluetoothDevice.class,
    				"setPin",
    				new Class[] { byte[].class });
    
    private static final Method setPasskeyMethod = 
    		findMethod(
    				BluetoothDevice.class, 
    				"setPasskey", 
    				new Class[] { Integer.TYPE });
    
    /**
     * Counterpart of the constructor: stops a running discovery and unregisters the three
     * receivers it registered.
     */
    protected void release() {
    	if (adapter != null) {
    		if (adapter.isDiscovering()) adapter.cancelDiscovery();
    	}
    	try {
    		if (startedReceiver != null) service.unregisterReceiver(startedReceiver);
    		if (finishedReceiver != null) service.unregisterReceiver(finishedReceiver);
    		if (foundReceiver != null) service.unregisterReceiver(foundReceiver);
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Blocks for 500 ms, then maps the device to an id pair and passes it to connectDevice.
     */
    public void identifyDevice(BluetoothDevice device) {
    	
    	// Some short delay (500 ms)
    	try {
    		Thread.sleep(500);
    	} catch (InterruptedException e) {
    		e.printStackTrace();
    	}
    	
		// The -1 ids match no branch of connectDevice, so an unrecognized device ends with no
		// connection.
		int vendorId = -1;
		int productId = -1;
		String deviceName = "";
		
		// Nintendo Wii
		if (device.getName() != null && device.getName().toLowerCase().contains("nintendo")) {
			deviceName = "Wii Remote Bluetooth"; vendorId = 0x057e; productId = 0x0306;
			
		// Zeemote JS1
		} else if (device.getName() != null && device.getName().toLowerCase().contains("zeemote")) {			
			deviceName = "Zeemote JS1 Bluetooth"; vendorId = 0x0421; productId = 0x0850;
			
		// Ion iCade
		} else if (device.getName() != null && device.getName().toLowerCase().contains("icade")) {
			deviceName = "ION iCade Game Controller"; vendorId = 0x9fff; productId = 0x0101;
		
		// PhoneJoy Bluetooth
		} else if (device.getName() != null && device.getName().toLowerCase().contains("phonejoy")) {
			deviceName = "PhoneJoy Bluetooth"; vendorId = 0x9ffd; productId = 0x0103;
	
		// iControlPad
		} else if (device.getName() != null && device.getName().toLowerCase().contains("icontrolpad")) {
			deviceName = "iControl Pad Bluetooth"; vendorId = 0x9ffe; productId = 0x0102;
	
		// Normal HID device
		} else if (device.getBluetoothClass() != null && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL && device.getBluetoothClass().getDeviceClass() == 1344) {
			deviceName = device.getName(); vendorId = 0xf501; productId = 0x1001;
		} else {
			// A device with no name gets the pairing dialog, but connectDevice is still called
			// with -1 ids and so does nothing.
			if (device.getName() == null) {
				startPairing(device);
			}
		}
		connectDevice(device, deviceName, vendorId, productId);
    }
    
    /**
     * Connection is kept and handed to the service only when a branch sets success; on failure the
     * data socket is closed and cleared, and a control socket closed.
     */
    public void connectDevice(BluetoothDevice device, String deviceName, int vendorId, int productId) {
    	// Gathers the sockets and streams as each branch proceeds; it is stored only if success
    	// gets set.
    	BluetoothDeviceInfo connection = new BluetoothDeviceInfo(deviceName, device.getAddress());
    	connection.vendorId = vendorId;
    	connection.productId = productId;
    	boolean success = false;

		// WiiRemote HID support
		if (vendorId == 0x057e && productId == 0x0306) {
			try {
				connection.controlSocket = newSocket(device, 0x11);
				connection.controlSocket.connect();
				connection.out = connection.controlSocket.getOutputStream();
				connection.dataSocket = newSocket(device, 0x13);
				connection.dataSocket.connect();
				connection.in = connection.dataSocket.getInputStream();
				success = true;
			} catch (Exception e) {
				try {
					if (connection.dataSocket != null) connection.dataSocket.close();
					if (connection.controlSocket != null) connection.controlSocket.close();
				} catch (Exception ex) {
				}
				connection.dataSocket = null;
			}
		}
		
		// iControlPad Native Support
		else if (vendorId == 0x9ffe && productId == 0x0102) {
			boolean valid = false;
			
			try {
				// The device must already be bonded; otherwise the user is told to pair it and no
				// connection is attempted.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					valid = true;
				} else {
					service.showOverlayToast("iControlPad not paired! Do it in the Android Bluetooth Settings", 4);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (valid) {
				
				// We're paired, so try to connect a limited number of times
				int tries = 5;
				do {
					
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					try {
						// Insecure RFCOMM on channel 1, keeping both streams because this device
						// is written to as well as read.
						connection.dataSocket = createInsecureSocket(device, 1);
						connection.dataSocket.connect();
						connection.out = connection.dataSocket.getOutputStream();
						connection.in = connection.dataSocket.getInputStream();
						byte response[] = new byte[128];
						
						byte magic1[] = {0x39};
						
						byte magic2[] = {(byte)0xaa};
						
						byte magic3[] = {(byte)0xad, 0x01};
						
						// Handshake order: send magic1 and wait for a 0x0a byte, send magic2 and
						// read the serial reply, send magic3, then wait for a 0x80 byte.
						connection.out.write(magic1);
						connection.out.flush();
						
						boolean closeRead = false;
						
						int counter = 0;
						// At most five reads, 500 ms apart; the handshake goes on after the fifth
						// read even without a 0x0a.
						while (!closeRead) {
							connection.in.read(response);
							for (int i = 0;i < response.length;i++) {
								if ((response[i]) == 0x0a) {
									closeRead = true;
									break;
								}
							}
							counter ++;
							if (counter > 4) break;
							Thread.sleep(500);
						}
						
						connection.out.write(magic2);
						connection.out.flush();
						
						// Read serial number
						byte buffer[] = new byte[128];
						int sz = connection.in.read(buffer);
						
						String mySerial = "";
						// A reply shorter than 3 bytes is treated as split, and a second read is
						// appended; reads of 1 and 4 bytes give a 5-character string. A size of -1
						// adds nothing.
						if (sz < 3) {
							byte buffer2[] = new byte[128];
							int sz2 = connection.in.read(buffer2);

							for (int i = 0;i < sz;i++){
								mySerial += (char)buffer[i];
							}
							
							for (int i = 0;i < sz2;i++){
								mySerial += (char)buffer2[i];
							}
							
						} else {
							for (int i = 0;i < sz;i++){
								mySerial += (char)buffer[i];
							}
						}
	
						connection.out.write(magic3);
						connection.out.flush();							
						
						closeRead = false;
						// This loop has no read limit: it ends only when a 0x80 byte shows in the
						// buffer or the stream ends, sleeping 500 ms after each read.
						while (!closeRead && connection.in.read(response) != -1) {
							for (int i = 0;i < response.length;i++) {
								if ((response[i] & 0xff) == 0x80) {
									closeRead = true;
									break;
								}
							}
							Thread.sleep(500);
						}
						
						connection.serialNumber = 0;
						try {
							// serialNumber stays 0 when the reply is not a plain integer.
							connection.serialNumber = Integer.parseInt(mySerial);
						} catch (Exception e) {
						}
						
						success = true;
						tries = 0;							
					} catch (Exception e) {
						try {
							if (connection.dataSocket != null) connection.dataSocket.close();
						} catch (Exception ex) {
						}
						connection.dataSocket = null;
					}										
					tries--;
				} while (tries >= 0);
			}
		}
		
		// Zeemote JS1
		else if (vendorId == 0x0421 && productId == 0x0850) {
			// Zeemote, and PhoneJoy below, only need input: one insecure RFCOMM socket on channel
			// 1 and no output stream.
			try {
				connection.dataSocket = createInsecureSocket(device, 1);
				connection.dataSocket.connect();
				connection.in = connection.dataSocket.getInputStream();
				success = true;				
			} catch (Exception e) {
				try {
					if (connection.dataSocket != null) connection.dataSocket.close();
				} catch (Exception ex) {
				}
				connection.dataSocket = null;
			}			
		}
		
		// Normal HID device, it needs the pairing to be done first
		else if (vendorId == 0xf501 && productId == 0x1001) {
			boolean bonded;
			try {
				bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
			} catch (Exception e) {
				e.printStackTrace();
				// Returning here skips the success block, so nothing is stored.
				return;
			}
			// An unbonded device only gets a bond request through the reflected createBond;
			// success stays false, so no connection is made on this call.
			if (!bonded) {
				try {
					Method m = device.getClass().getMethod("createBond");
					m.invoke(device);
				} catch (Exception e2) {
				}
			} else {
				try {
					// Same two-socket sequence as the Wii branch, on channels 0x11 and 0x13.
					connection.controlSocket = newSocket(device, 0x11);
					connection.controlSocket.connect();
					connection.out = connection.controlSocket.getOutputStream();
					connection.dataSocket = newSocket(device, 0x13);
					connection.dataSocket.connect();
					connection.in = connection.dataSocket.getInputStream();
					success = true;
				} catch (Exception e) {
					try {
						if (connection.dataSocket != null) connection.dataSocket.close();
						if (connection.controlSocket != null) connection.controlSocket.close();
					} catch (Exception ex) {
					}
					connection.dataSocket = null;
				}
			}
		}
		
		// PhoneJoy Bluetooth
		else if (vendorId == 0x9ffd && productId == 0x0103) {
			try {
				connection.dataSocket = createInsecureSocket(device, 1);
				connection.dataSocket.connect();
				connection.in = connection.dataSocket.getInputStream();
				success = true;
			} catch (Exception e) {
				try {
					if (connection.dataSocket != null) connection.dataSocket.close();
				} catch (Exception ex) {
				}
				connection.dataSocket = null;
			}
		}
		// The link is added to connections before the service gets it; if the service throws, the
		// error is printed and the entry stays in the list.
		if (success) {
			try {
				connections.add(connection);
				service.addBluetoothDevice(connection);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
    }
    
	public boolean isBluetoothEnabled() {
		return (adapter != null && adapter.isEnabled());
	}
    
    /**
     * Each call restarts discovery from scratch and starts discoveryTimeout on a new thread;
     * adapter must be non-null here.
     */
    public void startScan() {
    	if (adapter.isDiscovering()) adapter.cancelDiscovery();
    	adapter.startDiscovery();
    	new Thread(discoveryTimeout).start();
    }
    
    /**
     * Initialized before the constructor body like the receivers, even though it is declared last.
     */
    private Runnable discoveryTimeout = new DiscoveryTimeoutTask(this);
}
