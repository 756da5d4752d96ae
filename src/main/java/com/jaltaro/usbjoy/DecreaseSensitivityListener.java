/*
 * On each touch-down lowers the owner's sensitivity by 0.1 while it is above 1.0, then redraws the
 * calibration view and leaves the event unconsumed.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class DecreaseSensitivityListener implements View.OnTouchListener {
	final ReceiverManager owner;
	DecreaseSensitivityListener(ReceiverManager parent)
	{
		owner = parent;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (owner.sensitivity > 1.0f) {
				owner.sensitivity -= 0.1;
			}
			owner.calibrationView.invalidate();
		}
		return false;
	}
}
