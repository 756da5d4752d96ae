/*
 * On click, shows the calibration prompt and zeroes the four axis bounds of its JoystickData, so
 * calibration starts from empty ranges.
 */
package com.jaltaro.usbjoy;

import android.view.View;

class ResetClickListener implements View.OnClickListener
{
    final ControlAdapter panel;
    private final JoystickData key;

    ResetClickListener(ControlAdapter panel, JoystickData key)
    {
        this.panel = panel;
        this.key = key;
    }

    public void onClick(View v)
    {
        panel.gallery.activity.showCalibrationPrompt();
        key.minX = 0;
        key.maxX = 0;
        key.minY = 0;
        key.maxY = 0;
    }
}
