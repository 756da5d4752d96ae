/*
 * Supplies JoystickGallery's tiles from JoystickViewHolder objects, one per JoystickThread or a
 * single text holder with no device. getView rebuilds each holder's container, label and optional
 * pair and battery icons and stores them in the holder. JoystickGallery uses those stored views to
 * rescale and recolour the selected tile. Extra icons depend on the device's vendor and product
 * ids and start invisible.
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

class JoystickAdapter extends BaseAdapter {

	private ArrayList holders = new ArrayList();
	private Context context;
	final JoystickGallery gallery;

	public JoystickAdapter(JoystickGallery gallery, Context context) {
		this.gallery = gallery;
		this.context = context;
	}

	public JoystickViewHolder getHolder(int pos) {
		return (JoystickViewHolder)holders.get(pos);
	}
	
	public void clearHolders() {
		holders.clear();
	}
	
	/**
	 * Device tiles take their text from device.name and start with the plain joystick background.
	 */
	public void addDevice(JoystickThread device) {
		JoystickViewHolder holder = new JoystickViewHolder(gallery);
		holder.device = device;
		holder.text = device.name;
		holder.backgroundRes = R.drawable.joystick;
		holders.add(holder);
		notifyDataSetChanged();
	}
	
	/**
	 * Clears the list through the gallery's adapter before adding, so a text holder stands alone.
	 * Its null device makes JoystickGallery.selectItem ignore clicks on it.
	 */
	public void addText(String text) {
		gallery.adapter.clearHolders();
		JoystickViewHolder holder = new JoystickViewHolder(gallery);
		holder.text = text;
		holders.add(holder);
		notifyDataSetChanged();
	}
	
	/**
	 * Null for text holders; selectItem relies on this to skip them.
	 */
	public JoystickThread getDevice(int pos) {
		return ((JoystickViewHolder)holders.get(pos)).device;
	}
	
	@Override
	public int getCount() {
		return holders.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is not reused: each call makes new views and overwrites the holder's references
	 * with them.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout theView = null;
		if(holders != null && holders.get(position) != null) {
			
			JoystickViewHolder holder = (JoystickViewHolder) holders.get(position);
			holder.container = new FrameLayout(context);
			// Small screens use 125px tiles instead of 250px, and offsets and padding are halved
			// as well (160 to 80, 60 to 30).
			if(gallery.center.smallScreen == false)
				holder.container.setLayoutParams(new Gallery.LayoutParams(250,250));
			else
				holder.container.setLayoutParams(new Gallery.LayoutParams(125,125));
			holder.label = new TextView(context);
			holder.label.setBackgroundResource(holder.backgroundRes);
			holder.label.setText("" + holder.text);
			holder.label.setGravity(Gravity.CENTER);
			holder.label.setTextColor(0xFF888888);
			holder.label.setLineSpacing(1.0f, 1.15f);
			holder.label.setTypeface(Typeface.create("Serif", Typeface.BOLD));
			holder.label.setShadowLayer(2, 1, 1, 0xFFFFFFFF);
			if(gallery.center.smallScreen == false) {
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
				holder.label.setLayoutParams(new Gallery.LayoutParams(250,250));
				holder.label.setPadding(60,0,60,0);
			} else {
				holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11);
				holder.label.setLayoutParams(new Gallery.LayoutParams(125,125));
				holder.label.setPadding(30,0,30,0);
			}
			
			int vid, pid;
			JoystickThread device = holder.device;
			
			holder.container.addView(holder.label);
			
			vid = 0x054C;
			pid = 0x0268;
			// Only this one vendor/product id pair gets a pair button, and its listener is bound
			// to this holder's device.
			if ((device != null) && (device.vendorId == vid) && (device.productId == pid)) {
				holder.pairButton = new ImageView(context);
				holder.pairButton.setImageResource(R.drawable.pair_putton_gray);
				if(gallery.center.smallScreen == false) {
					holder.pairButton.setLayoutParams(new Gallery.LayoutParams(50,50));
					holder.pairButton.setTranslationX(160);
					holder.pairButton.setTranslationY(160);
				} else {
					holder.pairButton.setLayoutParams(new Gallery.LayoutParams(25,25));
					holder.pairButton.setTranslationX(80);
					holder.pairButton.setTranslationY(80);
				}
				// Hidden until JoystickGallery.selectItem shows it; clearSelection hides it again.
				holder.pairButton.setVisibility(View.INVISIBLE);		
				holder.pairButton.setOnClickListener(new PairButtonClickListener(this, device));
				holder.container.addView(holder.pairButton);
			}

			// Devices that report a battery level
			if ((device != null) && ((device.vendorId == 0x054C && device.productId == 0x026B)
					|| (device.vendorId == 0x057E && device.productId == 0x0306)
					|| (device.vendorId == 0x045E && (device.productId == 0x0719 || device.productId == 0x0291))
					|| (device.vendorId == 0x9FFE && device.productId == 0x0102))) {
				// Listed id pairs get a battery icon that starts at level 0; BatteryIconUpdater
				// changes its image once the tile is selected.
				holder.batteryIcon = new ImageView(context);
				holder.batteryIcon.setImageResource(R.drawable.battery_level_0);
				if(gallery.center.smallScreen == false) {
					holder.batteryIcon.setLayoutParams(new Gallery.LayoutParams(50,50));
					holder.batteryIcon.setTranslationX(40);
					holder.batteryIcon.setTranslationY(160);
				} else {
					holder.batteryIcon.setLayoutParams(new Gallery.LayoutParams(25,25));
					holder.batteryIcon.setTranslationX(20);
					holder.batteryIcon.setTranslationY(80);
				}
				holder.batteryIcon.setVisibility(View.INVISIBLE);		
				holder.container.addView(holder.batteryIcon);
			}
			
			// Returns the container just stored in the holder at this position.
			theView = getHolder(position).container;
		}
		return theView;
	}
}
