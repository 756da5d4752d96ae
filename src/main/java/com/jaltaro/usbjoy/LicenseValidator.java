package com.jaltaro.usbjoy;

import android.app.Activity;
import android.widget.Toast;

import storelicense.LicenseService;

/**
 * Asks the store's licence service for this app's licence; on refusal it tells the user and
 * finishes the activity.
 */
class LicenseValidator {
	
	LicenseValidator(Activity activity) {
		if (!new LicenseService().checkAccess(activity.getPackageName())) {
			Toast.makeText(activity, "This application is not licensed!", Toast.LENGTH_LONG).show();
			// The constructor still returns normally; the caller goes on until the finish takes
			// effect.
			activity.finish();
		}
	}
}
