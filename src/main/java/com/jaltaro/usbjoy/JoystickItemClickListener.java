/*
 * Passes item clicks on the joystick gallery to JoystickGallery.selectItem, which ignores text
 * tiles and selects device tiles.
 */
package com.jaltaro.usbjoy;

import android.view.View;
import android.widget.AdapterView;

class JoystickItemClickListener implements AdapterView.OnItemClickListener {
	final JoystickGallery gallery;

	JoystickItemClickListener(JoystickGallery gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		gallery.selectItem(view, position);
	}
}
