/*
 * On each touch-down moves the X offset 10 px right while it is below 150, then redraws the
 * calibration view and leaves the event unconsumed.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class IncreaseXOffsetListener implements View.OnTouchListener {
	final ReceiverManager owner;
	IncreaseXOffsetListener(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (owner.xOffset < 150) {
				owner.xOffset += 10;
			}
			owner.calibrationView.invalidate();
		}
		return false;
	}
}
