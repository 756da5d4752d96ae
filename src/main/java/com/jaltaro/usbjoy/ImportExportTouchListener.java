/*
 * Treats the import/export button as two halves: a press on the top toggles the import list, and a
 * press on the bottom toggles the export form. The two panels exclude each other, and opening
 * either hides the keys frame and the other panel. Closing either restores the button image and
 * shows the keys frame. Only down events act, and every event is consumed.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

class ImportExportTouchListener implements View.OnTouchListener {

	final USBJoystickCenter center;
	
	ImportExportTouchListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The line between the halves sits 37 pixels from the button's top on small screens
			// and 75 otherwise.
			int verticalResourceHeight = center.smallScreen ? 37 : 75;
			
			if (event.getY() < verticalResourceHeight) {
				// top of import export button touched
				
				if (!center.importListShown) {
					center.importListShown = true;
					// Clearing the other flag keeps the panels exclusive. If the flag were left
					// set, the next bottom press would close a form that is not shown instead of
					// opening it.
					center.exportFormShown = false;
					
					center.importExportButton.setImageResource(R.drawable.vertical_driver_import_enabled);
					center.keysFrame.setVisibility(View.INVISIBLE);
					center.exportLayout.setVisibility(View.INVISIBLE);
					center.importFrame.setVisibility(View.VISIBLE);

					// Without a selected driver the list is not reloaded.
					if (center.currentDriver != null) {
						center.importList.loadFiles(center.currentDriver);
					}
				} else {
					center.importListShown = false;

					center.importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
					center.keysFrame.setVisibility(View.VISIBLE);
					center.exportLayout.setVisibility(View.INVISIBLE);
					center.importFrame.setVisibility(View.INVISIBLE);
				}
			} else {
				// bottom of import export button touched

				if (!center.exportFormShown) {
					center.exportFormShown = true;
					center.importListShown = false;
					
					center.importExportButton.setImageResource(R.drawable.vertical_driver_export_enabled);
					center.keysFrame.setVisibility(View.INVISIBLE);
					center.exportLayout.setVisibility(View.VISIBLE);
					center.importFrame.setVisibility(View.INVISIBLE);

					SharedPreferences lastImportNamePrefs = USBJoystickCenter.appContext.getSharedPreferences("LastImportName", Context.MODE_PRIVATE);
					// Falls back to a default name until an export has stored one.
					String importName = lastImportNamePrefs.getString("importName", "MyJostickGameSet");
					
					center.exportTextField.setText(importName);
				} else {
					center.exportFormShown = false;

					center.importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
					center.keysFrame.setVisibility(View.VISIBLE);
					center.exportLayout.setVisibility(View.INVISIBLE);
					center.importFrame.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return true;
	}
}
