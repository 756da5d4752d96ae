package com.jaltaro.usbjoy;

import android.os.AsyncTask;

/**
 * Run by USBJoyService.resume() when the center has gone: every channel goes back to play and
 * reads again, so its reports reach the IME. Runs off the main thread.
 */
class ResumeTask extends AsyncTask {
	final USBJoyService service;

	ResumeTask(USBJoyService service) {
		this.service = service;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// One exception ends the whole loop, so channels after the throwing one are not reset.
			for (int i = 0; i < service.channels.size(); i++) {
				((JoystickThread) service.channels.elementAt(i)).reset();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
