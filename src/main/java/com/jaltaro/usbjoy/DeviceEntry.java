/*
 * One file-gallery row: an export name with its JoystickThread and icon, or a plain message when
 * isMessage is set.
 */
package com.jaltaro.usbjoy;

import android.widget.TextView;

class DeviceEntry {

	TextView label;
	String name;
	JoystickThread device;
	int iconRes;
	final DeviceGallery owner;
	boolean isMessage;
	boolean selected;

	DeviceEntry(DeviceGallery gallery) {
		this.owner = gallery;
		this.isMessage = false;
		this.selected = false;
	}
}
