/*
 * Turns a touch on the vertical add button into a new gallery control, picking button, stick or
 * slider by how far down the press lands, and swaps the button image between its pressed and idle
 * states. On release it starts the fade of the currently selected control.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class AddButtonTouchListener implements View.OnTouchListener {
    private final USBJoystickCenter activity;
    final ControlGallery gallery;

    AddButtonTouchListener(ControlGallery gallery, USBJoystickCenter activity) {
        this.gallery = gallery;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int mY = (int) event.getY();

            // The bands are halved on small screens: y below 90 (45) adds a button, 90..150
            // (45..75) adds a stick, and anything lower adds a slider; e.g. y=120 on a large
            // screen adds a stick.
            if (!activity.smallScreen) {
                if (mY < 90) {
                    gallery.addButtonControl();
                } else if ((mY >= 90) && (mY <= 150)) {
                    gallery.addStickControl();
                } else if (mY > 150) {
                    gallery.addSliderControl();
                }
            } else {
                if (mY < 45) {
                    gallery.addButtonControl();
                } else if ((mY >= 45) && (mY <= 75)) {
                    gallery.addStickControl();
                } else if (mY > 75) {
                    gallery.addSliderControl();
                }
            }

            gallery.addButton.setImageResource(R.drawable.vertical_add_button_enabled);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            gallery.addButton.setImageResource(R.drawable.vertical_add_button);
            gallery.fadeOutControl(activity.currentDriver.selectedIndex);
        }

        return true;
    }
}
