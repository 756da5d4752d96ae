/*
 * Runs the joystick setup screen: a start screen lists USB devices, key bindings and switches for
 * the input method, Bluetooth, analog-key mode and a touch add-on, and a driver screen shows a bit
 * grid for the selected driver. Devices come from the bound USBJoyService, whose channels list
 * supplies the JoystickThread objects. The chosen one is kept in currentDriver, which every screen
 * method reads. Reading on a driver is stopped before it is imported, replaced or put into driver
 * mode, and restarted by setCurrentDriver once it has bindings. The static lookup methods turn
 * vendor and product ids into names from a text asset.
 */
package com.jaltaro.usbjoy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;

public class USBJoystickCenter extends Activity  {

	/**
	 * Set in onCreate; the static lookup methods use it to reach the assets, so they only work
	 * once an instance has been created.
	 */
	static Context appContext;
	
	FrameLayout rootFrame;
	LinearLayout startScreen;
	LinearLayout driverScreen;
	LinearLayout exportLayout;
	FrameLayout importFrame;
	JoystickGallery devicesList;
	KeyGallery keysList;
	DeviceGallery importList;
	ImageButton createDriverButton;
	
	ImageView backButton;
	ImageView driverHelpButton;
	
	
	JoystickThread currentDriver;
	TextView driverInfoText;
	FrameLayout analyseFrame;
	LedGridView analyseView;
	ControlGallery controlGallery;	
	JoystickData selectedControl;
	

	LayoutInflater inflater;
	Display display;
	int screenWidth;
	int screenHeight;
	int screenState = 1; // 1: startScreen, 2: driverScreen
	
	ImageView imeSwitch;
	ImageView btSwitch;
	ImageView analogSwitch;
	ImageView touchSwitch;
	
	ImageView startHelpButton;
	ImageView searchButton;
	ImageView editDriverButton;
	ImageView importExportButton;
	EditText exportTextField;
	ImageView exportTextFieldButton;
	TextView startInfoText;

	
	/**
	 * Both receivers are registered in onCreate for input-method and Bluetooth state broadcasts
	 * and unregistered in onDestroy.
	 */
	private final BroadcastReceiver imeReceiver = new InputMethodReceiver(this);
	private final BroadcastReceiver btStateReceiver = new BluetoothStateReceiver(this);
	
	/**
	 * Passed to service.start when a search begins, so the service reports its scan progress
	 * through this handler.
	 */
	public Handler serviceHandler = new CenterMessageHandler(this);
	
	
	/**
	 * True only when the width is under 1024 and the height under 600, e.g. 800x480; a 1024x600
	 * display still gets the large layouts.
	 */
	boolean smallScreen = false;
	/**
	 * These two flags make the view lookups and listener setup in showStartScreen and
	 * showDriverScreen run once.
	 */
	boolean startScreenInitialized = false;
	boolean importListShown = false;
	boolean exportFormShown = false;
	boolean analogKeyMode = false;
	/**
	 * Set by startSearch and cleared by onSearchFinished, so pressing search again during a scan
	 * does nothing.
	 */
	boolean scanning=false;
	boolean driverScreenInitialized = false;
	
	
	FrameLayout devicesFrame;
	FrameLayout keysFrame;
	
	private Handler handler = new Handler();
	/**
	 * Posted once, 100 ms after the driver screen is first set up.
	 */
	private Runnable updateRunnable = new PollRunnable(this);
	
	 
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Requested again after each configuration change, so the screen stays in one of the two
	    // landscape orientations.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Turns off StrictMode's thread checks, so blocking work on the main thread, such as the
		 // asset reads in the lookup methods, is not flagged.
		 StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		 
		 // Must be set before anything calls the static lookup methods, which read assets through
		 // it.
		 appContext = this;
		 // The title feature has to be requested before setContentView, which is why the window is
		 // configured first.
		 requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		 display = getWindowManager().getDefaultDisplay();
		 screenWidth = display.getWidth();
		 screenHeight = display.getHeight();
		 
		 smallScreen = false;
		 if (screenWidth < 1024 && screenHeight < 600 ) smallScreen = true;
		 
		 rootFrame = new FrameLayout(this);
		 // The root frame is sized to the full display measured above.
		 rootFrame.setLayoutParams(new Gallery.LayoutParams(screenWidth, screenHeight));
		 setContentView(rootFrame);
		 
		 inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 if (!smallScreen) {
			 startScreen = (LinearLayout)inflater.inflate(R.layout.start_screen_layout, null);
			 driverScreen = (LinearLayout)inflater.inflate(R.layout.driver_screen_layout, null);
		 }
		 else {
			 startScreen = (LinearLayout)inflater.inflate(R.layout.start_screen_layout_small, null);
			 driverScreen = (LinearLayout)inflater.inflate(R.layout.driver_screen_layout_small, null);
		 }
		 
		 
		 // Both screens are added to rootFrame before showStartScreen runs, so its findViewById
		 // calls can reach their views; it then makes the start screen visible.
		 startScreen.setVisibility(View.INVISIBLE);
		 driverScreen.setVisibility(View.INVISIBLE);
		 
		 // Low-profile mode dims the system bars on both screens.
		 startScreen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		 driverScreen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		 
		 
		 rootFrame.addView(startScreen);
		 rootFrame.addView(driverScreen);
		 
		 showStartScreen();
		 
		 // Started here as well as bound in onResume, so the service keeps running between
		 // bindings.
		 startService(new Intent(this, USBJoyService.class));
		 
		 IntentFilter imeChanged = new IntentFilter();
		 imeChanged.addAction("android.intent.action.INPUT_METHOD_CHANGED");	
		 registerReceiver(imeReceiver, imeChanged);
		 
		 IntentFilter btChanged = new IntentFilter();
		 btChanged.addAction("android.bluetooth.adapter.action.STATE_CHANGED");	
		 registerReceiver(btStateReceiver, btChanged);
		 
		 // Constructed for its side effects only; the instance is not kept.
		 new LicenseValidator(this);
		 
		 JoyConfigStore.installSdCardPresets(this);
		 
		 // The first device refresh runs one second after creation.
		 scheduleRefresh();
	} // onCreate
	
	
	public ServiceConnection 	serviceConnection = new CenterServiceConnection(this); 
	public USBJoyService service = null;
	

	
	@Override
    public void onDestroy() {
     super.onDestroy();
     // Asks the service to resume before the binding is released; exceptions are dropped so the
     // receivers below are still unregistered.
     try {
    	 // `service` is null until the connection callback runs; the binding is released anyway.
    	 if (service != null) service.resume();
    	 unbindService(serviceConnection);
     }
     catch( Exception x) { }
     
     try {
	     if (imeReceiver!=null) unregisterReceiver(imeReceiver);
	     if (btStateReceiver!=null) unregisterReceiver(btStateReceiver);
     }
     catch( Exception x) { }
	} // onDestroy  
	 
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		super.onKeyDown(keyCode, event);
		
		// Only a Back press without Alt is handled. On the start screen it warns when the input
		// method is not the default and then finishes; on the driver screen it first saves the
		// current driver's config and then returns to the start screen.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			if (!event.isAltPressed())
			{
				if (screenState == 1)
				{
					if (isImeEnabledAsDefault()==false)
						Toast.makeText(USBJoystickCenter.appContext, "You have to enbale 'USBJoyIME'!", Toast.LENGTH_LONG).show();
					finish();
				}
				else {
				   if (currentDriver!=null) JoyConfigStore.saveJoystickConfig(appContext,currentDriver);
				   onBackFromDriver();
				   
				}
				
			  }
			}
	  // Returns false in every case, after super has seen the event.
	  return false;
	} // onKeyDown
	
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Binds on every resume; a failed bind is ignored.
        try { bindService(new Intent(this, USBJoyService.class), serviceConnection, Context.BIND_AUTO_CREATE);	} 
		catch( Exception x) { }

	} // onResume
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
	    super.onStop();	
	}
	
	private void scheduleRefresh() {
		// Runs StartDeviceRunnable after 1000 ms. It is called from onCreate, from
		// onSearchFinished and on each showStartScreen.
		new Handler().postDelayed(new StartDeviceRunnable(this), 1000);
	} // scheduleRefresh
	
	

	   // import/export driver
       
	public void importDriver(String importFileName)
	{
		// A name made only of spaces, e.g. "   ", becomes "" and is ignored; the import is also
		// skipped when no driver is selected.
		if (importFileName.replace(" ", "").trim().compareTo("") == 0) return;
		if (currentDriver==null) return;
		// Reading stops before the stored config overwrites the driver. The selection and focus
		// are then cleared, and setCurrentDriver re-evaluates the bindings and restarts reading if
		// there are any.
		currentDriver.stopReading();
		JoyConfigStore.importFromSdCard(appContext, currentDriver, importFileName);
	    currentDriver.selectedIndex = -1;
		currentDriver.focusIndex = null;
		setCurrentDriver(currentDriver);
	      
		// Keeps the last imported name under "importName" in the "LastImportName" preferences.
		SharedPreferences.Editor editor = appContext.getSharedPreferences("LastImportName", Context.MODE_PRIVATE).edit();
	    editor.putString("importName", importFileName);
	    editor.commit();
	}
	
	
	// help
	
	public void openMainHelp()
	{
		Intent intent = new Intent(this, USBJoystickCenterMainHelp.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	
	public void openDriverHelp()
	{
		Intent intent = new Intent(this, USBJoystickCenterDriverHelp.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	
	
	// screens
	
	private void onBackFromDriver() {
		// Nothing happens while no driver is selected; otherwise reading stops before driver mode
		// is left.
		if (currentDriver!=null) {
			currentDriver.stopReading();
			currentDriver.leaveDriverMode();
			showStartScreen();
		}
		
	} // onBackFromDriver
	
	
	final void startSearch() {
		// While a scan runs, the search button is disabled and every driver control is hidden, so
		// none of them can act on the device list as it is rebuilt.
		if (!scanning) {
			scanning = true;
			searchButton.setEnabled(false);
			createDriverButton.setVisibility(View.INVISIBLE);
			exportLayout.setVisibility(View.INVISIBLE);
			keysFrame.setVisibility(View.INVISIBLE);
			editDriverButton.setVisibility(View.INVISIBLE);
			importExportButton.setVisibility(View.INVISIBLE);
				
			searchButton.setImageResource(R.drawable.vertical_search_button_enabled);
			showPermissionStatus ("...");
			devicesList.addText("Scanning for USB...");
			
			// Starts the scan only once the service is bound.
			if (service!=null)	service.start(serviceHandler);

		}
	} // startSearch

	
	/**
	 * Restores the search button and rebuilds the list. The prompt depends on whether the service
	 * found any channels. Clearing scanning re-enables startSearch, and a new refresh is
	 * scheduled.
	 */
	final void onSearchFinished() {
		searchButton.setImageResource(R.drawable.vertical_search_button);
		refreshDeviceList();
		searchButton.setEnabled(true);
		if (service!=null && service.channels.size()>0) showSelectDevicePrompt();
		else {
			showConnectPrompt();
			devicesList.addText("No Devices found.");
		}
		scanning = false;
		scheduleRefresh();
	} // onSearchFinished
	
	
	private void refreshDeviceList() {
		if (service!=null) {
			// Rebuilds the gallery from the service's channels, in order. While the service is
			// unbound the old items stay.
			devicesList.clearItems();
			for( int i=0; i<service.channels.size(); i++) {
				devicesList.addDevice((JoystickThread) service.channels.elementAt(i));
			}
		}
	} // refreshDeviceList

	
	final void updateDriverList() {
		if (currentDriver!=null) {
			// Clears all key marks and then marks those used by the current bindings.
			keysList.resetAllKeys();
			keysList.markUsedKeys(currentDriver.bindings);
		}
	}
	
	final void openDriverScreen() {
		if (currentDriver!=null) {
			// Reading stops before enterDriverMode, and the screen switches only when a driver
			// exists.
			currentDriver.stopReading();
			currentDriver.enterDriverMode();
			showDriverScreen();
		}
	}
	
	
	final void toggleBluetooth() {
       if (hasBluetoothAdapter()) {
    	   
		   // An enabled adapter is turned off directly; turning it on goes through the system's
		   // request dialog (request code 0). Without an adapter nothing happens.
		   if (isBluetoothEnabled()) BluetoothAdapter.getDefaultAdapter().disable();
		   else {
				  Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				  startActivityForResult(enableBtIntent, 0);
		   }
       }
	} // toggleBluetooth 
	
	
	final void updateBtSwitch()
	{	
	   if (isBluetoothEnabled()) btSwitch.setImageResource(R.drawable.bt_switch_on);
       else btSwitch.setImageResource(R.drawable.bt_switch_off);	
	} // updateBtSwitch
	
	final void onTouchSwitchClick() {
	
		// The checks run in order: a missing add-on gets a message and its store page opened; an
		// installed add-on below version code 0x136 gets the too-old message; only otherwise is
		// the joystick manager toggled.
		if (isJoy2TouchInstalled()==false) {
			showAddOnMissing();
			openMarketPage();
		}
		else if (getJoy2TouchVersion() < 0x136) showAddOnTooOld();
		else if (service!=null) {
	   		// When not connected, it is first disconnected and stopped, then connected and started
	   		// again; when connected, it is only disconnected and stopped.
	   		if (!service.joystickManager.connected) {
	   			service.joystickManager.disconnect();
	   			service.joystickManager.stopJoystickService();
	   			service.joystickManager.connect();
				service.joystickManager.startJoystickService();
	   		}
	   		else {
	   			service.joystickManager.disconnect();
	   			service.joystickManager.stopJoystickService();
	   		}
		} // if service
	} // onTouchSwitchClick
	
	
	final void updateTouchSwitch() 
	{
	   if (service.joystickManager.connected) touchSwitch.setImageResource(R.drawable.touch_switch_on);
       else touchSwitch.setImageResource(R.drawable.touch_switch_off);   
	}
	

	final void chooseInputMethod() {
	    // With the input method enabled, the system picker opens; otherwise the input method
	    // settings open so it can be enabled first.
	    if (isImeEnabled()) {
		   InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		   imeManager.showInputMethodPicker();
	    }
	    else { 
	    	Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
        	startActivity(intent);
	    }
	}
	
	
	final void toggleAnalogMode() {
		// Flips the mode, saves it and shows the matching message before updating the switch.
		if (!analogKeyMode) {
			analogKeyMode = true;
			JoyConfigStore.saveAnalogOption(appContext,analogKeyMode);
			showAnalogOnMessage();
			
		}
		else {
			analogKeyMode = false;
			JoyConfigStore.saveAnalogOption(appContext,analogKeyMode);
			showAnalogOffMessage();
		}
	    updateAnalogSwitch();
	} // toggleAnalogMode 
	
	
	final void updateAnalogSwitch() {
		// Reads the stored value back, so the field, the switch image and the service all follow
		// what was saved.
		analogKeyMode = JoyConfigStore.loadAnalogOption(appContext);
		if (!analogKeyMode) analogSwitch.setImageResource(R.drawable.analog_switch_off);
		else analogSwitch.setImageResource(R.drawable.analog_switch_on);
		if (service!=null) service.setAnalogKeyMode(analogKeyMode);
	} // updateAnalogSwitch
	
	
	
	// BT/IME status
	
	public boolean isImeEnabled() {
	    // Searches the enabled input methods for a service name containing "USBJoyIME" and stops
	    // at the first match.
	    boolean found = false;
	    InputMethodManager imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    List <InputMethodInfo> infoList = imeManager.getEnabledInputMethodList();
	    for( int i=0; i< infoList.size(); i++) {
	    	InputMethodInfo methodInfo =infoList.get(i);
	    	if (methodInfo.getServiceName().contains("USBJoyIME")) {
	    		found=true;
	    		break;
	    	}
        } // for i
	    return found;
	} // isImeEnabled
	

	public boolean isBluetoothEnabled() {
	   if (hasBluetoothAdapter()) {
		   BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
		   return bluetoothAdapter.isEnabled();
	   }
	   return false;
	} // isBluetoothEnabled
	
	
    public boolean hasBluetoothAdapter() {
		BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
	    if (bluetoothAdapter!=null) return true;
	    else return false;
	} // hasBluetooth
  
	
    public boolean isImeEnabledAsDefault() {
    	ContentResolver resolver = this.getContentResolver();
    	// Compares the system's default input method setting by substring, so any name containing
    	// "USBJoyIME" counts.
    	String name = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
    	if (name.contains("USBJoyIME")) return true;
    	return false;
    } // isImeEnabledAsDefault
	
	
	// info text
	
	public void showInfo(String text) {
		// Like most status methods below, replaces the start-screen info line and slides it in
		// from 50 pixels above over 600 ms.
		startInfoText.setText(text);
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showPermissionStatus(String extra) {
		startInfoText.setText("Checking USB Device Permissions "+extra);
		animateIn (startInfoText, null, 50, 600);
	}
	
	
	public void showConnectPrompt() {
		startInfoText.setText("Connect your Joystick and press 'Search'");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showBtScanStatus(String extra) {
		startInfoText.setText("Scanning BT Devices "+extra);
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showNoBtMac() {
		startInfoText.setText("No BT MAC-Address. Insert BT Dongle first!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showPs3ScanStatus(String extra) {
		startInfoText.setText("Scanning BT PS3 Devices "+extra);
		animateIn (startInfoText, null, 50, 600);
	}
	
	
	public void showStickPrompt(String extra) {
		startInfoText.setText("!!! MOVE A X360 STICK to activate the Joystick !!! "+extra);
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showPs3Paired() {
		startInfoText.setText("PS3 Controller paired with BT PS3 Dongle!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showPs3PairFailed() {
		startInfoText.setText("PS3 Controller pairing failed!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showServiceStarting()
	{
		startInfoText.setText("Starting Joystick->Touch Service...");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showServiceTerminated()
	{
		startInfoText.setText("Joystick->Touch service Terminated!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showAddOnTooOld() {
		startInfoText.setText("This Joystick2Touch Add-On is to old!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showAddOnMissing() {
		startInfoText.setText("Joystick2Touch Add-On is not installed!");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showAnalogOffMessage() {
		startInfoText.setText("Analog-Key-Mode: OFF");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showAnalogOnMessage() {
		startInfoText.setText("Analog-Key-Mode: ON (for Mupen64, FPSe)");
		animateIn (startInfoText, null, 50, 600);
	}
	
	
	
	public void showSelectKeyPrompt() {
		startInfoText.setText("Select a Key to map a Joystick-Button.");
		animateIn (startInfoText, null, 50, 600);
	}
	
	public void showVirtualSelectPrompt() {
		// This prompt and the calibration prompt write to the driver screen's info line instead.
		driverInfoText.setText("Please select a virtual Joystick Button, Stick or Slider");
		animateIn (driverInfoText, null, 50, 600);
	}
	
	public void showCalibrationPrompt() {
		driverInfoText.setText("Stick Calibration: Move the stick to all edges!");
		animateIn (driverInfoText, null, 50, 600);
	}
	
	
	public void showCreateDriverPrompt() {
		startInfoText.setText("Press 'Create Driver' to create a Driver");
		animateIn (startInfoText, null, 50, 600);
	}
	
	
	public void showMapKeyPrompt() {
		startInfoText.setText("Press/Move a Button/Stick to map this key...");
		animateIn (startInfoText, null, 50, 600);
	}

	public void showSelectDevicePrompt() {
		startInfoText.setText("Please select an USB Joystick");
		animateIn (startInfoText, null, 50, 600);
	}
	
	
	public void hideDriverButtons() {
		if (currentDriver!=null) {
		  // Stops reading only while the driver is reading, then hides every driver control and
		  // resets the import/export icon.
		  if  (currentDriver.isReading()==true) currentDriver.stopReading();
		}
		importFrame.setVisibility(View.INVISIBLE);
		exportLayout.setVisibility(View.INVISIBLE);
		keysFrame.setVisibility(View.INVISIBLE);
		editDriverButton.setVisibility(View.INVISIBLE);
		importExportButton.setVisibility(View.INVISIBLE);
		importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
	}

	
	private void animateIn(Object view1, Object view2, int distance, long time) {
       	// The first view slides down from -distance to its place, and the second slides from its
       	// place down by distance. With setFillAfter(false) both return to their layout positions
       	// when the animation ends. For the info text: 50 px above to 0 over 600 ms.
       	Animation animation = new TranslateAnimation(0.0f, 0.0f, -distance, 0.0f);
	  	animation.setDuration(time);
	  	animation.setFillAfter(false);
	  	
	  	Animation animation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, distance);
	  	animation2.setDuration(time);
	  	animation2.setFillAfter(false);
	    
	    
	    
		((View) view1).startAnimation(animation);
		if (view2!=null) 	((View) view2).startAnimation(animation2);
	}

	private void animateOut(Object view1, Object view2, int distance, long time) {
		// The reverse of animateIn: the first view moves up from its place by distance, and the
		// second rises from distance below into place.
		Animation animation = new TranslateAnimation(0.0f, 0.0f,  0.0f, -distance);
	  	animation.setDuration(time);
	  	animation.setFillAfter(false);
	  	
	  	Animation animation2 = new TranslateAnimation(0.0f, 0.0f, distance, 0.0f);
	  	animation2.setDuration(time);
	  	animation2.setFillAfter(false);
	  	
	    
		((View) view1).startAnimation(animation);
		if (view2!=null) 	((View) view2).startAnimation(animation2);
	} // animateOut
	
	private void animateOutSafely(Object view1, Object view2, int distance, long time) {
		// Any exception from the animation, e.g. a failed cast to View, is dropped, so a screen
		// switch still completes.
		try
		{	
			animateOut( view1,  view2,  distance,  time);
		}
		catch( Exception x) { }
	} // animateOutSafely
	
	
	private void animateInSafely(Object view1, Object view2, int distance, long time) {
		try
		{	
			animateIn( view1,  view2,  distance,  time);
		}
		catch( Exception x) { }
	} // animateInSafely
	
	
	final void updateKeysList(Vector matches) {
		if (currentDriver==null) return;
		keysList.updateKeyStates(matches);
	} // updateKeysList
	
	private void setAnalyseLevel(int size) {
        // Sets the grid slider's range to the buffer length.
        analyseView.slider.setRange(size);	
	}
	
	private int getJoy2TouchVersion()
	{
		// Stays 0 when the add-on package is not among the launcher activities or its info cannot
		// be read, so it also fails the version check.
		int version = 0;
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);

	    for (int i = 0; i < apps.size(); i++) {
            ResolveInfo info = apps.get(i);
            // Only the first launcher activity of the package is used; the loop breaks after it.
            if (info.activityInfo.packageName.compareTo("com.jaltaro.joy2touch")!=0) continue;
	    	
 	        try {
 	        	PackageInfo pInfo = getPackageManager().getPackageInfo(info.activityInfo.packageName, 0);
			    version = pInfo.versionCode;
 	        } catch (PackageManager.NameNotFoundException e) {
 			    e.printStackTrace();
 	        }
 	    	break;
	    } // for i
		return version;
	} // getJoy2TouchVersion
	
	
	private boolean isJoy2TouchInstalled()
	{
	    boolean found = false;
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    final List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);

	    for (int i = 0; i < apps.size(); i++) {
	         ResolveInfo info = apps.get(i);
	         if (info.activityInfo.packageName.compareTo("com.jaltaro.joy2touch")==0) {
	        	 found = true;
	        	 break;
	         }
	    } // for i
	    return found;
	} // isJoy2TouchInstalled
	
	
	
	
	
	private void openMarketPage()
	{
		// Opens the add-on's store page through a view intent.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.jaltaro.joy2touch"));
		startActivity(browserIntent);
		
	} // openMarketPage
	
	
	final void showDriverScreen() {
		
		// The start screen moves up by the screen height while the driver screen rises from below
		// into place over 500 ms.
		startScreen.setVisibility(View.INVISIBLE);
		driverScreen.setVisibility(View.VISIBLE);
		
	    animateOutSafely(startScreen, driverScreen, screenHeight, 500);
		
		screenState = 2;
		
		// First call only: looks up the driver-screen views, attaches the grid and starts the poll
		// runnable.
		if (!driverScreenInitialized) {
			backButton = (ImageView) findViewById(R.id.imageView_back_button);
			backButton.setOnClickListener(new ExportClickListener(this));
			
			driverHelpButton = (ImageView) findViewById(R.id.imageView_driverscreen_help);
			driverHelpButton.setOnClickListener(new ShowDialogClickListener(this));
			
			
			driverInfoText = (TextView) findViewById(R.id.textview_info_driverscreen);
			controlGallery = new ControlGallery(this,this);
			controlGallery.setSpacing(-12);
			analyseView = new LedGridView(this, this);
			
			analyseFrame = (FrameLayout) findViewById(R.id.analyse_frame);
			analyseFrame.addView(analyseView);
		
			driverScreenInitialized = true;
			
			handler.postDelayed(updateRunnable, 100);
		} // if !driverScreenInitialized
		

		controlGallery.refreshControls(currentDriver);
		// This method needs currentDriver to be set; openDriverScreen only calls it when it is.
		int packetSize = currentDriver.writePacketSize;
		int bufferSize = currentDriver.getBufferLength();
		// With no stored buffer length, the report's packet size is used instead, so a driver with
		// zero for both gets an empty grid.
		if (bufferSize==0) bufferSize = packetSize;
		setAnalyseSize(bufferSize);
		setAnalyseLevel(bufferSize);
		// Mode 1 is the button prompt.
		setModeInfo (1);
		
	} // showDriverScreen
	
	
	final void showStartScreen() {
		startScreen.setVisibility(View.VISIBLE);
	    driverScreen.setVisibility(View.INVISIBLE);
	    
	    // The first call comes from onCreate before any setup, so it skips the animation.
	    if  (startScreenInitialized) animateInSafely (startScreen, driverScreen, screenHeight, 500);
	    screenState = 1;
	    
	    if (!startScreenInitialized) {
		    
	    	imeSwitch = (ImageView) findViewById(R.id.imageView_ime_schalter);
		    btSwitch = (ImageView) findViewById(R.id.imageView_bt_schalter);
		    analogSwitch = (ImageView) findViewById(R.id.imageView_analogstick_schalter);
		    touchSwitch = (ImageView) findViewById(R.id.imageView_touch_schalter);
		    startHelpButton = (ImageView) findViewById(R.id.imageView_startscreen_help);
		    searchButton = (ImageView) findViewById(R.id.imageView_search_button);
		    editDriverButton = (ImageView) findViewById(R.id.imageView_edit_driver);
		    importExportButton = (ImageView) findViewById(R.id.imageView_import_export_driver);
		    exportTextField = (EditText) findViewById(R.id.export_textfield);
		    exportTextFieldButton = (ImageView) findViewById(R.id.export_textfield_button);
		    devicesFrame = (FrameLayout) findViewById(R.id.devices_frame);
		    keysFrame = (FrameLayout) findViewById(R.id.keys_frame);
		    exportLayout = (LinearLayout) findViewById(R.id.export_layout);
		    importFrame = (FrameLayout) findViewById(R.id.import_frame);
		    createDriverButton  = (ImageButton) findViewById(R.id.imageButton_make_driver); 
		    startInfoText = (TextView) findViewById(R.id.textview_info_startscreen);
		    
		    
		    startHelpButton.setOnClickListener( new FirstClickListener(this));
		    
		    updateImeSwitch();
		    imeSwitch.setOnClickListener( new DoClickListener(this));
		    
		    updateBtSwitch();
		    btSwitch.setOnClickListener( new BluetoothSwitchClickListener(this));
		    
		    updateAnalogSwitch();
		    analogSwitch.setOnClickListener( new FlipClickListener(this));
		    
		    touchSwitch.setOnClickListener( new MenuClickListener(this));
		    
		    searchButton.setOnClickListener( new RegisterClickListener(this));
		    
		    editDriverButton.setOnTouchListener( new DriverTouchListener(this));
		    
		    importExportButton.setOnTouchListener( new ImportExportTouchListener(this));
		    
		    exportTextFieldButton.setOnTouchListener( new ExportNameTouchListener(this));
		    
		    createDriverButton.setOnClickListener(new ConfirmClickListener(this));
		    createDriverButton.setVisibility(View.INVISIBLE);
		    
		    devicesList  = new JoystickGallery(this,this);
		    devicesList.setSpacing(-12);
		    devicesFrame.addView(devicesList);
		    
		    keysList  = new KeyGallery(this,this);
		    keysList.setSpacing(-12);
		    keysFrame.addView(keysList);
		    keysFrame.setVisibility(View.INVISIBLE);
		    
		    importList  = new DeviceGallery(this,this);
		    importList.setSpacing(-12);
		    importFrame.addView(importList);
		    
		    
		    exportLayout.setVisibility(View.INVISIBLE);
		    importFrame.setVisibility(View.INVISIBLE);
		    editDriverButton.setVisibility(View.INVISIBLE);
		    importExportButton.setVisibility(View.INVISIBLE);
		    
		    startScreenInitialized = true;
	    }
	    else {
	    	// Later calls come back from the driver screen, so the current driver is applied again
	    	// and its used keys are marked.
	    	this.setCurrentDriver(currentDriver);
	    	keysList.markUsedKeys(currentDriver.bindings);
	    }
	    
		 // Each time the start screen is shown, another device refresh is scheduled.
		 scheduleRefresh();
	} // showStartScreen

	
	
	
	
	public void setCurrentDriver(JoystickThread newDriver)
	{
			// The previous driver stops reading before it is replaced; import and export panels
			// count as closed again.
			if (currentDriver!=null) currentDriver.stopReading();
			currentDriver = newDriver;
			importListShown = false;
		    exportFormShown = false;
		    
    	    // A driver with no bindings first tries the default preferences; only if it still has
    	    // none is the create-driver prompt shown.
    	    if (currentDriver.bindings.size()==0) JoyConfigStore.importDefaultPrefs(this, currentDriver);
		    
		    // Needs a non-null driver. With no bindings, only the create button is shown. With
		    // bindings, the keys, edit and import/export controls are shown and reading starts.
		    if (currentDriver.bindings.size()==0) {
		    	showCreateDriverPrompt();
		    	createDriverButton.setVisibility(View.VISIBLE);
		    	importFrame.setVisibility(View.INVISIBLE);
		    	exportLayout.setVisibility(View.INVISIBLE);
		    	keysFrame.setVisibility(View.INVISIBLE);
		    	editDriverButton.setVisibility(View.INVISIBLE);
		    	importExportButton.setVisibility(View.INVISIBLE);
		    	importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
		    }
		    else {  
		    	showSelectKeyPrompt();
		    	
		    	createDriverButton.setVisibility(View.INVISIBLE);
		    	importFrame.setVisibility(View.INVISIBLE);
		    	exportLayout.setVisibility(View.INVISIBLE);
		    	keysFrame.setVisibility(View.VISIBLE);
		    	editDriverButton.setVisibility(View.VISIBLE);
		    	importExportButton.setVisibility(View.VISIBLE);
		    	importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
		    	updateDriverList();
	    	   	currentDriver.startReading();
	    	   	
		    }
	} // setCurrentDriver
	
	
	final void updateImeSwitch() { 
	
	if (isImeEnabledAsDefault()) imeSwitch.setImageResource(R.drawable.switch_on);
    	else imeSwitch.setImageResource(R.drawable.switch_off);
		
	} // updateIME
	
	
	public void pairWithDongle(JoystickThread driver) {
		devicesList.setButtonYellow();
		
		// A missing dongle address, or one equal to the fixed string compared here, shows the
		// no-address message and leaves the button yellow. Otherwise the button turns green or red
		// according to driver.service.verifyDongleAddress.
		if (this.service!=null && (service.getDongleAddress()==null || service.getDongleAddress().compareTo("00:00:00:00:00:00")==0 )) {
			showNoBtMac();
		}
		else  if (driver.service.verifyDongleAddress(driver)) {
			showPs3Paired();
			devicesList.setButtonGreen();
		}
		else {
			showPs3PairFailed();
			devicesList.setButtonRed();
		}
		    	
		// Whatever the result, ScanRunnable runs after 50 ms and ConnectionRunnable after 1500 ms.
		new Handler().postDelayed(new ScanRunnable (this), 50);
		new Handler().postDelayed(new ConnectionRunnable (this), 1500);
	} // pairWithDongle
	
	
	public void setAnalyseSize(int bufferSize)
	{
		if (currentDriver!=null) currentDriver.setBufferLength(bufferSize);
		
		// Eight zeroed cells per buffer unit, e.g. a length of 64 gives 512 cells. The driver's
		// buffer length is updated first.
		int[] emptyBuffer = new int[bufferSize*8];
		for( int i=0; i<bufferSize*8; i++) {
		     emptyBuffer[i] = 0;
		}
		
		analyseView.setBuffer(emptyBuffer);
		analyseView.invalidate();
	} // setAnalyseSize
	
	public void setModeInfo(int modeId) {
		// 1 is a button, 2 an analog stick and 3 a slider. Any other id keeps the old text but
		// still animates it.
		if (modeId == 1) driverInfoText.setText("Touch the relevant 'bits' while you 'pressing' the physical button");
		else if (modeId == 2) driverInfoText.setText("Touch the relevant 'bits' for your physical analog stick");	
		else if (modeId == 3) driverInfoText.setText("Touch the relevant 'bits' for your physical slider");	
		animateIn (driverInfoText, null, 50, 600);
		
	} // setModeInfo
	
	
	public void setSelectedControl(JoystickData control) {
    	// Keeps the control and passes it to the grid, which shows it.
    	selectedControl = control;
    	analyseView.setControl(selectedControl);
     }


	// static util methods 
	
	public static String lookupVendorName(int deviceVendorId)
	{		
		// four hex digits, as the file writes them
		String deviceVendorStr = String.format("%04x", deviceVendorId);
		// Reads the asset line by line and returns at the first match. A read error, or reaching
		// the end without a match, returns "Unknown"; the stream is closed either way.
		InputStream inputStream = null;
		
		try {
			AssetManager am = appContext.getAssets();
	    	inputStream  = am.open("usb_device_ids.txt");
			
	    	DataInputStream in = new DataInputStream(inputStream );
	    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	 
	    	String lineStr;
	    	while ((lineStr = br.readLine()) != null)   {
	    		// Lines under six characters and tab-indented product lines are skipped, so only
	    		// vendor lines are matched.
	    		if (lineStr.length()<6) continue;
	    		if (lineStr.charAt(0)=='\t') continue;
	    		
	    		// The digits may appear anywhere in the line. E.g. vendor 0x1234 gives "1234"; the
	    		// line "1234  Vendor Name" yields substring(5) " Vendor Name", trimmed to "Vendor
	    		// Name".
	    		if (lineStr.contains(deviceVendorStr)==true) {		
		        		// Vendor found					        
		        	return lineStr.substring(lineStr.indexOf(deviceVendorStr)+5).trim();
	    		}
	    	} // while readLine
		}
		catch (IOException x) { }
		finally {
			try { if (inputStream != null) inputStream.close(); } catch (IOException x) { }
		}
    	return "Unknown";	
	} // lookupVendorName
	
	
	public static String lookupDeviceName(int deviceVendorId, int deviceProductId)
	{		
		
		// Finds the vendor line as lookupVendorName does, then searches only the tab-indented
		// lines that follow it.
		boolean vendorFound = false;
		String deviceVendorStr = String.format("%04x", deviceVendorId);
		// Left-pads the product id with zeros and keeps the last four hex digits, so 0x1a becomes
		// "001a" and 0x12345 becomes "2345". The vendor id is padded to four digits too, so 0x45e
		// becomes "045e".
		String deviceProductStr = "0000000000"+Integer.toHexString(deviceProductId);
		deviceProductStr = deviceProductStr.substring(deviceProductStr.length()-4);
		InputStream inputStream = null;
		
		try {
			AssetManager am = appContext.getAssets();
	    	inputStream  = am.open("usb_device_ids.txt");
			
	    	DataInputStream in = new DataInputStream(inputStream );
	    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	 
	    	String lineStr;
	    	while ((lineStr = br.readLine()) != null)   {
	    		if (lineStr.length()<6) continue;
	    		if (lineStr.charAt(0)=='\t') continue;
	    		
	    		if (lineStr.contains(deviceVendorStr)==true) {		
	    			// Vendor found
		    		vendorFound = true;		    	
		    		break;		        
	    		}
	    	} // while readLine
		    	
	    	if (vendorFound) {
	    		 // product lines of a vendor are indented with a tab
	    		 while ((lineStr = br.readLine()) != null)   {
	    			 // The first line without a leading tab ends this vendor's block, so products
	    			 // of later vendors are never matched.
	    			 if (lineStr.charAt(0)!='\t') break;
	    			 
	    			 
		    		 if (lineStr.contains(deviceProductStr)==true) {		
				        	// Product found
						    lineStr = lineStr.replaceAll("\\t", "").replaceAll("  ", "");
				        	// E.g. "\t5678  Pad Name" loses its tab and double spaces to become
				        	// "5678Pad Name", and substring(4) leaves "Pad Name".
				        	return lineStr.substring(4).trim();		    				
		    		 }
	    		 } 
	    	} // if vendorFound
	    } // try
		catch (Exception x) {
			// An exception here is printed and the fallbacks below are used.
			x.printStackTrace();
		}
		finally {
			try { if (inputStream != null) inputStream.close(); } catch (IOException x) { }
		}
	    	
		
		// With no product match, the vendor name plus " Joystick" is returned when the vendor is
		// known.
		try {
			String vendorName = lookupVendorName(deviceVendorId);
		    if (vendorName.compareTo("Unknown")!=0) return vendorName+" Joystick"; 
		    	
		}
		catch (Exception x) { x.printStackTrace(); }
		
		
	
	    // The ids are printed in decimal, e.g. 0x1234 and 0x5678 give "Unknown USB Joystick
	    // (4660/22136)".
	    return "Unknown USB Joystick ("+deviceVendorId+"/"+deviceProductId+")";
	} // lookup USB device_ids.txt Text

	
} // class USBJoystickCenter
