/*
 * Runs as a foreground Android service that turns attached USB devices, wireless pads, a mouse and
 * a keyboard into JoystickThread channels, kept in the shared channels vector, and passes their
 * parsed input to the bound input method. Setup walks deviceIterator one permission request at a
 * time: the receiver code shown passes each granted device to handleUsbDevice, which claims its
 * interrupt endpoints and hands them to ps3Dongle, to x360Manager or to a new plain channel. When
 * the iterator runs out, mouse and keyboard channels are added and a wireless search starts.
 * Channel names carry a 1-based index from countChannels, and the same count picks player LEDs.
 * onCreate must run before start, because it builds the managers, the key map and the wake lock
 * that the other methods use.
 */
package com.jaltaro.usbjoy;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

// usb service
public class USBJoyService extends Service {
	 
	 // usb
	 UsbManager usbManager;
	 /**
	  * Devices still waiting for a permission request. requestNextPermission takes one per call
	  * and does its finishing work once the iterator is empty. While the iterator is null,
	  * requestNextPermission does nothing at all.
	  */
	 Iterator deviceIterator;
	 /**
	  * Every listed channel, stored as a raw Vector and read by index. countChannels scans it to
	  * build name indexes, and closing, stopping and removal all loop over it.
	  */
	 Vector channels;
	 HashMap deviceMap;
	 
	 // joystick manager
	 JoystickManager joystickManager;
	 
	 // bluetooth manager
	 public BluetoothDeviceManager bluetoothManager;
	 
	 // x360 wireless
	 public X360Manager x360Manager;
	 
	 // receiver manager
	 ReceiverManager receiverManager;
	 
	 // ps3dongle
	 public Ps3BluetoothDongle ps3Dongle;
	 
	 // bluetooth dongle address
	 private String dongleAddress;
	 
	 /**
	  * Screen size in pixels and a 0/1 orientation flag. onCreate fills all three, and they stay
	  * zero until it runs.
	  */
	 int screenWidth;
	 int screenHeight;
	 int orientation;
	 
	 /**
	  * Returned to every client by onBind. Because onUnbind returns true, the system calls
	  * onRebind on later binds instead of onBind.
	  */
	 private final IBinder binder;
	 
	 // set by pause(), cleared by resume()
	 boolean paused;
	 
	 // messages
	 boolean messagesEnabled;
	 
	 // state
	 int state;
	 
	 /**
	  * UI handler passed to start. It stays null until start runs, and dispatchMessage hands
	  * messages to it only while paused.
	  */
	 Handler handler;
	 
	 boolean active;
	 
	 // wakelock
	 PowerManager powerManager;
	 PowerManager.WakeLock wakeLock;
	 
	 // the registered receiver of permission answers and input method changes
	 private final BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);
	 
	 /**
	  * Handles a permission answer by sending a granted device to handleUsbDevice and then asking
	  * for the next device. It also deactivates the service when the input method changes away
	  * from this one.
	  */
	 private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		 public void onReceive(Context context, Intent intent) {
			 
			 String action = intent.getAction();
			 
			 if (action.equals("com.jaltaro.USBJoystick.PERMISSION")) {
				 
				 // The granted flag defaults to false, so an answer without the extra counts as a
				 // refusal and the device is not opened.
				 if (intent.getBooleanExtra("android.hardware.usb.extra.PERMISSION_GRANTED", false)) {
					 
					 // device
					 UsbDevice device = (UsbDevice) intent.getParcelableExtra("android.hardware.usb.extra.DEVICE");
					 
					 // handle
					 handleUsbDevice(device);
				 }
				 // Called after both granted and refused answers, so one refusal does not stall
				 // the chain. Each request waits for its answer before the next one is made.
				 requestNextPermission();
			 }
			 else if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {
				 // Once another input method becomes default, deactivate makes dispatchMessage
				 // drop every later message.
				 if (!isDefaultKeyboard()) deactivate();
			 }
		 }
	 };
	 
	 // mouse
	 boolean mouseRegistered;
	 /**
	  * Name from the first registerMouse call. registerMouseChannel uses it for the channel name
	  * and as the countChannels search text.
	  */
	 String mouseName;
	 /**
	  * Built by registerMouseChannel. sendMouseData drops reports while it is null.
	  */
	 JoystickThread mouseChannel;
	 
	 // keyboard
	 boolean keyboardRegistered;	 
	 /**
	  * Picks the vendor/product pair in registerKeyboardChannel and is passed to processKeys with
	  * every key report.
	  */
	 boolean keyrahKeyboard;
	 /**
	  * Empty until registerKeyboard runs. registerKeyboardChannel builds no channel while it is
	  * empty.
	  */
	 String keyboardName;
	 /**
	  * Set either by registerKeyboardChannel or by addBluetoothDevice for the 62721/4097 pair.
	  * sendKeyData drops input while it is null.
	  */
	 JoystickThread keyboardChannel;
	 
	 // ime
	 USBJoyIME ime;
	 
	 // the channel the center resizes on binding and the ime's state sync reads the endpoints of
	 JoystickThread activeJoystick;
	 
	 // analog key mode: the ime also sends the combined key codes
	 boolean analogKeyMode;
	 
	 // never set here; read by the joystick manager, the ime and the permission receiver
	 boolean locked;
	 boolean mouseForwarding;
	 boolean keepDeviceName;
	 boolean keepAlive;
	 
	 /**
	  * Sets defaults only. System services, managers and the key map contents come in onCreate,
	  * since a Service has no usable Context while it is being constructed. The key map array is
	  * allocated here so that onCreate can fill it.
	  */
	 public USBJoyService() {
		 
		 // usb service
		 binder = new LocalServiceBinder(this);
		 channels = new Vector();
		 dongleAddress = "00:00:00:00:00:00";
		 screenWidth = 0;
		 screenHeight = 0;
		 orientation = 0;
		 paused = false;
		 messagesEnabled = true;
		 // 14 is the only state value that dispatchMessage lets through. deactivate sets 17, and
		 // nothing in this class sets 14 again.
		 state = 14;
		 active = false;
		 
		 // mouse
		 mouseRegistered = false;
		 mouseName = "";
		 
		 // keyboard
		 keyboardRegistered = false;
		 keyrahKeyboard = false;
		 keyboardName = "";
		 
		 // keycodemap
		 keyCodeMap = new int[500];
		 
	 }
	 
	 /**
	  * Opens a device once permission has been granted and decides who owns it. Vendor 2578 with
	  * product 1 goes to ps3Dongle, vendor 1118 with product 1817 or 657 goes to x360Manager, and
	  * anything else becomes a plain channel through openDeviceChannel. Exceptions are printed and
	  * swallowed, so the permission receiver still goes on to requestNextPermission.
	  */
	 void handleUsbDevice(UsbDevice device) {
		 
		 // Two early returns leave a device unopened: the ps3Dongle pair when the dongle is
		 // already ready, and the x360 pair when wireless is connected. For the x360 pair,
		 // usbDetected is set before that check, and searchControllers later reads it to decide
		 // whether to start x360Manager.
		 try {
			 
			 // deivcename
			 String deviceName = USBJoystickCenter.lookupDeviceName(device.getVendorId(), device.getProductId());
			 
			 // ps3 is already connected via bluetooth
			 if ( (device.getVendorId() == 2578) && 
					 (device.getProductId() == 1) && 
					 (ps3Dongle != null) && 
					 (ps3Dongle.dongleReady) ) return;
			 
			 // xbox 360 ?
			 if ( (device.getVendorId() == 1118) && ((device.getProductId() == 1817) || (device.getProductId() == 657)) ) {
				 
				 // set xbox360 flag
				 if (x360Manager != null) x360Manager.usbDetected = true;
				 
				 // xbox360 device is already connected via wireless
				 if ( (x360Manager != null) && (x360Manager.wirelessConnected) ) return;
			 }
			 
			 // open connection
			 UsbDeviceConnection connection = usbManager.openDevice(device);
			 
			 // interface
			 UsbInterface usbInterface = device.getInterface(0);
			 
			 // endpoints
			 UsbEndpoint inEndpoint 	= null;
			 // Both endpoints start as null. openDevice above may also return null, and the claim
			 // test below checks for that before any transfer.
			 UsbEndpoint outEndpoint	= null;
			 
			 // Only interrupt endpoints count, and the last IN and the last OUT found are kept.
			 // Bulk and control endpoints are ignored, and outEndpoint may stay null when the
			 // interface has no OUT endpoint.
			 for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				 
				 // endpoint
				 UsbEndpoint endpoint = usbInterface.getEndpoint(i);
					if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
						
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
							inEndpoint = endpoint;
						else
							outEndpoint = endpoint;
					}
			 }
			 
			 // A channel is opened only when an IN endpoint exists and the interface can be
			 // force-claimed; otherwise the connection is closed.
			 if ( (inEndpoint != null) && (connection != null) && connection.claimInterface(usbInterface, true) ) {
				 
				// truncate
				if (deviceName.length() > 35) {
					// Names are cut to 35 characters before the replace and the index suffix. For
					// example, a 40-character name becomes its first 35 characters plus " (1)"
					// when no channel with that name is listed yet.
					deviceName = deviceName.substring(0, 35);
				}
				 
				// hid device name
				deviceName = deviceName.replace("Adapter", "Controller");
				 
				// count channel
				int channelCount = countChannels(deviceName);
				 
				// usb name
				deviceName += " (" + (channelCount + 1) + ")";
				 
				// The dongle takes the claimed connection and endpoints, and startDongle runs it.
				// No channel is listed for the dongle itself; pads behind it get their channels
				// from createPs3BluetoothChannel.
				if ( (device.getVendorId() == 2578) && (device.getProductId() == 1) ) {
					 
					 ps3Dongle.device = device;
					 ps3Dongle.usbInterface = usbInterface;
					 ps3Dongle.connection = connection;
					 ps3Dongle.inEndpoint = inEndpoint;
					 ps3Dongle.outEndpoint = outEndpoint;
					 ps3Dongle.vendorId = device.getVendorId();
					 ps3Dongle.productId = device.getProductId();
					 
					 ps3Dongle.startDongle();
					 return;
				 }
				 
				 // xbox360 usb device
				 else if ( (device.getVendorId() == 1118) && ((device.getProductId() == 1817) || (device.getProductId() == 657)) ) {
					 
					 // Slot 0 holds the first interface. open runs before the extra slots below
					 // are filled.
					 if ( (x360Manager != null) && (!x360Manager.wirelessConnected) ) {
						 
						 x360Manager.device = device;
						 x360Manager.connection = connection;
						 x360Manager.interfaces[0] = usbInterface;
						 x360Manager.inEndpoints[0] = inEndpoint;
						 x360Manager.outEndpoints[0] = outEndpoint;
						 x360Manager.vendorId = device.getVendorId();
						 x360Manager.productId = device.getProductId();
						 
						 x360Manager.open();
						 
						 // further interfaces (every second one)
						 for (int h = 2; h < device.getInterfaceCount(); h += 2) {
							 
							 // Interfaces 2, 4 and 6 go to slots h/2 = 1, 2 and 3, so for example
							 // h = 4 fills slot 2. Odd-numbered interfaces are never read.
							 usbInterface = device.getInterface(h);
							 inEndpoint = null;
							 outEndpoint = null;
							 
							 for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
								 
								 // endpoint
								 UsbEndpoint endpoint = usbInterface.getEndpoint(i);
									if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
										
										if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
											inEndpoint = endpoint;
										else
											outEndpoint = endpoint;
									}
							 }
							 
							 // A slot is filled only when its interface has an IN interrupt
							 // endpoint and can be claimed. Otherwise the slot keeps whatever it
							 // already held.
							 if ( (inEndpoint != null) && (connection != null) && connection.claimInterface(usbInterface, true) ) {
								 
								// truncate
								if (deviceName.length() > 35) {
									deviceName = deviceName.substring(0, 35);
								}
								 
								// hid device name
								String newDeviceName = deviceName.replace("Adapter", "Controller");
								
								// count channel
								channelCount = countChannels(newDeviceName);
								newDeviceName += " (" + (channelCount + 1) + ")";
								
								if (h/2 == 1) {
									x360Manager.interfaces[1] = usbInterface;
									x360Manager.inEndpoints[1] = inEndpoint;
									x360Manager.outEndpoints[1] = outEndpoint;
								}
								else if (h/2 == 2) {
									x360Manager.interfaces[2] = usbInterface;
									x360Manager.inEndpoints[2] = inEndpoint;
									x360Manager.outEndpoints[2] = outEndpoint;
								}
				    	    	else if (h/2 == 3) {
				    	    		x360Manager.interfaces[3] = usbInterface;
				    	    		x360Manager.inEndpoints[3] = inEndpoint;
				    	    		x360Manager.outEndpoints[3] = outEndpoint;
				    	    	}
							 }
						 }
					 }
					 
					 // The x360 branch returns here whether or not x360Manager took the device, so
					 // that pair never becomes a plain channel.
					 return;
				 }
				 
				 // Only devices not matched above reach this call. channelCount is the number of
				 // listed channels whose names contain this device's base name, so the first such
				 // device gets " (1)" and the LED index 0.
				 openDeviceChannel(
					device, 
					usbInterface, 
					connection, 
					inEndpoint, 
					outEndpoint,
					deviceName,
					channelCount
				 );
			 }
			 else if (connection != null) connection.close();
		 }
		 catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 
	 /**
	  * Stops a channel, closes its USB connection unless keepOpen is set, and drops the worker
	  * reference. A null channel is ignored. Exceptions are printed, so callers looping over the
	  * list go on to the next channel.
	  */
	 private void closeChannel(JoystickThread channelObject) {
		 
		 if (channelObject != null) {
			 
			 try {
				 channelObject.stop();
				 
				 if (!channelObject.keepOpen) channelObject.connection.close();
				 channelObject.worker = null;
			 }
			 
			 catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
	 }
	 
	 /**
	  * Takes the next device from the iterator, shows its name and asks the system for access. The
	  * answer arrives as a broadcast, and the receiver code shown calls this method again, so
	  * devices are asked one at a time. When nothing is left, it registers the mouse and keyboard
	  * channels if they are wanted and starts the search: startSearch when Bluetooth is off,
	  * startBluetoothSearch when it is on.
	  */
	 final void requestNextPermission() {
		 
		 if (deviceIterator != null) {
			 
			if (deviceIterator.hasNext()) {
					 
				// device
				UsbDevice device = (UsbDevice) deviceIterator.next();
				
				try {
					 
					 // toast index
					 Bundle toastBundle = new Bundle();
					 toastBundle.putBoolean("permission_check", true);
					 
					 // devicename
					 String deviceName = USBJoystickCenter.lookupDeviceName(device.getVendorId(), device.getProductId());
					 
					 // A name containing any of the listed words, compared in lower case, is
					 // skipped without a request. The recursive call moves on to the next device,
					 // and if every device is skipped the chain reaches the finishing branch.
					 if ( (deviceName.toLowerCase().contains("unknown")) || (deviceName.toLowerCase().contains("ericsson")) || (deviceName.toLowerCase().contains("mobile")) || (deviceName.toLowerCase().contains("network")) || (deviceName.toLowerCase().contains("umts")) ) {
						 
						 // next deviceiterator
						 requestNextPermission();
						 return;
					 }

					 // truncate
					 else if (deviceName.length() > 30) {
						 // Toast text is cut at 30 characters, which is shorter than the 35 used
						 // for channel names.
						 deviceName = deviceName.substring(0, 30);
					 }
					 
					 toastBundle.putString("text", ": " + deviceName);
					 Message toastMessage = new Message();
					 toastMessage.setData(toastBundle);
					 // dispatchMessage forwards a message that has no obj to the UI handler only
					 // when messages are enabled, state is 14 and the service is paused with a
					 // handler set. Otherwise the message is dropped, and the same rule applies to
					 // every UI message built in this class.
					 dispatchMessage(toastMessage);
					 
					 // request permission
					 PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.jaltaro.USBJoystick.PERMISSION"), 0);
					 usbManager.requestPermission(device, permissionIntent);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				
				// mouse
				if (mouseRegistered) registerMouseChannel();
				
				// keyboard
				if (keyboardRegistered) registerKeyboardChannel();
				
				
				// usb & bluetooth search
				if (!bluetoothManager.isBluetoothEnabled()) {
					startSearch();
				}
				else {
					startBluetoothSearch();
				}
			}
			
		 }
		 
	 }
	 
	 // keycodemap
	 int[] keyCodeMap;
	 
	 /**
	  * Fills keyCodeMap so that a HID keyboard usage ID indexes straight to an Android key code;
	  * for example, 4 gives KEYCODE_A and 40 gives KEYCODE_ENTER. Entries that are never set and
	  * entries set to 0 both give 0.
	  */
	 private void initKeyCodeMap() {
		  
		 keyCodeMap[4]		= KeyEvent.KEYCODE_A;
		 keyCodeMap[5]		= KeyEvent.KEYCODE_B;
		 keyCodeMap[6]		= KeyEvent.KEYCODE_C;
		 keyCodeMap[7]		= KeyEvent.KEYCODE_D;
		 keyCodeMap[8]		= KeyEvent.KEYCODE_E;
		 keyCodeMap[9]		= KeyEvent.KEYCODE_F;
		 keyCodeMap[10]		= KeyEvent.KEYCODE_G;
		 keyCodeMap[11]		= KeyEvent.KEYCODE_H;
		 keyCodeMap[12]		= KeyEvent.KEYCODE_I;
		 keyCodeMap[13]		= KeyEvent.KEYCODE_J;
		 keyCodeMap[14]		= KeyEvent.KEYCODE_K;
		 keyCodeMap[15]		= KeyEvent.KEYCODE_L;
		 keyCodeMap[16]		= KeyEvent.KEYCODE_M;
		 keyCodeMap[17]		= KeyEvent.KEYCODE_N;
		 keyCodeMap[18]		= KeyEvent.KEYCODE_O;
		 keyCodeMap[19]		= KeyEvent.KEYCODE_P;
		 keyCodeMap[20]		= KeyEvent.KEYCODE_Q;
		 keyCodeMap[21]		= KeyEvent.KEYCODE_R;
		 keyCodeMap[22]		= KeyEvent.KEYCODE_S;
		 keyCodeMap[23]		= KeyEvent.KEYCODE_T;
		 keyCodeMap[24]		= KeyEvent.KEYCODE_U;
		 keyCodeMap[25]		= KeyEvent.KEYCODE_V;
		 keyCodeMap[26]		= KeyEvent.KEYCODE_W;
		 keyCodeMap[27]		= KeyEvent.KEYCODE_X;
		 keyCodeMap[28]		= KeyEvent.KEYCODE_Y;
		 keyCodeMap[29]		= KeyEvent.KEYCODE_Z;
		 // Digits run from 30 to 38 for 1 through 9, and 39 gives 0, so 0 comes last rather than
		 // first.
		 keyCodeMap[30]		= KeyEvent.KEYCODE_1; 
	     keyCodeMap[31]		= KeyEvent.KEYCODE_2;
	     keyCodeMap[32]		= KeyEvent.KEYCODE_3;
	     keyCodeMap[33]		= KeyEvent.KEYCODE_4;
	     keyCodeMap[34]		= KeyEvent.KEYCODE_5;
	     keyCodeMap[35]		= KeyEvent.KEYCODE_6;
	     keyCodeMap[36]		= KeyEvent.KEYCODE_7;
	     keyCodeMap[37]		= KeyEvent.KEYCODE_8;
	     keyCodeMap[38]		= KeyEvent.KEYCODE_9;
	     keyCodeMap[39]		= KeyEvent.KEYCODE_0;
	     keyCodeMap[40]		= KeyEvent.KEYCODE_ENTER;
	     keyCodeMap[41]		= KeyEvent.KEYCODE_ESCAPE;
	     keyCodeMap[42]		= KeyEvent.KEYCODE_DEL;
	     keyCodeMap[43]		= KeyEvent.KEYCODE_TAB;
	     keyCodeMap[44]		= KeyEvent.KEYCODE_SPACE;
	     keyCodeMap[45]		= KeyEvent.KEYCODE_MINUS;
	     keyCodeMap[46]		= KeyEvent.KEYCODE_EQUALS;
	     keyCodeMap[47]		= KeyEvent.KEYCODE_LEFT_BRACKET;
	     keyCodeMap[48]		= KeyEvent.KEYCODE_RIGHT_BRACKET;
	     keyCodeMap[49]		= KeyEvent.KEYCODE_BACKSLASH;
	     keyCodeMap[50]		= KeyEvent.KEYCODE_POUND;
	     keyCodeMap[51]		= KeyEvent.KEYCODE_SEMICOLON;
	     keyCodeMap[52]		= KeyEvent.KEYCODE_APOSTROPHE;
	     keyCodeMap[53]		= KeyEvent.KEYCODE_GRAVE;
	     keyCodeMap[54]		= KeyEvent.KEYCODE_COMMA;
	     keyCodeMap[55]		= KeyEvent.KEYCODE_PERIOD;
	     keyCodeMap[56]		= KeyEvent.KEYCODE_SLASH;
	     keyCodeMap[57]		= KeyEvent.KEYCODE_CAPS_LOCK;
	     keyCodeMap[58]		= KeyEvent.KEYCODE_F1;
	     keyCodeMap[59]		= KeyEvent.KEYCODE_F2;
	     keyCodeMap[60]		= KeyEvent.KEYCODE_F3;
	     keyCodeMap[61]		= KeyEvent.KEYCODE_F4;
	     keyCodeMap[62]		= KeyEvent.KEYCODE_F5;
	     keyCodeMap[63]		= KeyEvent.KEYCODE_F6;
	     keyCodeMap[64]		= KeyEvent.KEYCODE_F7;
	     keyCodeMap[65]		= KeyEvent.KEYCODE_F8;
	     keyCodeMap[66]		= KeyEvent.KEYCODE_F9;
	     keyCodeMap[67]		= KeyEvent.KEYCODE_F10;
	     keyCodeMap[68]		= KeyEvent.KEYCODE_F11;
	     keyCodeMap[69]		= KeyEvent.KEYCODE_F12;
	     keyCodeMap[70]		= KeyEvent.KEYCODE_SYSRQ;
	     keyCodeMap[71]		= KeyEvent.KEYCODE_SCROLL_LOCK;
	     keyCodeMap[72]		= KeyEvent.KEYCODE_BREAK;
	     keyCodeMap[73]		= KeyEvent.KEYCODE_INSERT;
	     keyCodeMap[74]		= KeyEvent.KEYCODE_MOVE_HOME;
	     keyCodeMap[75]		= KeyEvent.KEYCODE_PAGE_UP;
	     keyCodeMap[76]		= KeyEvent.KEYCODE_FORWARD_DEL; // delete
	     keyCodeMap[77]		= KeyEvent.KEYCODE_MOVE_END;
	     keyCodeMap[78]		= KeyEvent.KEYCODE_PAGE_DOWN;
	     keyCodeMap[79]		= KeyEvent.KEYCODE_DPAD_RIGHT;
	     keyCodeMap[80]		= KeyEvent.KEYCODE_DPAD_LEFT;
	     keyCodeMap[81]		= KeyEvent.KEYCODE_DPAD_DOWN;
	     keyCodeMap[82]		= KeyEvent.KEYCODE_DPAD_UP;
	     keyCodeMap[83]		= KeyEvent.KEYCODE_NUM_LOCK;
	     
	     // Entries set to 0 in this block have no Android key. They are listed so that the usage
	     // IDs they stand for are easy to find.
	     keyCodeMap[100]	= 0; // ISO			// Europe 2
	     keyCodeMap[101]	= KeyEvent.KEYCODE_APP_SWITCH;
	     keyCodeMap[102]	= KeyEvent.KEYCODE_POWER;
	     keyCodeMap[103]	= KeyEvent.KEYCODE_EQUALS;
	     
	     keyCodeMap[118]	= KeyEvent.KEYCODE_MENU;
	     
	     keyCodeMap[119]	= 0; 			// Select
	     keyCodeMap[120]	= 0; 			// Stop
	     keyCodeMap[121]	= 0; 			// Again
	     keyCodeMap[122]	= 0; 			// Undo
	     keyCodeMap[123]	= 0; 			// Cut
	     keyCodeMap[124]	= 0; 			// Copy
	     keyCodeMap[125]	= 0; 			// Paste
	     keyCodeMap[126]	= 0; 			// Find
	     keyCodeMap[127]	= 0; 			// Mute
	     
	     keyCodeMap[128]	= KeyEvent.KEYCODE_VOLUME_UP; 	// Volume Up
	     keyCodeMap[129]	= KeyEvent.KEYCODE_VOLUME_DOWN; 	// Volume Down
	     
	     keyCodeMap[130]	= 0; 			// Locking Cap Lock
	     keyCodeMap[131]	= 0; 			// Locking Num Lock
	     keyCodeMap[132]	= 0; 			// Locking Scroll Lock
	     
	     // Usages 224 to 231 are the modifier keys sent as ordinary key bytes. getModifierKeyCode
	     // maps the same keys when they arrive as bits of a modifier mask.
	     keyCodeMap[224]	= KeyEvent.KEYCODE_CTRL_LEFT; 
	     keyCodeMap[225]	= KeyEvent.KEYCODE_SHIFT_LEFT; 
	     keyCodeMap[226]	= KeyEvent.KEYCODE_ALT_LEFT; 
	     keyCodeMap[227]	= KeyEvent.KEYCODE_META_LEFT; 
	     keyCodeMap[228]	= KeyEvent.KEYCODE_CTRL_RIGHT; 
	     keyCodeMap[229]	= KeyEvent.KEYCODE_SHIFT_RIGHT; 
	     keyCodeMap[230]	= KeyEvent.KEYCODE_ALT_RIGHT; 
	     keyCodeMap[231]	= KeyEvent.KEYCODE_META_RIGHT; 
	     
	     keyCodeMap[232]	= 0; 			// Media Play
	     keyCodeMap[233]	= 0; 			// Media Stop
	     keyCodeMap[234]	= 0; 			// Media Previous Track	
	     keyCodeMap[235]	= 0;			// Media Next Track		
	     keyCodeMap[236]	= 0; 			// Media Eject		
	     keyCodeMap[237]	= 0; 			// Media Volume Up			
	     keyCodeMap[238]	= 0; 			// Media Volume Down			
	     keyCodeMap[239]	= 0; 			// Media Mute			
	     keyCodeMap[240]	= 0; 			// Media www			
	     keyCodeMap[241]	= 0; 			// Media Back			
	     keyCodeMap[242]	= 0; 			// Media Forward			
	     keyCodeMap[243]	= 0; 			// Media Stop			
	     keyCodeMap[244]	= KeyEvent.KEYCODE_SEARCH;
	     keyCodeMap[245]	= 0;
	     keyCodeMap[246]	= 0;
	     keyCodeMap[247]	= 0;
	     keyCodeMap[248]	= 0;
	     keyCodeMap[249]	= 0;
	     keyCodeMap[250]	= 0;
	     keyCodeMap[251]	= 0;
	 }
	 
	 /**
	  * Valid for indexes 0 to 499, the array size set in the constructor. A caller holding a
	  * signed byte must mask it first, because for example 0xE0 read as a Java byte is -32, which
	  * is outside the array.
	  */
	 public int getKeyCode(int byteValue) {
		 return keyCodeMap[byteValue];
	 }
	 
	 // open device channel
	 public JoystickThread openDeviceChannel(
				UsbDevice usbDevice,
				UsbInterface usbInterface,
				UsbDeviceConnection connection,
				UsbEndpoint inEndpoint,
				UsbEndpoint outEndpoint,
				String deviceName,
				int channelCount) {
		 
		    // vendor / product id
	    	int vendorId = -1;
	    	// Vendor and product ids default to -1, so a device whose lookup throws matches none
	    	// of the LED branches below and still gets a channel.
	    	int productId = -1;
		    
		    try {
		    	vendorId = usbDevice.getVendorId();
		    	productId = usbDevice.getProductId();
		    }
		    catch (Exception e) {e.printStackTrace();}
		    
		    // wValue 512 is 0x0200, with high byte 2 and low byte 0. Every control transfer in
		    // this method uses it.
		    int wValue = 512;
		    
		    // player indicator
		    if ( (vendorId == 1118) && (productId == 654) ) {
		    	
		    	byte[] led = new byte[3];
		    	led[0] = (byte)0x01;
		    	led[1] = (byte)0x03;
		    	// The third byte is channelCount + 2. The first channel with this name (count 0)
		    	// sends 2, and the second sends 3.
		    	led[2] = (byte)(channelCount + 2);
		    	// The transfer result is not checked, so a failed LED write still leads to a
		    	// channel.
		    	connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
		    }
		    
		    else if (vendorId == 7085) {
		    	
		    	byte[] led = new byte[3];
		    	led[0] = (byte)0x01;
		    	led[1] = (byte)0x02;
		    	led[2] = (byte)(channelCount + 2);
		    	connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
		    }
		    
		    else if ( (vendorId == 5769) && (productId == 64768) ) {
		    	
		    	byte[] led = new byte[3];
		    	led[0] = (byte)0x01;
		    	led[1] = (byte)0x02;
		    	led[2] = (byte)(channelCount + 2);
		    	connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
		    }
		    
		    // blink sequence
		    else if ( (vendorId == 1356) && (productId == 2) ) {
		    	
		    	// The blink sequence holds each step for 700 ms, about 4.9 seconds in all, so it runs
		    	// on a thread of its own and the caller (the permission receiver, on the main thread)
		    	// goes on at once; any failure silently ends the sequence.
		    	new Thread(new Runnable() {
		    	public void run() {
		    	byte[] led = null;
		    	
		    	try {
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0xFF,
			    			(byte)0xFF,
			    			(byte)0xFF,
			    			(byte)0xFF,
			    	};
			    	connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);

			    	Thread.sleep(700);
			    	
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);
					
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0xFF,
			    			(byte)0xFF,
			    			(byte)0xFF
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);
					
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);
					
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0xFF,
			    			(byte)0xFF
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);
					
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);

			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0xFF
			    	};
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
					
					Thread.sleep(700);
					
			    	led = new byte[] {
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00,
			    			(byte)0x00
			    	};
					// The sequence ends on an all-zero report, which is the same report sent after
					// every lit step.
					connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
		    	}
		    	catch (Exception e) {
		    		
		    	}
		    	}
		    	}).start();
		    }
		    
		    else if ( (vendorId == 1356) && (productId == 616) ) {
		    	
		    	// This 49-byte report goes out through the OUT endpoint by bulk transfer, unlike
		    	// the control transfers used in the other branches.
		    	byte[] led = new byte[49];
		    	led[0] = (byte)0x01;
		    	led[10] = 0x02;						// led mask
		    	led[11] = (byte)0xFF;
		    	led[12] = (byte)0x27;
		    	led[13] = 0x10;
		    	led[15] = 0x32;
		    	
		    	led[16] = (byte)0xFF;
		    	led[17] = (byte)0x27;
		    	led[18] = (byte)0x10;
		    	led[20] = 0x32;
		    	
		    	led[21] = (byte)0xFF;
		    	led[22] = (byte)0x27;
		    	led[23] = (byte)0x10;
		    	led[25] = 0x32;
		    	
		    	led[26] = (byte)0xFF;
		    	led[27] = (byte)0x27;
		    	led[28] = (byte)0x10;
		    	led[30] = 0x32;
		    	
		    	// Byte 10 gets one bit per channel index: count 0 gives 0x02, 1 gives 0x04, 2
		    	// gives 0x08, 3 gives 0x10, and any other count gives 0x01. This always replaces
		    	// the 0x02 set above.
		    	if (channelCount == 3)
		    		led[10] = (byte)0x10;
		    	else if (channelCount == 2)
		    		led[10] = (byte)0x08;
		    	else if (channelCount == 1)
		    		led[10] = (byte)0x04;
		    	else if (channelCount == 0)
		    		led[10] = (byte)0x02;
		    	else
		    		led[10] = (byte)0x01;
		    	
		    	connection.bulkTransfer(outEndpoint, led, led.length, 500);
		    }
		    
		    else if ( (vendorId == 1133) && (productId == 51875) ) {
		    	byte[] led = new byte[3];
		    	led[0] = (byte)0x01;
		    	led[1] = (byte)0x03;
		    	led[2] = (byte)(channelCount + 2);
		    	connection.controlTransfer(33, 9, wValue, 0, led, led.length, 500);
		    }
		    
		    // open channel
		    JoystickThread channelObject = new JoystickThread(
				this,
				usbDevice, 
				usbInterface, 
				connection, 
				inEndpoint, 
				outEndpoint, 
				deviceName,
				vendorId,
				productId,
				channelCount,
				false,
				false,
				false,
				false,
				false
			);
		 
		 // The channel is listed before it is returned. A second device with the same base name
		 // therefore counts it and gets " (2)".
		 channels.add(channelObject);
		 return channelObject;
	 }
	 
	 // bluetooth channel
	 public JoystickThread createPs3BluetoothChannel(UsbDeviceState btdev) {
		 
		 // Builds the channel for a pad reached through the dongle. The name is looked up with no
		 // truncation and gets an index suffix, and mediaType 64 and joystickType 16 mark the
		 // channel. Any exception is printed and null is returned, so callers must check the
		 // result.
		 JoystickThread channelObject = null;
		 
		 try {
			 
			// help
			String deviceName = USBJoystickCenter.lookupDeviceName(btdev.vendorId, btdev.productId);
			
			// count channel
			int channelCount = countChannels(deviceName);
			
			// usb name
			deviceName += " (" + (channelCount + 1) + ")";
			
			// The player LED is sent before the channel is built. If construction then throws, the
			// LED stays lit but no channel is listed.
			ps3Dongle.sendPlayerLed(btdev.connectionHandle, channelCount);
			 
			channelObject = new JoystickThread(
				this,
				btdev.device,
				btdev.usbInterface,
				btdev.connection,
				btdev.inEndpoint,
				btdev.outEndpoint,
				deviceName,
				btdev.vendorId,
				btdev.productId,
				channelCount,
				false,
				false,
				false,
				true,
				false
			);
			
			channelObject.ps3Device = btdev;
			channelObject.mediaType = 64;
			channelObject.joystickType = 16;
			channels.add(channelObject);
		 }
		 
		 catch (Exception e) {e.printStackTrace();}
		 
		 return channelObject;
	 }
	 
	 // xbox 360 wireless channel
	 public synchronized JoystickThread createSpecChannel(DeviceChannelSpec device) {
		 
		 // Synchronized on the service, so concurrent calls build and list their channels one at a
		 // time. The name is taken unchanged from device.name, with no truncation or index suffix.
		 // The LED and the channel index both come from device.slotIndex, and any exception
		 // returns null without a trace.
		 JoystickThread channelObject = null;
		 
		 try {
			 
			// usb name
			String deviceName = device.name;
			
			// For wireless 360 pads the channel index is device.slotIndex, not a count of matching
			// names.
			if (x360Manager != null) x360Manager.sendPlayerLed(device.slotIndex, device.outEndpoint);
			 
			channelObject = new JoystickThread(
				this,
				device.device,
				device.usbInterface,
				device.connection,
				device.inEndpoint,
				device.outEndpoint,
				deviceName,
				device.vendorId,
				device.productId,
				device.slotIndex,
				false,
				false,
				false,
				false,
				true
			);
			
			channelObject.x360Device = device;
			channelObject.mediaType = 32;
			channelObject.joystickType = 32;
			channelObject.x360Link = device.connected;
			channels.add(channelObject);
		 }
		 
		 catch (Exception e) {}
		 
		 return channelObject;
	 }
	 
	 /**
	  * While paused, dispatchMessage forwards messages to the UI handler instead of parsing input,
	  * and the touch sender is stopped. resume undoes both.
	  */
	 public void pause() {
		paused = true;
		joystickManager.touchSender.stop();
	 }
	 
	 /**
	  * Order matters here: channels are stopped before clearChannels closes them and empties the
	  * list. usbDetected is reset so that only devices found in this scan set it. The device list
	  * loader and the scan delay run on their own threads, so start returns at once, and any
	  * exception, such as a failed service lookup, is swallowed.
	  */
	 public void start(Handler uiHandler)
	 {
		 // ui handler
		 handler = uiHandler;
		 
		 // deactivate all channels
		 stopChannels();
		 
		 // clear channels
		 clearChannels(false);
		 
		 // xbox360 usb
		 if (x360Manager != null) x360Manager.usbDetected = false;
		
		 
		 // usb manager
		 try	{
			 
			 // usb manager
			 usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
			 
			 new DeviceListLoaderThread(this).start();
			 new DeviceScanDelayThread(this).start();
		 }
		 catch (Exception e) {}
	 }
	 
	 // dispatchMessage
	 public void dispatchMessage( Message inputMessage ) {
		 
		 //ui handler
		 if (!messagesEnabled) return;
			
		// input data
		Bundle data = inputMessage.getData();
		
		// state
		if (state != 14) return;
		
		// while paused, forward to the ui handler
		if (paused && (handler != null))
			handler.sendMessage(inputMessage);
			
		// otherwise parse the bytes on the channel
		else if (inputMessage.obj != null) {
				
			// parse usb bytes into events
			Vector events = ((JoystickThread) inputMessage.obj).parse(data.getByteArray("usbBytes"));
				
			// dispatch usb events to input manager
			if ((events.size() != 0) && (ime != null))
				ime.processKeys((JoystickThread) inputMessage.obj, events, false);
		}
	 }
	 
	 // set ime
	 public void setIme(USBJoyIME ime) {
		 this.ime = ime;
	 }
	 
	 // register mouse
	 public void registerMouse(String deviceName) {
		 
		 // mouseRegistered is never cleared in this class, so only the first name is kept. The
		 // channel itself is built later, by requestNextPermission once its iterator runs out.
		 if (!mouseRegistered) { 
		 
			 mouseRegistered = true;
			 mouseName = deviceName;
			 
			 Bundle mouseBundle = new Bundle();
			 mouseBundle.putBoolean("mouse_do_register", true);
			 Message mouseMessage = new Message();
			 mouseMessage.setData(mouseBundle);
			 dispatchMessage(mouseMessage);
		 }
	 }
	 
	 /**
	  * Caps the duration at 5 and passes smaller values, including zero or negative ones,
	  * unchanged. For example, 8 becomes 5.
	  */
	 public void showOverlayToast(String text, int duration) {
		 
		 // duration
		 if (duration > 5)
			 duration = 5;
		 
		 new OverlayToast(this, text, duration);
	 }
	 
	 // set active
	 public void setActive(boolean active) {
		 this.active = active;
	 }

	 // register keyboard
	 public void registerKeyboard(boolean keyrah, String deviceName) {
		 
		 // keyboardRegistered may already be true from addBluetoothDevice, in which case this call
		 // changes nothing, including the keyrah flag and the name.
		 if (!keyboardRegistered) {
			 
			 keyboardRegistered = true;
			 keyrahKeyboard = keyrah;
			 keyboardName = deviceName;
			 
			 Bundle keyboardBundle = new Bundle();
			 keyboardBundle.putBoolean("keyboard_do_register", true);
			 Message keyboardMessage = new Message();
			 keyboardMessage.setData(keyboardBundle);
			 dispatchMessage(keyboardMessage);
		 }
	 }
	 
	 // send mouse data
	 public void sendMouseData(byte[] input) {
		 
		 // The first report registers a mouse named "Mouse", but mouseChannel only exists after
		 // registerMouseChannel runs. Reports that arrive before then are dropped.
		 if (!mouseRegistered) {
			 registerMouse("Mouse");
		 }
		 if (mouseChannel != null) mouseChannel.processMouse(input);
	 }
	 
	 // send key data
	 public void sendKeyData(byte[] input, int keyState) {
		 
		 // keyState is passed unchanged, together with the keyrah flag set at registration.
		 if (keyboardChannel != null) keyboardChannel.processKeys(keyrahKeyboard, input, keyState);
	 }
	 
	 // verifies a bluetooth dongle to be on receiver interface
	public boolean verifyDongleAddress(JoystickThread channelObject) {
		
		// Writes the stored dongle address to the receiver and reads it back. The result is true
		// only when the write reports bytes sent and the read matches byte for byte. dongleAddress
		// is colon-separated hex: a 17-character address loses its five colons and leaves 12 hex
		// digits, which become six bytes.
		boolean success = false;
		
		try
		{	
			// help
			byte[] ps3Address = ByteUtils.hexToBytes(dongleAddress.replace(":", ""));
			
			// send ps3 address
			if (sendAddress(channelObject, ps3Address)) {
				
				// read/check ps3 address
				if (matchesAddress(channelObject, ps3Address))
					success = true;
			}
			
		}
		catch (Exception e) {e.printStackTrace();}
		
		return success;
	}
	
	// address matches
	public boolean matchesAddress(JoystickThread channelObject, byte[] address) {
		
		// readAddress returns a six-byte array even when its transfer fails, so Arrays.equals
		// always compares two arrays. Any exception yields false.
		boolean success = false;
		
		try {
			
			// help
			byte[] readAddress = readAddress(channelObject);
			
			// are addresses equal?
			if (Arrays.equals(readAddress, address))
				success = true;
			
		}
		catch (Exception e) {e.printStackTrace();}
		
		return success;
	}
	 
	 // re/register bluetooth device
	 public boolean addBluetoothDevice(BluetoothDeviceInfo btDevice) {
		 
		 // Turns a connected Bluetooth device into a channel with mediaType 8. The name is cut to
		 // 35 characters and gets an index suffix, except for vendor 62721 with product 4097,
		 // which keeps its bare name and becomes the keyboard channel. The result is true only
		 // when a channel is listed; a device without a data socket, or one whose LED write fails,
		 // gives false.
		 boolean success = false;
		 
		 String deviceName 	= btDevice.deviceName;
		 int vendorId 		= btDevice.vendorId;
		 int productId 		= btDevice.productId;
		 
		 // add device to usb list
		 try {
			 
			 // truncate
			 if (deviceName.length() > 35)
				 deviceName = deviceName.substring(0, 35);
			 
			 // count channel
			 int channelCount = countChannels(deviceName);
			 
			 // usb name
			 if ((vendorId != 62721) || (productId != 4097))
			 {
				 deviceName += " (" + (channelCount + 1) + ")";
			 }
			 
			 // set player leds
			 if ((vendorId == 1406) && (productId == 774)) {
				 
				 // help
				 boolean led1 	= ((channelCount + 1) == 1) ? true : false; 
				 // At most one flag is true, and only for counts 0 to 3. For example, channelCount
				 // 2 gives player 3 and toggle 0x40, while a fifth pad sets no flag and sends 0.
				 boolean led2 	= ((channelCount + 1) == 2) ? true : false;
				 boolean led3 	= ((channelCount + 1) == 3) ? true : false;
				 boolean led4 	= ((channelCount + 1) == 4) ? true : false;
				 
				 // player 1..4
				 byte toggle 	= (byte) 
					 			  ((led1 ? 0x10 : 0)
								| (led2 ? 0x20 : 0)
								| (led3 ? 0x40 : 0)
								| (led4 ? 0x80 : 0));
				 
				 // request
				 byte[] request = new byte[] {
					(byte) 0x52,
				 	(byte) 0x11,
					toggle &= 0xF0
				 };
				 
				 try {
					 // A write failure returns false before any channel is built, so the device
					 // gets no channel.
					 btDevice.out.write(request, 0, 3);
					 btDevice.out.flush();
				 }
				 
				 catch (Exception e) {
					 e.printStackTrace();
					 return false;
				 }
			 }
			 
			 // register
			 if (btDevice.dataSocket != null) {
				
				// register
				JoystickThread channelObject = new JoystickThread(
					this,
					null,
					null,
					null,
					null,
					null,
					deviceName,
					vendorId,
					productId,
					channelCount,
					false,
					false,
					true,
					false,
					false
				);
				
				channelObject.btDevice = btDevice;
				channelObject.vendorId = vendorId;
				channelObject.productId = productId;
				channelObject.mediaType = 8;
				channelObject.joystickType = 8;
				
				// Making this the keyboard channel also sets keyboardRegistered, so later
				// registerKeyboard calls do nothing.
				if ((vendorId == 62721) && (productId == 4097)) {
					
					keyboardRegistered = true;
					keyboardChannel = channelObject;
				}
				
				channels.add(channelObject);
				success = true;
			}
		 }
		 catch (Exception e){
			 e.printStackTrace();
		 }
		 
		 return success;
	 }
	 
	 // modifier keycode
	 public int getModifierKeyCode(int keyCode) {
		 
		 // Maps a single modifier bit to its key code; for example, 0x02 gives KEYCODE_SHIFT_LEFT.
		 // A mask with two bits set, such as 0x03, or a mask of 0 returns 0, so callers must test
		 // the bits one at a time.
		 return 
			(keyCode == 0x01) ? KeyEvent.KEYCODE_CTRL_LEFT :		// left ctrl
			(keyCode == 0x02) ? KeyEvent.KEYCODE_SHIFT_LEFT :		// left shift
			(keyCode == 0x04) ? KeyEvent.KEYCODE_ALT_LEFT   :		// left alt
			(keyCode == 0x08) ? KeyEvent.KEYCODE_META_LEFT  :		// left meta
			(keyCode == 0x10) ? KeyEvent.KEYCODE_CTRL_RIGHT :		// right ctrl
			(keyCode == 0x20) ? KeyEvent.KEYCODE_SHIFT_RIGHT :		// right shift
			(keyCode == 0x40) ? KeyEvent.KEYCODE_ALT_RIGHT   :		// right alt
			(keyCode == 0x80) ? KeyEvent.KEYCODE_META_RIGHT  :		// right meta
			0;
	 }
	 
	 // count channels
	 public int countChannels(String searchDevice) {
		 
		 // Counts listed channels whose names contain the search text as a substring, skipping
		 // null entries. With "Pad (1)" and "Pad (2)" listed, a search for "Pad" gives 2, and the
		 // next name becomes "Pad (3)".
		 int channelCount = 0;
		 
		 for (int i = 0; i < channels.size(); i++) {
			 
			 if (channels.elementAt(i) != null) {
				 
				 if (((JoystickThread) channels.elementAt(i)).name.contains(searchDevice))
					channelCount ++;
			 }
		}
		 return channelCount;
	 }
	 
	 // deactivate
	 public void deactivate() {
		 
		// After this, dispatchMessage drops every message. Nothing in this class sets
		// messagesEnabled or state back.
		messagesEnabled = false;
		state = 17;
	 }
	 
	 // clear channel list
	 public void clearChannels(boolean closeAll) {
		 
		 // With closeAll true every channel is closed, as onDestroy does; start passes false.
		 for (int i = 0; i < channels.size(); i++) {
			 
			// With closeAll false, mouse, keyboard and both Bluetooth kinds are not closed, yet
			// the list is still emptied, dropping them all.
			if ( (channels.elementAt(i) != null) && ( (closeAll) || 
				(
					( !((JoystickThread) channels.elementAt(i)).isMouse) 	&&
					( !((JoystickThread) channels.elementAt(i)).isKeyboard ) &&
					( !((JoystickThread) channels.elementAt(i)).isBluetooth ) &&
					( !((JoystickThread) channels.elementAt(i)).isPs3Bluetooth )
				)
			) ) {
				
				closeChannel((JoystickThread) channels.elementAt(i));
			}
		 }
		 
		 channels.clear();
	 }
	 
	 // sends the host bluetooth address to receiver
	public boolean sendAddress(JoystickThread channelObject, byte[] btAddress) {
		
		// Sends an 8-byte report: byte 0 is 1, byte 1 stays 0, and bytes 2 to 7 are the six
		// address bytes in the given order. An array shorter than six bytes throws inside the try
		// and gives false. True means only that the transfer reported a positive byte count.
		try
		{	
			// address
			byte[] request = new byte[8];
			request[0] = (byte) 0x01;
			request[2] = btAddress[0];
			request[3] = btAddress[1];
			request[4] = btAddress[2];
			request[5] = btAddress[3];
			request[6] = btAddress[4];
			request[7] = btAddress[5];
	    	
			// transfer data
			int bytesSent = channelObject.connection.controlTransfer(
				0x21, // requestType
				0x9,  // request
				0x03F5, // value
				0, // index
				request, // buffer
				request.length,	// length
				5000 // timeout
			);
			
			// success?
			if (bytesSent > 0)
				return true;
		}
		
		catch (Exception e) {e.printStackTrace();}
		
		return false;
	}
	 
	 // reads the host bluetooth address from receiver
	public byte[] readAddress(JoystickThread channelObject) {
		
		// Reads an 8-byte report using the same value that sendAddress writes and returns bytes 2
		// to 7. The transfer's byte count is not used, so bytes that were not read stay zero in
		// the result.
		byte[] response = new byte[8];
		byte[] btAddress = new byte[6];
		
		try
		{
			// transfer data
			channelObject.connection.controlTransfer(
				0xa1, // requestType
				1,  // request
				0x03F5, // value
				0, // index
				response, // buffer
				response.length,	// length
				5000 // timeout
			);
			
			btAddress[0] = response[2];
			btAddress[1] = response[3];
			btAddress[2] = response[4];
			btAddress[3] = response[5];
			btAddress[4] = response[6];
			btAddress[5] = response[7];
		}
		
		catch (Exception e) {e.printStackTrace();}
		
		return btAddress;
	}
	 
	 public void resume() {
	 	
	 	// paused is cleared first so input goes back to parsing. stopAll then either resets every
	 	// channel or, when this input method is not the default, releases the wake lock and stops
	 	// the service. ResumeTask is started in both cases.
	 	paused = false;
		stopAll();
		joystickManager.touchSender.start();
	 	new ResumeTask(this).execute();
	 }
	 
	 // set dongle address
	 public void setDongleAddress(String macAddress) {
		 // The spoken confirmation reaches the UI only under the rules dispatchMessage applies to
		 // all UI messages.
		 dongleAddress = macAddress;
		 sayText("Stored BT Dongle MacAddess: " + macAddress);
	 }
	 
	 // stop all
	 public void stopAll() {
		 
		 // When this input method is the default, each channel is stopped and reset and the key
		 // registry is cleared, but the list is kept. Otherwise the wake lock is released and the
		 // service stops itself; releasing a lock that is not held throws, and that exception is
		 // ignored.
		 if (isDefaultKeyboard()) {
			 
			 for (int i = 0; i < channels.size(); i++) {
				 JoystickThread usbChannel = (JoystickThread) channels.elementAt(i);
				 usbChannel.stop();
				 usbChannel.reset();
			 }
			 
			 KeyCodes.clearRegistry();
		 }
		 else {
			 try {
				 wakeLock.release();
			 }
			 catch (Exception e) {}
			 
			 stopSelf();
		 }
	 }
	 
	 public void sayText(String text)
	 {
		 Bundle stateBundle = new Bundle();
		 stateBundle.putBoolean("say_text", true);
		 stateBundle.putString("text", text);
		 Message stateMessage = new Message();
		 stateMessage.setData(stateBundle);
		 dispatchMessage(stateMessage);
	 }
	 
	 // stop every channel
	 public void stopChannels() {
		 
		 // Channels stay listed and their connections stay open. start follows this with
		 // clearChannels to close them.
		 for (int i = 0; i < channels.size(); i++)	{
			 JoystickThread channelObject = (JoystickThread) channels.elementAt(i);
			 channelObject.stop();
		 }
	 }
	 
	 public void sayMidText(String text)
	 {
		 Bundle stateBundle = new Bundle();
		 stateBundle.putBoolean("say_mid_text", true);
		 stateBundle.putString("text", text);
		 Message stateMessage = new Message();
		 stateMessage.setData(stateBundle);
		 dispatchMessage(stateMessage);
	 }
	 
	 // is default input method ?
	 public boolean isDefaultKeyboard() {
		 
		 // Any default input method id that contains USBJoyIME counts as this one.
		 return Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).contains("USBJoyIME");
	 }
	 
	 // bluetooth search
	 public void startBluetoothSearch() {
		 
		 if (bluetoothManager != null) bluetoothManager.startScan();
		 Bundle bluetoothBundle = new Bundle();
		 bluetoothBundle.putBoolean("bluetooth_is_searching", true);
		 Message bluetoothMessage = new Message();
		 bluetoothMessage.setData(bluetoothBundle);
		 dispatchMessage(bluetoothMessage);
	 }
	 
	 // search
	 public void startSearch() {
		 
		 searchControllers();
	 }
	 
	 // wireless
	 public void searchControllers() {
		    
		 // x360Manager starts only when no USB pad of that kind was seen in this scan. If wireless
		 // is not connected, the search moves on to searchBluetooth. When wireless is connected or
		 // x360Manager is null, the UI is told and a scan starts when the manager exists.
		 if ( (x360Manager != null) && !x360Manager.usbDetected ) x360Manager.start();
		 if ( (x360Manager != null) && !x360Manager.wirelessConnected ) searchBluetooth();
		 else {
			 Bundle x360Bundle = new Bundle();
			 x360Bundle.putBoolean("x360wireless_is_searching", true);
			 Message x360Message = new Message();
			 x360Message.setData(x360Bundle);
			 dispatchMessage(x360Message);
			 if (x360Manager != null) x360Manager.startScan();
		 }
	 }
	 
	 public void searchBluetooth()
	 {
		 // searchPs3 ends the search chain with sendStateMessage when ps3Dongle is not ready.
		 // Otherwise it announces the search and starts the dongle's scan.
		 searchPs3();
	 }
	 
	 // receiver ps3 bluetooth
	 public void searchPs3()
	 {
		 // use only dongle
		 if (!ps3Dongle.dongleReady) sendStateMessage();
		 else {
			 Bundle btpsBundle = new Bundle();
			 btpsBundle.putBoolean("bluetooth_ps3_is_searching", true);
			 Message btpsMessage = new Message();
			 btpsMessage.setData(btpsBundle);
			 dispatchMessage(btpsMessage);
			 ps3Dongle.startScan();
		 }
	 }
	 
	 public void notifyState()
	 {
		 sendStateMessage();
	 }
	 
	 // sendStateMessage
	 public void sendStateMessage() {
		 
		 // The bundle carries only state = 1. notifyState, searchPs3 and onDongleUnplugged all
		 // send it through here.
		 Bundle stateBundle = new Bundle();
		 stateBundle.putInt("state", 1);
		 Message stateMessage = new Message();
		 stateMessage.setData(stateBundle);
		 dispatchMessage(stateMessage);
	 }
	 
	 // register mouse channel
	 public void registerMouseChannel() {
		 try {
			// The mouse channel uses vendor 62722, product 4098 and the mouse flag. If
			// construction throws, mouseChannel keeps its old value and nothing is listed.
			int channelCount = countChannels(mouseName);
			mouseChannel = new JoystickThread(this, null, null, null, null, null, mouseName, 62722, 4098, channelCount, true, false, false, false, false);
			channels.add(mouseChannel);
		 }
		 catch (Exception e) {}
	 }
	 
	 // register key channel
	 public void registerKeyboardChannel() {
		 
		 try {
			// This returns without a channel when keyboardRegistered came from addBluetoothDevice
			// and registerKeyboard was never called, because keyboardName is still empty.
			if (keyboardName.compareTo("") == 0) return;
			 
			int channelCount = countChannels(keyboardName);
			int vendorId	= 62720;
			int productId	= 4096;
			// The two vendor/product pairs distinguish the Keyrah keyboard from the plain one;
			// the plain pair matches the one addBluetoothDevice checks.
			if (!keyrahKeyboard) {
				vendorId	= 62721;
				productId	= 4097;
			}
			keyboardChannel = new JoystickThread(this, null, null, null, null, null, keyboardName, vendorId, productId, channelCount, false, true, false, false, false);
			channels.add(keyboardChannel);
		 }
		 catch (Exception e) {}
	 }

	 public IBinder onBind(Intent intent)
	 {
		 return binder;
	 }
	 
	 public void onCreate()
	 {
		// filter
		IntentFilter filter = new IntentFilter();
		// Both actions go to usbPermissionReceiver. The custom permission action is the same one
		// that requestNextPermission wraps in its PendingIntent.
		filter.addAction("com.jaltaro.USBJoystick.PERMISSION");
		filter.addAction("android.intent.action.INPUT_METHOD_CHANGED");
		
		try {
			// register isbroadcastreceiver
			if (usbPermissionReceiver != null) 
				registerReceiver(usbPermissionReceiver, filter);
		}
		catch (Exception e) {e.printStackTrace();}
		
		// screenwidth
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		
		// screenheight
		screenHeight = ByteUtils.getScreenHeight(this);
		
		// orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Only orientation value 1 maps to 1; values 0, 2 and 3 all map to 0.
		orientation = (display.getOrientation() == 1) ? 1 : 0;
		
		// keycodemap
		initKeyCodeMap();
		
		// joystick manager
		joystickManager	= new JoystickManager(this);
		
		// receiver manager
		receiverManager = new ReceiverManager(this);
		
		// bluetooth manager
		bluetoothManager = new BluetoothDeviceManager(this);
		
		// ps3dongle manager
		ps3Dongle = new Ps3BluetoothDongle(this);
		
		// xbox 360 manager
		x360Manager = new X360Manager(this);
		
		// active joystick: a channel without a device (in no list, reads nothing)
		activeJoystick = new JoystickThread(this, null, null, null, null, null, "", -1, -1, 0, false, false, false, false, false);
		
		// wakelock
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and keyboard light fully on while the lock is held.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "MyWakelock");
		// The wake lock is held from creation until stopAll finds this IME is no longer default,
		// or the service is destroyed.
		wakeLock.acquire();
	 }
	 
	 public void onDestroy()
	 {
		 // All shutdown steps share one try block, so an exception skips every step after it,
		 // including unregistering the receiver and releasing the wake lock. Channels are closed
		 // afterwards in either case.
		 super.onDestroy();
		 
		 try {
			
			if (joystickManager != null) joystickManager.shutdown();
			 
			if (receiverManager != null) receiverManager.hideOverlays();
			
			if (bluetoothManager != null) bluetoothManager.release();
			
			if (ps3Dongle != null) ps3Dongle.shutdown();
			
			if (x360Manager != null) x360Manager.reset();
			
			if (usbPermissionReceiver != null) unregisterReceiver(usbPermissionReceiver);
			
			if (wakeLock.isHeld()) wakeLock.release();
		 }
		 
		 catch (Exception e) {e.printStackTrace();}
		 
		 // clear channels
		 clearChannels(true);
		 // Passing true also removes the notification posted in onStartCommand.
		 stopForeground(true);
	 }
	 
	 @Override
	 public void onStart(Intent intent, int startid) {
	     super.onStart(intent, startid);
	 }
	 
	 // onstartcommand
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	     
		 // open the center from the notification
	     Intent centerIntent = new Intent(this, USBJoystickCenter.class);
	     // SINGLE_TOP together with CLEAR_TOP brings a running center activity to the front
	     // instead of stacking a new one.
	     centerIntent.setFlags(
	    		Intent.FLAG_ACTIVITY_SINGLE_TOP |
	 	     	Intent.FLAG_ACTIVITY_CLEAR_TOP
	 	     );
	     PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, centerIntent, 0);
	     
	     Notification notification = new Notification(
	    		R.drawable.icon_notification, 
	    		"USBJoyService is running",
	    		System.currentTimeMillis() 
	     );
	     notification.setLatestEventInfo(this, "USBJoyService", "Touch for open USBJoyCenter", pendingIntent);
	     // FLAG_NO_CLEAR keeps the notification in place when the user clears all notifications.
	     notification.flags |= Notification.FLAG_NO_CLEAR;
	     // Runs in the foreground under notification id 1234. START_STICKY asks the system to
	     // recreate the service after it is killed and to call this again with a null intent,
	     // which this method never reads.
	     startForeground(1234, notification);
	     return START_STICKY;
	 }
	 
	 public boolean onUnbind(Intent intent)
	 {
		 return true;
	 }
	 
	 // removes all registered bluetooth channels
	 public void removeBluetoothChannels() {
		 
		 // Only isBluetooth channels are closed and removed. The decrement after each removal
		 // rechecks the element that shifted into slot i: removing index 2 moves index 3 to 2, and
		 // 2 is then tested again.
		 for (int i = 0; i < channels.size(); i++) {
			 
			if ( (channels.elementAt(i) != null) && 
				( ((JoystickThread) channels.elementAt(i)).isBluetooth )) {
				
				closeChannel((JoystickThread) channels.elementAt(i));			
				channels.removeElementAt(i--);
			}
		 }
	 }
	 
	 public String getDongleAddress() {
		 return dongleAddress;
	 }
	 
	 // analog key mode switch
	 public void setAnalogKeyMode(boolean analogKeyMode) {
		 this.analogKeyMode = analogKeyMode;
	 }
	 
	 // no usb device list: the search goes on without usb devices
	 public void onDevicesUnavailable() {
		 // An empty iterator sends requestNextPermission straight to its finishing branch, so
		 // mouse and keyboard channels and the wireless search still happen.
		 deviceIterator = new Vector().iterator();
		 requestNextPermission();
	 }
	 
	 // the ps3 dongle is gone, and the pads connected through it with it
	 public void onDongleUnplugged() {
		 
		 // Walks the list from the end, so a removal never shifts an element that has not been
		 // visited yet and no index correction is needed.
		 for (int i = channels.size() - 1; i >= 0; i--) {
			 
			 JoystickThread channelObject = (JoystickThread) channels.elementAt(i);
			 if (channelObject.isPs3Bluetooth) {
				 closeChannel(channelObject);
				 channels.removeElementAt(i);
			 }
		 }
		 sendStateMessage();
	 }
}
