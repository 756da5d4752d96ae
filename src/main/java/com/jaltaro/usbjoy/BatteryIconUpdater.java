/*
 * Runnable that sets the selected holder's battery icon to one of six level images. The level
 * comes from a percentage captured at construction, and JoystickGallery.updateBattery posts it to
 * a Handler.
 */
package com.jaltaro.usbjoy;

class BatteryIconUpdater implements Runnable {

	final JoystickGallery gallery;
	private final int percent;

	BatteryIconUpdater(JoystickGallery gallery, int percent) {
		this.gallery = gallery;
		this.percent = percent;
	}

	@Override
	public void run() {
		try {
			// Thresholds are strict: 75 gives level 4, 91 gives level 5, and exactly 1 gives level
			// 0. Exceptions, such as a null selectedHolder, are swallowed.
			if(percent > 90)
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_5);
			else if(percent > 70)
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_4);
			else if(percent > 50)
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_3);
			else if(percent > 30)
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_2);
			else if(percent > 1)
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_1);
			else
				gallery.selectedHolder.batteryIcon.setImageResource(R.drawable.battery_level_0);
		} catch(Exception exc) {}
	}
}
