/*
 * On any touch of its view, calls hideWindow through the connection's input method and consumes
 * the event.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class HideWindowTouchListener implements View.OnTouchListener {	
	final ImeServiceConnection connection;

	HideWindowTouchListener(ImeServiceConnection connection) {
		this.connection = connection;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		connection.ime.ime.hideWindow();
		return true;
	}

}
