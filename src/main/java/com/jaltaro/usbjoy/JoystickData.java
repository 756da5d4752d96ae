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
	int groupIndex = -1;		// vendor id
	int scratchB = -1;		// product id
	int scratchC = -1;		// 1 button, 2 stick, 3 slider
	boolean dirty = false;		// stick in mouse mode
	int activeIndex = -1;		// key code
	int repeatCount = 0;		// meta key code
	long minX = 0;
	long scaledMinX = 0;
	long maxX = 0;
	long scaledMaxX = 0;
	long minY = 0;
	long scaledMinY = 0;
	long maxY = 0;
	long scaledMaxY = 0;
	int firstIndex = -1;		// key code x min
	int secondIndex = -1;		// key code x max
	int thirdIndex = -1;		// key code y min
	int fourthIndex = -1;		// key code y max
	boolean touchActive = false;	// flip x axis
	boolean holdActive = false;	// flip y axis
	int maxValue = 100;		// stick radius
	int stepCount = 5;		// slider speed
	long peakX = 0;			// slider max
	long scaledPeakX = 0;		// slider dead zone
	boolean flagZ = false;		// flip slider axis
	float scaleFactor = 2.5f;	// dead zone point
	boolean flagB = false;		// joy2touch set
	int indexC = -1;		// touch screen width
	int indexD = -1;		// touch screen height
	int indexE = -1;		// touch x
	int indexF = -1;		// touch y
	int countG = 0;			// touch stick mode

	// report bits: mask and the values they must have
	private BitSet bits = new BitSet();
	private BitSet extraBits = new BitSet();
	// bytes the mask covers, from the first one that is not zero
	int activeLength = 0;
	int firstNonZero = 0;

	// live state
	boolean locked = false;		// pressed
	boolean flagN = false;		// past the dead zone at x min
	boolean flagO = false;		// x max
	boolean flagP = false;		// y min
	boolean flagQ = false;		// y max
	boolean flagZ2 = false;		// slider past its dead zone
	int[] lastValues = new int[2];

	// touch state (JoystickManager)
	boolean flagAc = true;
	boolean flagAh = false;
	boolean flagAi = false;
	boolean flagAn = false;
	boolean flagAo = false;
	boolean flagAr = false;
	boolean needsRefresh = false;
	boolean pressRepeatRunning = false;
	long lastTime = -1L;
	int indexAe = 0;
	float ratioAl = 0.0f;
	float ratioAm = 0.0f;
	int[] historyA = new int[51];
	int[] historyB = new int[51];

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
	View middleView;
	View bottomView;
	ImageView ledOnImage;
	ImageView ledOffImage;
	int pressedIndex = 0;
	int releasedIndex = 0;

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
			activeLength = (bits.length() - 1) / 8 - firstNonZero + 1;
		}
	}

	public boolean isLocked() {
		return locked;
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
		scaledMinX = (long) (minX / scaleFactor);
		scaledMaxX = (long) (maxX / scaleFactor);
		scaledMinY = (long) (minY / scaleFactor);
		scaledMaxY = (long) (maxY / scaleFactor);
		lastValues = values;
		flagN = values[0] < scaledMinX;
		flagO = values[0] > scaledMaxX;
		flagP = values[1] < scaledMinY;
		flagQ = values[1] > scaledMaxY;
	}

	/**
	 * Slider: widens the maximum with the value, puts the dead zone at max / scaleFactor and sets
	 * flagZ2.
	 */
	public void setPeakX(long value) {
		if (value > peakX) peakX = value;
		scaledPeakX = (long) (peakX / scaleFactor);
		flagZ2 = value > scaledPeakX;
	}

	/**
	 * Called when the control leaves the touch entries: the next press starts as a new tap and
	 * the repeat threads end.
	 */
	public void markAllDirty() {
		flagAc = true;
		flagAi = true;
		flagAo = true;
		needsRefresh = true;
	}
}
