package com.jaltaro.usbjoy;

import android.view.View;

class SelectClickListener implements View.OnClickListener
{
    final ControlAdapter panel;
    private final JoystickData key;

    SelectClickListener(ControlAdapter panel, JoystickData key)
    {
        this.panel = panel;
        this.key = key;
    }

    public void onClick(View v)
    {
        // Has the gallery remove the control bound to this listener.
        panel.gallery.removeControl(key);
    }
}
