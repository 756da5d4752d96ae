/*
 * Supplies the gallery with one prebuilt frame per binding of the current driver. refreshViews
 * builds each frame from the binding's type, stores the frame and its child views back on the
 * JoystickData object, and then asks the gallery to redraw; getView only hands back those stored
 * frames. The gallery later toggles the stored child views to show or hide the editing controls of
 * the selected item.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Color;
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

class ControlAdapter extends BaseAdapter
{
    private Context context;
    final ControlGallery gallery;

    public ControlAdapter(ControlGallery gallery, Context context) {
        this.gallery = gallery;
        this.context = context;
    }

    /**
     * Casts the raw binding list entry; index must lie within the current driver's bindings.
     */
    public JoystickData getControlItem(int index){
        return (JoystickData) gallery.activity.currentDriver.bindings.get(index);
    }

    /**
     * Index 0 is the idle icon, stored as iconId, and index 1 the highlighted icon, stored
     * as highlightIconId. Any other type leaves both 0.
     */
    public int[] getIconIds(JoystickData control) {
        int[] ret = new int[2];
        if (control.buttonType == 1) {
            ret[0] = R.drawable.joystick_button_button;
            ret[1] = R.drawable.joystick_button_button_enabled;
        } else if (control.buttonType == 2) {
            ret[0] = R.drawable.joystick_button_stick;
            ret[1] = R.drawable.joystick_button_stick_enabled;
        } else if (control.buttonType == 3) {
            ret[0] = R.drawable.joystick_button_slider;
            ret[1] = R.drawable.joystick_button_slider_enabled;
        }
        return ret;
    }

    /**
     * Recreates every frame from scratch, so views from earlier calls are dropped. Calling code
     * reads the new fields, such as label and deadZoneKnob, only after this runs.
     */
    public void refreshViews() {
        // With no driver nothing is built and getCount reports 0, so the gallery shows an empty
        // list.
        if (gallery.activity.currentDriver != null) {
            ArrayList<JoystickData> list = gallery.activity.currentDriver.getBindings();
            for (int i = 0; i < list.size(); i++) {
                JoystickData control = list.get(i);
                int[] resources = getIconIds(control);
                // The icon ids are cached on the control so that highlight and clear code can swap
                // backgrounds without recomputing them.
                control.iconId = resources[0];
                control.highlightIconId = resources[1];

                FrameLayout fl = new FrameLayout(context);
                // Every size and offset below is halved on small screens; e.g. a 250x250 frame
                // becomes 125x125.
                if (!gallery.activity.smallScreen)
                fl.setLayoutParams(new Gallery.LayoutParams(250, 250));
                else
                fl.setLayoutParams(new Gallery.LayoutParams(125, 125));
                TextView text = new TextView(context);
                text.setBackgroundResource(control.iconId);
                if (control.buttonType == 1) {
                    // Four line feeds come before the 1-based position and type name, so the text
                    // sits low in the square; a type outside 1..3 leaves the label without text.
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Button");
                } else if (control.buttonType == 2) {
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Stick");
                } else if (control.buttonType == 3) {
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Slider");
                }
                text.setGravity(Gravity.CENTER);
                text.setTextColor(Color.GRAY);
                text.setLineSpacing(1.000f, 1.160f);
                text.setTypeface(Typeface.create("Serif", Typeface.BOLD));
                text.setShadowLayer(2.0f, 1.0f, 1.0f, Color.WHITE);

                if (!gallery.activity.smallScreen) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
                    text.setLayoutParams(new Gallery.LayoutParams(250, 250));
                    text.setPadding(0, 14, 0, 0);
                } else {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
                    text.setLayoutParams(new Gallery.LayoutParams(125, 125));
                    text.setPadding(0, 7, 0, 0);
                }

                ImageView image = new ImageView(context);
                if (!gallery.activity.smallScreen)
                image.setLayoutParams(new Gallery.LayoutParams(250, 250));
                else
                image.setLayoutParams(new Gallery.LayoutParams(125, 125));
                // Only buttons and sticks get an image drawn over the label; a slider's image
                // starts empty and is later filled with a cropped bitmap as input arrives.
                if (control.buttonType == 1)
                    image.setBackgroundResource(R.drawable.joystick_button_button_button);
                if (control.buttonType == 2)
                    image.setBackgroundResource(R.drawable.joystick_button_stick_knob);

                ImageView calibrationButton = new ImageView(context);
                calibrationButton.setImageResource(R.drawable.calibration_button);

                if (!gallery.activity.smallScreen) {
                    calibrationButton.setLayoutParams(new Gallery.LayoutParams(50, 50));
                    calibrationButton.setTranslationX(100);
                    calibrationButton.setTranslationY(35);
                } else {
                    calibrationButton.setLayoutParams(new Gallery.LayoutParams(25, 25));
                    calibrationButton.setTranslationX(50);
                    calibrationButton.setTranslationY(17);
                }

                // All the editing views start hidden; highlightControl shows them only for the
                // selected control.
                calibrationButton.setVisibility(View.INVISIBLE);
                // The calibration listener receives this adapter and the control that owns the
                // frame.
                calibrationButton.setOnClickListener(new ResetClickListener(this,control));

                ImageView deleteButton = new ImageView(context);
                deleteButton.setImageResource(R.drawable.delete_button);
                if (!gallery.activity.smallScreen) {
                    deleteButton.setLayoutParams(new Gallery.LayoutParams(50, 50));
                    deleteButton.setTranslationX(165);
                    deleteButton.setTranslationY(35);
                } else {
                    deleteButton.setLayoutParams(new Gallery.LayoutParams(25, 25));
                    deleteButton.setTranslationX(82);
                    deleteButton.setTranslationY(17);
                }
                deleteButton.setVisibility(View.INVISIBLE);
                deleteButton.setOnClickListener(new SelectClickListener(this,control));

                ImageView deadZoneLine = new ImageView(context);
                deadZoneLine.setImageResource(R.drawable.deadzone_line);

                if (!gallery.activity.smallScreen) {
                    deadZoneLine.setLayoutParams(new Gallery.LayoutParams(40, 152));
                    deadZoneLine.setTranslationX(35);
                    deadZoneLine.setTranslationY(50);
                }
                else {
                    deadZoneLine.setLayoutParams(new Gallery.LayoutParams(20, 76));
                    deadZoneLine.setTranslationX(17);
                    deadZoneLine.setTranslationY(25);
                }
                deadZoneLine.setVisibility(View.INVISIBLE);
                // The line receives the touch drags for the knob; the knob itself has no listener.
                deadZoneLine.setOnTouchListener(new TouchPositionListener(this));

                ImageView deadZoneKnob = new ImageView(context);
                deadZoneKnob.setImageResource(R.drawable.deadzone_button);
                if (!gallery.activity.smallScreen) {
                    deadZoneKnob.setLayoutParams(new Gallery.LayoutParams(40, 40));
                    deadZoneKnob.setTranslationX(35);
                }
                else {
                    deadZoneKnob.setLayoutParams(new Gallery.LayoutParams(20, 20));
                    deadZoneKnob.setTranslationX(17);
                }
                // Knob height comes from the stored scale factor; e.g. 1.5 gives 50 (25 on small
                // screens).
                deadZoneKnob.setTranslationY(gallery.valueToPosition(control));
                deadZoneKnob.setVisibility(View.INVISIBLE);

                // Children are added in drawing order, with later ones on top; the label must stay
                // child 0 because the item click listener reads it from there.
                fl.addView(text);
                fl.addView(image);
                fl.addView(calibrationButton);
                fl.addView(deleteButton);
                fl.addView(deadZoneLine);
                fl.addView(deadZoneKnob);
                // Each rebuild replaces these references, so a view held from an older build is no
                // longer the one the adapter returns.
                control.container = fl;
                control.label = text;
                control.topView = image;
                control.calibrationButton = calibrationButton;
                control.deleteButton = deleteButton;
                control.deadZoneLine = deadZoneLine;
                control.deadZoneKnob = deadZoneKnob;
            }
            // Tells the gallery to request its views again, which now come from the new frames.
            this.notifyDataSetChanged();
        }
    }

    public int getCount()
    {
        return gallery.activity.currentDriver == null ? 0 : gallery.activity.currentDriver.bindings.size();
    }

    public Object getItem(int position)
    {
        // Returns the boxed position itself, not the binding; callers that need the control use
        // getControlItem.
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getItemView(int position)
    {
        JoystickData data=getControlItem(position);
        return data.container;
    }

    /**
     * convertView is ignored: each position returns the frame built by the last refreshViews, so
     * views are never recycled between positions.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getItemView(position);
    }
}
