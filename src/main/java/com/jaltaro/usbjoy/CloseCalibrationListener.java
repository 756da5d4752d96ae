/*
 * Closes the calibration overlay when the close button is first touched and leaves the event
 * unconsumed; ReceiverManager then clears its flag and posts the window removal.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class CloseCalibrationListener implements View.OnTouchListener {
	final ReceiverManager owner;
	CloseCalibrationListener(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			owner.hideCalibration();
		}
		return false;
	}
}
