/*
 * Clears the gallery's key selection on every touch event, returning false so the gallery still
 * scrolls and handles clicks as usual.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class KeyGalleryTouchListener implements View.OnTouchListener
{
    final KeyGallery gallery;
    KeyGalleryTouchListener(KeyGallery gallery)
    {
        this.gallery = gallery;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // Clear the selection.
    	gallery.clearSelection();
        return false;
    }
}
