/*
 * Passes item clicks on the file gallery to DeviceGallery.selectFile, which skips message rows and
 * imports the chosen export.
 */
package com.jaltaro.usbjoy;

import android.view.View;
import android.widget.AdapterView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	final DeviceGallery gallery;

	DeviceItemClickListener(DeviceGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		gallery.selectFile(view, position);
	}
}
