package com.jaltaro.usbjoy;

import android.view.View;

/**
 * Sends the device bound to this pair button to center.pairWithDongle.
 */
class PairButtonClickListener implements View.OnClickListener {
	final JoystickAdapter buttonAdapter;
	private final JoystickThread device;
	
	PairButtonClickListener(JoystickAdapter adapter, JoystickThread device) {
		this.buttonAdapter = adapter;
		this.device = device;
	}

	@Override
	public void onClick(View v) {
		buttonAdapter.gallery.center.pairWithDongle(device); 
	}
}
