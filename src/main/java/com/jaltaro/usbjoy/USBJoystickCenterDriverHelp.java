/*
 * Runs a full-screen activity with no title bar that shows the driver help layout in a scroll
 * view, placed on an empty frame layout.
 */
package com.jaltaro.usbjoy;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ScrollView;

public class USBJoystickCenterDriverHelp extends Activity {
    ScrollView helpView;
    LayoutInflater inflater;
    Display display;
    FrameLayout layout;
    int screenWidth;
    int screenHeight;
	
    int offsetX;
    int offsetY;
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		boolean smallDevice = false;
		// A screen counts as small only when both sides are under 1024 by 600; an 800 by 1280
		// portrait screen still counts as large.
		if (screenWidth < 1024 && screenHeight < 600) smallDevice = true;

		// Centres a 750-pixel panel: a 1280-wide screen gives 640 - 375 = 265, so the panel spans
		// 265 to 1015.
		offsetX = (screenWidth / 2) - 375;
		offsetY = 90;
		
		if (smallDevice) {
			offsetX = 20;
			offsetY = 10;
		}
		
		layout = new FrameLayout(USBJoystickCenterDriverHelp.this);
		layout.setLayoutParams(new Gallery.LayoutParams(screenWidth, screenHeight));
		setContentView(layout);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		helpView = (ScrollView) inflater.inflate(R.layout.help_driver, null);
		// The height leaves offsetY free above and below, for example 800 - 180 = 620 on a large
		// screen or 480 - 20 = 460 on a small one.
		if (!smallDevice) helpView.setLayoutParams(new FrameLayout.LayoutParams(750, screenHeight - offsetY*2));
		else helpView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenHeight - offsetY*2));
		helpView.setX(offsetX);
		helpView.setY(offsetY);
		layout.addView(helpView);		
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
