/*
 * On each touch-down moves the Y offset 10 px down while it is below 150, then redraws the
 * calibration view and leaves the event unconsumed.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class IncreaseYOffsetListener implements View.OnTouchListener {
	final ReceiverManager owner;
	IncreaseYOffsetListener(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (owner.yOffset < 150) {
				owner.yOffset += 10;
			}
			owner.calibrationView.invalidate();
		}
		return false;
	}
}
