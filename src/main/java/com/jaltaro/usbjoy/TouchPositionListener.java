/*
 * Moves the gallery's slider to the vertical touch position on press and drag. Returning true
 * consumes every event, lifts and cancels included, so the view itself never sees them.
 */
package com.jaltaro.usbjoy;

import android.view.MotionEvent;
import android.view.View;

class TouchPositionListener implements View.OnTouchListener
{
    final ControlAdapter panel;

    TouchPositionListener(ControlAdapter panel)
    {
        this.panel = panel;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // Move the index to the position the user touched.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            panel.gallery.moveSliderTo((int)event.getY());
        }
        return true;
    }
}
