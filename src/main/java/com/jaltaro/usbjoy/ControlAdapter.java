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

/**
 * Builds one frame of overlapping views per binding and stores those views in the JoystickData
 * itself. getView returns that frame, so views are never recycled.
 */
class ControlAdapter extends BaseAdapter
{
    private Context context;
    final ControlGallery gallery;

    public ControlAdapter(ControlGallery gallery, Context context2) {
        this.gallery = gallery;
        context=context2;
    }

    public JoystickData getControlItem(int index){
        return (JoystickData) gallery.activity.currentDriver.bindings.get(index);
    }

    /**
     * Index 0 is the idle icon, stored as pressedIndex, and index 1 the highlighted icon, stored
     * as releasedIndex. Any other type leaves both 0.
     */
    public int[] getIconIds(JoystickData orientationPane) {
        int[] ret = new int[2];
        if (orientationPane.buttonType == 1) {
            ret[0] = R.drawable.joystick_button_button;
            ret[1] = R.drawable.joystick_button_button_enabled;
        } else if (orientationPane.buttonType == 2) {
            ret[0] = R.drawable.joystick_button_stick;
            ret[1] = R.drawable.joystick_button_stick_enabled;
        } else if (orientationPane.buttonType == 3) {
            ret[0] = R.drawable.joystick_button_slider;
            ret[1] = R.drawable.joystick_button_slider_enabled;
        }
        return ret;
    }

    /**
     * Recreates every frame from scratch, so views from earlier calls are dropped. Calling code
     * reads the new fields, such as label and ledOffImage, only after this runs.
     */
    public void refreshViews() {
        if (gallery.activity.currentDriver != null) {
            ArrayList<JoystickData> list = gallery.activity.currentDriver.getBindings();
            for (int i = 0; i < list.size(); i++) {
                JoystickData orientationPane = list.get(i);
                int[] resources = getIconIds(orientationPane);
                orientationPane.pressedIndex = resources[0];
                orientationPane.releasedIndex = resources[1];

                FrameLayout fl = new FrameLayout(context);
                if (!gallery.activity.smallScreen)
                fl.setLayoutParams(new Gallery.LayoutParams(250, 250));
                else
                fl.setLayoutParams(new Gallery.LayoutParams(125, 125));
                TextView text = new TextView(context);
                text.setBackgroundResource(orientationPane.pressedIndex);
                if (orientationPane.buttonType == 1) {
                    // Four line feeds push the label text below the icon artwork in the frame.
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Button");
                } else if (orientationPane.buttonType == 2) {
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Stick");
                } else if (orientationPane.buttonType == 3) {
                    text.setText((char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (char) 10 + "" + (i + 1) + " - Slider");
                }
                text.setGravity(Gravity.CENTER);
                text.setTextColor(Color.GRAY);
                text.setLineSpacing(1.000f, 1.160f);
                text.setTypeface(Typeface.create("Serif", Typeface.BOLD));
                text.setShadowLayer((float) 2.0, (float) 1.0, (float) 1.0, Color.WHITE);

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
                if (orientationPane.buttonType == 1)
                    image.setBackgroundResource(R.drawable.joystick_button_button_button);
                if (orientationPane.buttonType == 2)
                    image.setBackgroundResource(R.drawable.joystick_button_stick_knob);

                ImageView middle = new ImageView(context);
                middle.setImageResource(R.drawable.calibration_button);

                if (!gallery.activity.smallScreen) {
                    middle.setLayoutParams(new Gallery.LayoutParams(50, 50));
                    middle.setTranslationX(100);
                    middle.setTranslationY(35);
                } else {
                    middle.setLayoutParams(new Gallery.LayoutParams(25, 25));
                    middle.setTranslationX(50);
                    middle.setTranslationY(17);
                }

                middle.setVisibility(View.INVISIBLE);
                middle.setOnClickListener(new ResetClickListener(this,orientationPane));

                ImageView del = new ImageView(context);
                del.setImageResource(R.drawable.delete_button);
                if (!gallery.activity.smallScreen) {
                    del.setLayoutParams(new Gallery.LayoutParams(50, 50));
                    del.setTranslationX(165);
                    del.setTranslationY(35);
                } else {
                    del.setLayoutParams(new Gallery.LayoutParams(25, 25));
                    del.setTranslationX(82);
                    del.setTranslationY(17);
                }
                del.setVisibility(View.INVISIBLE);
                del.setOnClickListener(new SelectClickListener(this,orientationPane));

                ImageView onImage = new ImageView(context);
                onImage.setImageResource(R.drawable.deadzone_line);

                if (!gallery.activity.smallScreen) {
                    onImage.setLayoutParams(new Gallery.LayoutParams(40, 152));
                    onImage.setTranslationX(35);
                    onImage.setTranslationY(50);
                }
                else {
                    onImage.setLayoutParams(new Gallery.LayoutParams(20, 76));
                    onImage.setTranslationX(17);
                    onImage.setTranslationY(25);
                }
                onImage.setVisibility(View.INVISIBLE);
                onImage.setOnTouchListener(new TouchPositionListener(this));

                ImageView offImage = new ImageView(context);
                offImage.setImageResource(R.drawable.deadzone_button);
                if (!gallery.activity.smallScreen) {
                    offImage.setLayoutParams(new Gallery.LayoutParams(40, 40));
                    offImage.setTranslationX(35);
                }
                else {
                    offImage.setLayoutParams(new Gallery.LayoutParams(20, 20));
                    offImage.setTranslationX(17);
                }
                // The knob's starting height comes from the stored scale factor, so it matches
                // moveSliderTo's coordinates.
                offImage.setTranslationY(gallery.valueToPosition(orientationPane));
                offImage.setVisibility(View.INVISIBLE);

                // Order sets z-order: the text and background go first and the overlays on top, so
                // the buttons and range line get touches.
                fl.addView(text);
                fl.addView(image);
                fl.addView(middle);
                fl.addView(del);
                fl.addView(onImage);
                fl.addView(offImage);
                orientationPane.container = fl;
                orientationPane.label = text;
                orientationPane.topView = image;
                orientationPane.middleView = middle;
                orientationPane.bottomView = del;
                orientationPane.ledOnImage = onImage;
                orientationPane.ledOffImage = offImage;
            }
            this.notifyDataSetChanged();
        }
    }

    public int getCount()
    {
        return gallery.activity.currentDriver == null ? 0 : gallery.activity.currentDriver.bindings.size();
    }

    /**
     * Items are identified only by position; the binding is found through getControlItem.
     */
    public Object getItem(int position)
    {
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

    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getItemView(position);
    }
}
