/*
 * Backs the DeviceGallery file strip with DeviceEntry rows: either export names tied to a
 * JoystickThread, or a single message row. Replacing methods clear the list and notify at once,
 * while addFile only appends. getView builds each tile from scratch and writes the new label back
 * into its entry.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class DeviceAdapter extends BaseAdapter {

	/**
	 * Holds DeviceEntry objects; callers cast on read.
	 */
	ArrayList entries = new ArrayList();
	private Context context;
	final DeviceGallery owner;

	public DeviceAdapter(DeviceGallery gallery, Context context) {
		this.owner = gallery;
		this.context = context;
		this.showWaitMessage();
	}
	
	/**
	 * Drops index 0 whatever pos is. DeviceGallery.loadFiles uses this to discard the wait row
	 * that sits ahead of the file names.
	 */
	final void removeFirstItem(int pos) {
		entries.remove(0);
	}
	
	void setItemIcon(int pos, int icon) {
		((DeviceEntry)entries.get(pos)).iconRes = icon;
	}
	
	final DeviceEntry getEntry(int pos) {
		return (DeviceEntry)entries.get(pos);
	}
	
	public void showWaitMessage() {
		entries.clear();
		DeviceEntry entry = new DeviceEntry(owner);
		entry.isMessage = true;
		entry.name = "Please wait...";
		entries.add(entry);
		notifyDataSetChanged();		
	}
	
	/**
	 * No notifyDataSetChanged here, so names can be appended one by one; DeviceGallery.addFile
	 * notifies after each one.
	 */
	public void addFile(JoystickThread device, String name) {
		DeviceEntry entry = new DeviceEntry(owner);
		entry.device = device;
		entry.name = name;
		entry.iconRes = R.drawable.joystick;
		entries.add(entry);
	}
	
	public void showNoFiles() {
		entries.clear();
		DeviceEntry entry = new DeviceEntry(owner);
		entry.isMessage = true;
		entry.name = "No files found.";
		entries.add(entry);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	/**
	 * Returns the index itself rather than the entry; use getEntry for the DeviceEntry.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ignores convertView and builds a new FrameLayout on each call, so the delete listener and
	 * stored label match the current position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout theView = null;
		if(entries != null && entries.get(position) != null) {
			
			theView = new FrameLayout(context);
			// Small screens roughly halve every size: 180px tiles become 90px, 17px text becomes
			// 8px, and delete-button offsets 110/18 become 55/9.
			if(owner.center.smallScreen == false)
				theView.setLayoutParams(new Gallery.LayoutParams(180,180));
			else
				theView.setLayoutParams(new Gallery.LayoutParams(90,90));
			TextView label = new TextView(context);
			label.setBackgroundResource(((DeviceEntry)entries.get(position)).iconRes);
			label.setText("" + ((DeviceEntry)entries.get(position)).name);
			label.setGravity(Gravity.CENTER);
			label.setTextColor(0xFF888888);
			label.setLineSpacing(1.0f, 1.15f);
			label.setTypeface(Typeface.create("Serif", Typeface.BOLD));
			label.setShadowLayer(2, 1, 1, 0xFFFFFFFF);
			if(owner.center.smallScreen == false) {
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17);
				label.setLayoutParams(new Gallery.LayoutParams(180,180));
				label.setPadding(35,0,35,0);
			} else {
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8);
				label.setLayoutParams(new Gallery.LayoutParams(90,90));
				label.setPadding(17,0,17,0);
			}
			
			ImageView deleteButton = new ImageView(context);
			deleteButton.setImageResource(R.drawable.delete_button_small);
			if(owner.center.smallScreen == false) {
				deleteButton.setLayoutParams(new Gallery.LayoutParams(50,50));
				deleteButton.setTranslationX(110);
				deleteButton.setTranslationY(18);
			} else {
				deleteButton.setLayoutParams(new Gallery.LayoutParams(25,25));
				deleteButton.setTranslationX(55);
				deleteButton.setTranslationY(9);
			}
			deleteButton.setVisibility(View.VISIBLE);		
			// The listener captures this position and resolves whichever entry sits there when
			// clicked.
			deleteButton.setOnClickListener(new DeleteButtonClickListener(this, position));
			
			theView.addView(label);
			// Message rows get no delete button, so only export names can be deleted.
			if(!((DeviceEntry)entries.get(position)).isMessage)
				theView.addView(deleteButton);
			((DeviceEntry)entries.get(position)).label = label;
		}
		return theView;
	}
}
