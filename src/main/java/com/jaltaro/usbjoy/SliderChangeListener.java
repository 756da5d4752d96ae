package com.jaltaro.usbjoy;

import android.view.View;

/**
 * Notified with the slider's value while it is touched.
 */
public interface SliderChangeListener {
	public void onValueChanged(View sender, int value); // Called when value was changed
}
