/*
 * Runs the two full-screen overlays of the IR pointer, touch mode and calibration, and turns IR
 * reports into cursor positions. Overlay views are built on the calling thread, while adding,
 * removing and updating them is posted to a handler on the main looper; the shown flags change at
 * once. handleIrReport scales the raw IR coordinates by sensitivity and offsets and posts cursor
 * moves. cursorView is replaced by whichever overlay was built last, and move, press and release
 * act on that view. The three calibration values are loaded from JoyConfigStore at construction
 * and saved when calibration is toggled off.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class ReceiverManager {
	
	USBJoyService service;
	private View cursorView;
	private View deleteButton;
	
	boolean touchModeShown = false;
	boolean calibrationShown = false;
	
	TouchModeView touchView;
	CalibrationView calibrationView;
	
	float sensitivity = 1.5f;
	int xOffset = 0;
	int yOffset = 0;
	
	/**
	 * Stays -1 until the first move; after that it holds the last position handed to moveCursor,
	 * before the 45 px centring shift.
	 */
	public int cursorX = -1;
	public int cursorY = -1;
	
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Zero until showCalibration fills them; CalibrationView's drawing and the button positions
	 * read them.
	 */
	int calibrationWidth = 0;
	int calibrationHeight = 0;
	int calibrationLeft = 0;
	int calibrationTop = 0;
	int minusColumnX = 0;
	int plusColumnX = 0;
	int sensitivityRowY = 0;
	int xOffsetRowY = 0;
	int yOffsetRowY = 0;
	
	public ReceiverManager(USBJoyService parent)
	{
		service = parent;
		sensitivity = JoyConfigStore.loadWiiSensitivity(parent);
		xOffset = JoyConfigStore.loadOffsetX(parent);
		yOffset = JoyConfigStore.loadOffsetY(parent);
	}
	
	/**
	 * The 45 px shift is half the 90 px cursor, so the circle centres on (x, y). This runs on the
	 * main thread through MoveCursorTask, which also absorbs the exception thrown while no overlay
	 * has created cursorView.
	 */
	final void moveCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
		cursorView.setTranslationX(x - 45);
		cursorView.setTranslationY(y - 45);
	}
	
	private void showTouchMode()
	{
		// The flag stops a second window from being added while one is shown.
		if (!touchModeShown)
		{
			touchModeShown = true;
			createTouchView();
			mainHandler.post(new ShowTouchModeTask(this));
		}
	}
	
	private void createTouchView() {
		try {
			touchView = new TouchModeView(this, service);
			cursorView = new FrameLayout(service);
			cursorView.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
			cursorView.setBackgroundResource(R.drawable.wii_circle);
			cursorView.setTranslationX(50);
			cursorView.setTranslationY(50);
			touchView.addView(cursorView);

		} catch (Exception e) { }
	}
	
	
	
	final void addTouchView() {
		try  {
			// FLAG_NOT_TOUCHABLE lets touches pass to the windows below, and FLAG_NOT_FOCUSABLE
			// leaves key input to them; any WindowManager failure is swallowed.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(touchView, params);
		} catch (Exception e) { }

	}
	
	private void hideTouchMode()
	{
		// Clears the flag and posts the removal even when nothing is shown; removeView then
		// throws, and removeTouchView's catch absorbs it.
		touchModeShown = false;
		mainHandler.post(new RemoveTouchModeTask(this));
	}
	final void removeTouchView()
	{
		try {
			WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(touchView);
		} catch (Exception e) {}
	}
	
	
	
	private void showCalibration() {
		if (service != null)
		{
			calibrationWidth = 600;
			calibrationHeight = 450;
			
			
			// Centres the 600 x 450 card: on a 1280 x 720 screen, left = 640 - 300 = 340 and top =
			// 360 - 225 = 135. The geometry is recomputed on every call, even when the card is
			// already shown.
			calibrationLeft = service.screenWidth/2 - calibrationWidth/2;
			calibrationTop = service.screenHeight/2 - calibrationHeight/2;
			minusColumnX = 50;
			plusColumnX = calibrationWidth - 130;
			sensitivityRowY = 50;
			xOffsetRowY = 180;
			// Rows are 130 px apart and 80 px tall, so the last row ends at 390, inside the 450 px
			// card.
			yOffsetRowY = 310;
			
			if (!calibrationShown)
			{
				calibrationShown = true;
				createCalibrationView();
				mainHandler.post(new ShowCalibrationTask(this));
			}
			
		}
	}
	
	private void createCalibrationView()
	{
		View circle;
		try {
			calibrationView = new CalibrationView(this, service);
			circle = new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_minus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + minusColumnX);
			circle.setTranslationY(calibrationTop + sensitivityRowY);
			circle.setOnTouchListener(new DecreaseSensitivityListener(this));
			calibrationView.addView(circle);
			
			circle = new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_plus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + plusColumnX);
			circle.setTranslationY(calibrationTop + sensitivityRowY);
			circle.setOnTouchListener(new IncreaseSensitivityListener(this));
			calibrationView.addView(circle);
			
			circle =  new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_minus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + minusColumnX);
			circle.setTranslationY(calibrationTop + xOffsetRowY);
			circle.setOnTouchListener(new DecreaseXOffsetListener(this));
			calibrationView.addView(circle);
			
			circle = new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_plus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + plusColumnX);
			circle.setTranslationY(calibrationTop + xOffsetRowY);
			circle.setOnTouchListener(new IncreaseXOffsetListener(this));
			calibrationView.addView(circle);
			
			circle =  new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_minus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + minusColumnX);
			circle.setTranslationY(calibrationTop + yOffsetRowY);
			circle.setOnTouchListener(new DecreaseYOffsetListener(this));
			calibrationView.addView(circle);
			
			circle = new View(service);
			circle.setBackgroundResource(R.drawable.calibration_settings_circle_plus);
			circle.setLayoutParams(new FrameLayout.LayoutParams(80, 80));
			circle.setTranslationX(calibrationLeft + plusColumnX);
			circle.setTranslationY(calibrationTop + yOffsetRowY);
			circle.setOnTouchListener(new IncreaseYOffsetListener(this));
			calibrationView.addView(circle);
			
			// The 50 px close button is centred on the card's top-left corner.
			deleteButton =  new View(service);
			deleteButton.setLayoutParams(new FrameLayout.LayoutParams(50, 50));
			deleteButton.setBackgroundResource(R.drawable.delete_button);
			deleteButton.setTranslationX(calibrationLeft - 25);
			deleteButton.setTranslationY(calibrationTop - 25);
			deleteButton.setOnTouchListener(new CloseCalibrationListener(this));
			calibrationView.addView(deleteButton);
			
			// Added last so the cursor draws above the buttons; it replaces any touch-mode cursor
			// held in cursorView.
			cursorView = new View(service);
			cursorView.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
			cursorView.setBackgroundResource(R.drawable.wii_circle);
			cursorView.setTranslationX(50);
			cursorView.setTranslationY(50);
			calibrationView.addView(cursorView);
			
		} catch (Exception e) {}	
	}

	final void addCalibrationView() {
		try
		{
			// Unlike the touch overlay, this window stays touchable, so the plus, minus and close
			// buttons receive touches.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, 
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(calibrationView, params);
		}
		catch (Exception e) {}
	}
	
	final void hideCalibration()
	{
		calibrationShown = false;
		mainHandler.post(new RemoveCalibrationTask(this));
	}
	
	final void removeCalibrationView()
	{
		try {
			WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(calibrationView);
		} catch (Exception e) {}
	}
	
	public void hideOverlays()
	{
		try {
			hideTouchMode();
			hideCalibration();
		}
		catch (Exception e) {}
	}
	
	public void handleIrReport(byte[] reportData) {
		// Reports are dropped while no overlay is shown.
		if (!touchModeShown && !calibrationShown) return;
		
		// Byte 0 is read as unsigned (-1 becomes 255), and bits 4-5 of byte 2 become bits 8-9,
		// giving a 10-bit value from 0 to 1023.
		int x = (short)(reportData[0] >= 0 ? reportData[0] : 256 + reportData[0]);
		x += (short)((reportData[2] & 0x30) << 4);
		// Mirrored horizontally.
		x = 1024 - x;
		
		int y = (short)(reportData[1] >= 0 ? reportData[1] : 256 + reportData[1]);
		// Bits 6-7 of byte 2 supply bits 8-9 of y.
		y += (short)((reportData[2] & 0xc0) << 2);
		// The mirrored x of 1 together with y of 1023 (all bits set: no IR point) is dropped, so
		// no cursor move is posted for it.
		if (x == 1024 - 1023 && y == 1023) return;
		// Worked example with sensitivity 1.5 on a 1280 x 720 screen: x = 612 becomes 100, then
		// 662, then 827; y = 384 becomes 0, then 384, then 360. The offsets are added after
		// scaling, in screen pixels.
		x -= 512; y -= 384;
		x = (int)(x * sensitivity + 512.0f);
		y = (int)(y * sensitivity + 384.0f);
		x = (int)(x * (service.screenWidth / 1024.0f));
		y = (int)(y * (service.screenHeight / 768.0f));
		x += xOffset; y += yOffset;
		mainHandler.post(new MoveCursorTask(this, x, y));
	}

	public void toggleCalibration() {
		if (!calibrationShown)
		{
			// Opening calibration hides touch mode first; closing it returns to touch mode and
			// stores the three values.
			if (touchModeShown) hideTouchMode();
			showCalibration();
		}
		else
		{
			hideCalibration();
			showTouchMode();
			JoyConfigStore.saveWiiSensitivity(service, sensitivity);
			JoyConfigStore.saveOffsetX(service, xOffset);
			JoyConfigStore.saveOffsetY(service, yOffset);
		}
		
	}
	
	public void toggleTouchMode() {
		// Touch mode toggles after any open calibration is hidden, and the calibration values are
		// not saved on this path.
		if (calibrationShown) hideCalibration();
		if (!touchModeShown) showTouchMode();
		else hideTouchMode();
	}
	
	public boolean isOverlayShown()
	{
		return calibrationShown || touchModeShown;
	}

	public void pressCursor() {
		// Posted so the drawable swap runs on the main thread; showPressedCursor skips it while no
		// cursor view exists.
		mainHandler.post(new PressCursorTask(this));
		
	}

	public void showPressedCursor() {
		if (cursorView != null)
		{
			cursorView.setBackgroundResource(R.drawable.wii_circle_pressed);
		}
	}
	
	public void releaseCursor() {
		mainHandler.post(new ReleaseCursorTask(this));	
	}

	public void showReleasedCursor() {
		if (cursorView != null)
		{
			cursorView.setBackgroundResource(R.drawable.wii_circle);
		}
	}

}
