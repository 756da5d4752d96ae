/*
 * Horizontal gallery of saved export names for one JoystickThread, read through JoyConfigStore and
 * shown by DeviceAdapter. Clicking a name marks its icon enabled and hands the name to
 * center.importDriver. Deleting a name reloads the list.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

public class DeviceGallery extends Gallery {
	
	DeviceAdapter adapter;
	Context context;
	USBJoystickCenter center;

	public DeviceGallery(USBJoystickCenter center, Context context) {
		super(context);

		this.center = center;
		this.context = context;
		
		adapter = new DeviceAdapter(this, context);
		this.setAdapter(adapter);
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setStaticTransformationsEnabled(false);
		this.setHorizontalFadingEdgeEnabled(true);
		this.setFadingEdgeLength(75);
		this.setOnItemClickListener(new DeviceItemClickListener(this));
	}
	
	/**
	 * Reloads right after deleting so the strip matches the store's current names.
	 */
	final void deleteExport(JoystickThread device, String name) {
		JoyConfigStore.deleteExport(this.context, device, name);
		this.loadFiles(device);
	}
	
	public void clearItems() {
		adapter.showWaitMessage();
	}
	
	public void removeItem(int pos) {
		adapter.removeFirstItem(pos);
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * Message rows are ignored, so placeholder text is never imported.
	 */
	public void selectFile(View view, int position) {
		if(adapter.getEntry(position).isMessage)return;
		if(position < 0)return;
		
		adapter.setItemIcon(position, R.drawable.joystick_enabled);
		adapter.notifyDataSetChanged();
		
		center.importDriver(adapter.getEntry(position).name);
	}
	
	/**
	 * Example: names [a, b] give [wait, a, b] after the adds, then removeItem(0) leaves [a, b]. An
	 * empty list shows "No files found.", and null leaves the wait row in place.
	 */
	public void loadFiles(JoystickThread device) {
		this.clearItems();
		ArrayList files = JoyConfigStore.listExportNames(this.context, device);
		if(files != null) {
			if(files.size() > 0) {
				for(int i = 0; i < files.size(); i++)
					this.addFile(device, (String)files.get(i));
				this.removeItem(0);
				return;
			}
			this.showEmptyMessage();
		}
	}
	
	public void addFile(JoystickThread device, String name) {
	    adapter.addFile(device, name);
	    adapter.notifyDataSetChanged();
	}
	
	public void showEmptyMessage() {
		adapter.showNoFiles();
	}
	
	public DeviceAdapter getFileAdapter() {
		return adapter;
	}

	@Override
	public SpinnerAdapter getAdapter() {
	    return getFileAdapter();
	}
}
