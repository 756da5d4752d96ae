package com.jaltaro.usbjoy;

import android.hardware.usb.UsbEndpoint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.BitSet;

/**
 * One binding of a driver: a button, stick or slider, the report bits it reads, the keys it sends
 * and its live state. The defaults are those of JoyConfigStore.loadJoystickConfig.
 */
public class JoystickData {

	// saved (JoyConfigStore)
	int vendorId = -1;
	int productId = -1;
	int buttonType = -1;		// 1 button, 2 stick, 3 slider
	boolean mouseMode = false;	// stick in mouse mode
	int keyCode = -1;
	int metaKeyCode = 0;
	long minX = 0;
	long scaledMinX = 0;
	long maxX = 0;
	long scaledMaxX = 0;
	long minY = 0;
	long scaledMinY = 0;
	long maxY = 0;
	long scaledMaxY = 0;
	int keyCodeXMin = -1;
	int keyCodeXMax = -1;
	int keyCodeYMin = -1;
	int keyCodeYMax = -1;
	boolean stickFlipXAxis = false;
	boolean stickFlipYAxis = false;
	int stickRadius = 100;
	int sliderSpeed = 5;
	long sliderMax = 0;
	long sliderDeadZone = 0;
	boolean sliderFlipAxis = false;
	float scaleFactor = 2.5f;	// dead zone point
	boolean joy2TouchSet = false;
	int touchScreenXSize = -1;
	int touchScreenYSize = -1;
	int touchXPos = -1;
	int touchYPos = -1;
	int touchStickMode = 0;

	// report bits: mask and the values they must have
	private BitSet bits = new BitSet();
	/**
	 * For a button, this holds the report's bits under the mask while it is pressed; see
	 * LedGridView.onTouchEvent.
	 */
	private BitSet extraBits = new BitSet();
	// bytes the mask covers, from the first one that is not zero
	int activeLength = 0;
	int firstNonZero = 0;

	// live state
	boolean pressed = false;
	// past the dead zone at x min, x max, y min, y max; a slider past its dead zone
	boolean pressedXMin = false;
	boolean pressedXMax = false;
	boolean pressedYMin = false;
	boolean pressedYMax = false;
	boolean sliderPressed = false;
	/**
	 * Replaced, not written into, by updateRange.
	 */
	int[] lastValues = new int[2];

	// touch state (JoystickManager)
	boolean tapPending = true;
	boolean stickMoveRunning = false;
	boolean stickMoveStopped = false;
	boolean stickRepeatRunning = false;
	boolean stickRepeatStopped = false;
	boolean flagAr = false;
	boolean pressRepeatStopped = false;
	boolean pressRepeatRunning = false;
	long lastTime = -1L;
	int historyCount = 0;
	float stickMoveX = 0.0f;
	float stickMoveY = 0.0f;
	int[] historyX = new int[51];
	int[] historyY = new int[51];

	// semi-key mode (USBJoyIME)
	boolean semiKeyMode = false;
	int startX = 0;
	int startY = 0;
	int offsetX = -1;
	int offsetY = -1;
	boolean pollActive = false;
	boolean pollDone = false;
	boolean syncActive = false;
	boolean syncDone = false;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;

	// views (ControlAdapter)
	FrameLayout container;
	TextView label;
	View topView;
	View calibrationButton;
	View deleteButton;
	ImageView deadZoneLine;
	ImageView deadZoneKnob;
	int iconId = 0;
	int highlightIconId = 0;

	public BitSet getBits() {
		return bits;
	}

	public BitSet getExtraBits() {
		return extraBits;
	}

	public void setExtraBits(BitSet extraBits) {
		this.extraBits = extraBits;
	}

	/**
	 * Also works out which bytes the mask covers, for ByteUtils.decodeIntPair and decodeValue.
	 */
	public void setBits(BitSet bits) {
		this.bits = bits;
		activeLength = 0;
		firstNonZero = 0;
		if (bits.length() > 0) {
			firstNonZero = bits.nextSetBit(0) / 8;
			// Example: bits 10 to 20 set give firstNonZero 10 / 8 = 1 and activeLength 20 / 8 - 1
			// + 1 = 2, which covers bytes 1 and 2. An empty mask leaves both at 0.
			activeLength = (bits.length() - 1) / 8 - firstNonZero + 1;
		}
	}

	public boolean isPressed() {
		return pressed;
	}

	/**
	 * Stick: widens the calibrated range with the values, puts the dead zone at range /
	 * scaleFactor and sets the direction flags.
	 */
	public void updateRange(int[] values) {
		if (values[0] < minX) minX = values[0];
		if (values[0] > maxX) maxX = values[0];
		if (values[1] < minY) minY = values[1];
		if (values[1] > maxY) maxY = values[1];
		// The cast truncates toward zero. With scaleFactor 2.5 and maxX 200, scaledMaxX is 80, so
		// an x above 80 sets pressedXMax.
		scaledMinX = (long) (minX / scaleFactor);
		scaledMaxX = (long) (maxX / scaleFactor);
		scaledMinY = (long) (minY / scaleFactor);
		scaledMaxY = (long) (maxY / scaleFactor);
		// The reference is kept, not copied; JoystickThread.update compares the previous array
		// against this one.
		lastValues = values;
		pressedXMin = values[0] < scaledMinX;
		pressedXMax = values[0] > scaledMaxX;
		pressedYMin = values[1] < scaledMinY;
		pressedYMax = values[1] > scaledMaxY;
	}

	/**
	 * Slider: widens the maximum with the value, puts the dead zone at max / scaleFactor and sets
	 * sliderPressed.
	 */
	public void updateSliderRange(long value) {
		if (value > sliderMax) sliderMax = value;
		// Example: sliderMax 100 and scaleFactor 2.5 give a dead zone of 40, so only values above
		// 40 press.
		sliderDeadZone = (long) (sliderMax / scaleFactor);
		sliderPressed = value > sliderDeadZone;
	}

	/**
	 * Called when the control leaves the touch entries: the next press starts as a new tap and
	 * the repeat threads end.
	 */
	public void resetTouch() {
		// Only the stopped flags are set; the running flags are left as they are.
		tapPending = true;
		stickMoveStopped = true;
		stickRepeatStopped = true;
		pressRepeatStopped = true;
	}
}
