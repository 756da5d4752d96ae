/*
 * Any touch on the gallery shows the activity's selection prompt and clears the current selection,
 * then returns false so the gallery still handles the event itself.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class GalleryTouchListener implements View.OnTouchListener {
    private final USBJoystickCenter activity;
    final ControlGallery gallery;

    GalleryTouchListener(ControlGallery gallery, USBJoystickCenter activity) {
        this.gallery = gallery;
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.showVirtualSelectPrompt();
        gallery.clearSelection();
        return false;
    }
}
