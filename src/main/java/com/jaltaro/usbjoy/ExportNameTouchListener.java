/*
 * Handles the export form's confirm button. Pressing shows its highlighted image. Releasing
 * exports the current driver under the typed name, remembers that name for the next form, and
 * closes the form back to the keys view. The form closes on release even when no driver is
 * selected or the name is rejected.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

class ExportNameTouchListener implements View.OnTouchListener {

	final USBJoystickCenter center;
	
	ExportNameTouchListener(USBJoystickCenter center) {
		this.center = center;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			center.exportTextFieldButton.setImageResource(R.drawable.export_textfield_button_enabled);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (center.currentDriver != null) {
				String outputName = center.exportTextField.getText().toString();
				
				// A name made only of spaces and underscores counts as empty. Example: "_ _"
				// becomes "" and is rejected with a toast.
				if (outputName.replace(" ", "").replace("_", "").trim().compareTo("") != 0) {
					JoyConfigStore.exportToSdCard(USBJoystickCenter.appContext, center.currentDriver, outputName);
					
					// The stored name is what ImportExportTouchListener puts in the text field
					// when the export form is next opened.
					SharedPreferences lastImportNamePrefs = USBJoystickCenter.appContext.getSharedPreferences("LastImportName", Context.MODE_PRIVATE);
					SharedPreferences.Editor lastImportNamePrefsEditor = lastImportNamePrefs.edit();
					lastImportNamePrefsEditor.putString("importName", outputName);
					lastImportNamePrefsEditor.commit();
				} else {
					Toast.makeText(USBJoystickCenter.appContext, "Export failed - Empty Setting-Name!", Toast.LENGTH_LONG).show();
				}
			}
			
			// The flag is cleared together with the views below so that the import/export button's
			// next bottom press opens the form again.
			center.exportFormShown = false;
			
			center.exportTextFieldButton.setImageResource(R.drawable.export_textfield_button);
			
			center.exportLayout.setVisibility(View.INVISIBLE);
			center.importExportButton.setImageResource(R.drawable.vertical_driver_import_export);
			center.keysFrame.setVisibility(View.VISIBLE);
		}
		
		return true;
	}
}
