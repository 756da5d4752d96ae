/*
 * Handles a tap on a gallery frame: tells the activity the tapped binding's type, then highlights
 * that frame's label, which refreshViews adds as child 0.
 */
package com.jaltaro.usbjoy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

class ControlItemClickListener implements
        AdapterView.OnItemClickListener {

    private final USBJoystickCenter activity;
    final ControlGallery gallery;

    ControlItemClickListener(ControlGallery gallery, USBJoystickCenter activity) {
        this.gallery = gallery;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView p, View v, int index, long id) {
        activity.setModeInfo(((JoystickData) activity.currentDriver.bindings.get(index)).buttonType);
        gallery.highlightControl((TextView) ((ViewGroup) v).getChildAt(0), index);
    }
}
