/*
 * Delete-button handler that reads the DeviceEntry at the position fixed when its tile was built.
 * It has the owning DeviceGallery delete that export and reload.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class DeleteButtonClickListener implements View.OnClickListener {

	private final int position;
	final DeviceAdapter buttonAdapter;

	DeleteButtonClickListener(DeviceAdapter deviceAdapter, int position) {
		this.buttonAdapter = deviceAdapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		this.buttonAdapter.owner.deleteExport(((DeviceEntry)this.buttonAdapter.entries.get(position)).device, ((DeviceEntry)this.buttonAdapter.entries.get(position)).name);
	}
}
