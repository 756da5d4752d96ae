/*
 * Shows the current driver's controls as a horizontal strip, handles choosing, adding, removing
 * and editing them, and draws live device input onto the selected one. It attaches itself to the
 * activity's buttons frame and routes add-button, item-click and raw touches through listener
 * classes that call back into it. Selection lives on the driver as selectedIndex and view, which
 * clearSelection and highlightControl keep in step, and selectIndex always clears before it
 * highlights. Frames come from ControlAdapter, so refreshViews must run after any binding change
 * and before a selection is applied.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

public class ControlGallery extends Gallery
{
    ControlAdapter adapter;
    Context context;
    USBJoystickCenter activity;
    /**
     * Set while a fade-out and its following fade-in run; fadeOutControl ignores requests until
     * the fade-in's end listener clears it.
     */
    boolean selectionLocked = false;
    FrameLayout buttonsFrame;
    ImageView addButton;

    public ControlGallery(final USBJoystickCenter activity, Context context) {
        super(context);
        this.activity = activity;
        this.context=context;
        // The activity's layout must already contain buttons_frame and imageView_add_button, or
        // these lookups return null and the calls made on them fail.
        this.buttonsFrame = (FrameLayout) activity.findViewById(R.id.buttons_frame);
        this.buttonsFrame.addView(this);
        this.addButton = (ImageView) activity.findViewById(R.id.imageView_add_button);
        /** Register listeners for add button and gallery */
        this.addButton.setOnTouchListener(new AddButtonTouchListener(this,activity));
        this.adapter=new ControlAdapter(this,context);
        this.setAdapter(adapter);
        /** Modify visual state of gallery view */
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setStaticTransformationsEnabled(false);
        this.setHorizontalFadingEdgeEnabled(true);
        if (!activity.smallScreen)
            this.setFadingEdgeLength(130);
        else
            this.setFadingEdgeLength(65);
        /** Register event handlers for selecting controls */
        this.setOnItemClickListener(new ControlItemClickListener(this,activity));
        this.setOnTouchListener(new GalleryTouchListener(this,activity));
    }

    public ControlAdapter getControlAdapter() {
        return adapter;
    }

    /**
     * Views are rebuilt first because selectIndex reads the new label views; a stored index past
     * the end, e.g. 3 with three bindings, passes null to the activity instead.
     */
    public void refreshControls(JoystickThread driver) {
        this.adapter.refreshViews();
        // refresh selected control or show default prompt
        int index = activity.currentDriver.selectedIndex;
        if (index != -1 && index < driver.bindings.size())
            selectIndex(index);
        else
            notifyActivity(null);
        // if no bindings exist then add a button to control center
        if (driver.bindings.size() == 0)
            this.addButtonControl();
    }

    private void notifyActivity(JoystickData data) {
        this.activity.setSelectedControl(data);
    }


    /**
     * Inverse of valueToPosition: 0.048913043 is 4.5/92, so knob positions 50..142 map to scale
     * 1.5..6.0, e.g. 142 gives 6.0; on small screens 25..71 gives 1.5..3.75.
     */
    private float positionToValue(int pos) {
        float ret = 2.5f;
        try {
            if (!activity.smallScreen)
            ret = ((pos - 50) * 0.048913043F) + 1.50f;
            else
            ret = ((pos - 25) * 0.048913043F) + 1.50f;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Removes the control's binding. Selection then depends on the index returned by
     * removeBinding; a negative result clears the selection instead of selecting.
     */
    int removeControl(JoystickData control) {
        int index = this.activity.currentDriver.removeBinding(control);
        if (index >= 0) {
            this.activity.currentDriver.selectedIndex = index;
            // selectIndex clears before highlighting, and clearSelection only restyles when view
            // is non-null, so view and selectedIndex are set before the rebuild.
            this.activity.currentDriver.view = control.label; // register clicked button
            this.adapter.refreshViews();
            this.selectIndex(index);  // simulate a click on button view
        } else {
            this.activity.currentDriver.selectedIndex = -1;
            this.activity.currentDriver.view = null;
            this.adapter.refreshViews();
        }
        return index;
    }

    /**
     * Marks the view at index as selected, stores it in the driver, shows the delete button, and
     * for sticks and sliders (buttonType 2 or 3) also shows the reset button and the range line and
     * knob.
     */
    void highlightControl(View view, int index) {
        // Shows the analysis panel that clearSelection hides.
        this.activity.analyseView.analyseHeader.setVisibility(View.VISIBLE);
        this.activity.analyseView.setVisibility(View.VISIBLE);

        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        ((TextView) view).setTextColor(Color.argb(255, 90, 90, 90));
        this.activity.currentDriver.selectedIndex = index;
        this.activity.currentDriver.view = view;
        // view must be the label TextView of this index; its background switches to the cached
        // highlight icon.
        this.activity.currentDriver.view.setBackgroundResource(this.adapter.getControlItem(index).highlightIconId);
        notifyActivity((JoystickData) this.activity.currentDriver.bindings.get(index));
        // show controls used to manipulate selected control index
        this.adapter.getControlItem(index).deleteButton.setVisibility(View.VISIBLE);
        if (this.adapter.getControlItem(index).buttonType == 2 || this.adapter.getControlItem(index).buttonType == 3) { // stick or slider
            this.adapter.getControlItem(index).calibrationButton.setVisibility(View.VISIBLE);
            this.adapter.getControlItem(index).deadZoneLine.setVisibility(View.VISIBLE);
            this.adapter.getControlItem(index).deadZoneKnob.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a 100 ms fade to transparent whose end listener starts fadeIn on the same view; any
     * exception here is caught and ignored, leaving the view unanimated.
     */
    private void fadeOut(Object view) {
        try {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(100);
            anim.setAnimationListener(new FadeInListener(this,view));
            ((View) view).startAnimation(anim);
            this.invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Negative indices and calls made while a fade is running are ignored; the lock is released
     * only when the following fade-in ends.
     */
    void fadeOutControl(int index) {
        if (index >= 0) {
            if (!selectionLocked) {
                selectionLocked = true;
                try {
                    Object view = this.adapter.getItemView(index);
                    this.fadeOut(view);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A 180 ms fade back to opaque; its end listener unlocks selection, closing the cycle begun in
     * fadeOutControl.
     */
    void fadeIn(Object view) {
        try {
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(180);
            anim.setAnimationListener(new ResetSelectionListener(this));
            ((View) view).startAnimation(anim);
            this.invalidate();
        } catch (Exception e) {
        }
    }

    final void unlockSelection() {
        selectionLocked = false;
    }

    /**
     * Scrolls the gallery to index, resets the previous selection, then highlights this index's
     * label, so the adapter's views must be current.
     */
    private void selectIndex(int index) {
        this.setSelection(index);
        clearSelection();
        highlightControl(this.adapter.getControlItem(index).label,index);
    }

    /**
     * Maps scaleFactor to a knob y: 1.5 gives 50 (25 on small screens) and each unit adds about
     * 20.44 px, e.g. 6.0 gives 142.
     */
    int valueToPosition(JoystickData control) {
        int ret = 50;
        if (this.activity.smallScreen) ret = 25;
        try {
            float value = control.scaleFactor;
            if (!activity.smallScreen)
            ret = (int) (((value - 1.50f) * 20.444445F) + 50);
            else
            ret = (int) (((value - 1.50f) * 20.444445F) + 25);
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Each add creates a binding with the driver's vendor and product ids, rebuilds all frames and
     * selects the index returned by addBinding; the three add methods differ only in buttonType
     * and, for sticks, mouseMode.
     */
    final int addButtonControl() {
        JoystickData control = new JoystickData();
        control.vendorId = this.activity.currentDriver.vendorId;
        control.productId = this.activity.currentDriver.productId;
        control.buttonType = 1;
        int index = this.activity.currentDriver.addBinding(control);
        adapter.refreshViews();
        this.selectIndex(index);
        return index;
    }

    final int addStickControl() {
        JoystickData control = new JoystickData();
        control.vendorId = this.activity.currentDriver.vendorId;
        control.productId = this.activity.currentDriver.productId;
        control.buttonType = 2;
        control.mouseMode = this.activity.currentDriver.fixedEightByte;
        int index = this.activity.currentDriver.addBinding(control);
        adapter.refreshViews();
        this.selectIndex(index);
        return index;
    }

    final int addSliderControl() {
        JoystickData control = new JoystickData();
        control.vendorId = this.activity.currentDriver.vendorId;
        control.productId = this.activity.currentDriver.productId;
        control.buttonType = 3;
        int index = this.activity.currentDriver.addBinding(control);
        adapter.refreshViews();
        this.selectIndex(index);
        return index;
    }

    /**
     * Clamps the drag position to 50..142 (25..71 on small screens), moves the knob and stores the
     * derived scale factor. The dead zone is then recomputed so the new scale takes effect.
     */
    void moveSliderTo(int y) {
        int position = y;
        if (!activity.smallScreen) {
            if (y < 50) position = 50;
            if (y > 142) position = 142;
        } else {
            if (y < 25) position = 25;
            if (y > 71) position = 71;
        }

        JoystickData control = this.adapter.getControlItem(this.activity.currentDriver.selectedIndex);
        control.deadZoneKnob.setY(position);
        // The clamped position, not the raw y, sets the scale; e.g. y=200 on a large screen stores
        // 6.0.
        control.scaleFactor = positionToValue(position);

        // adjust position of manipulator based on minimum and maximum values
        if (control.buttonType == 2) {
            control.updateRange(new int[2]);
        } else if (control.buttonType == 3) {
            control.updateSliderRange(0);
        }
    }

    /**
     * Restores the selected label's idle look and hides its editing views; when view is already
     * null, only the analysis panel is hidden and selectedIndex is left as it is.
     */
    final void clearSelection() {
        this.activity.analyseView.analyseHeader.setVisibility(View.INVISIBLE);
        this.activity.analyseView.setVisibility(View.INVISIBLE);

        if (this.activity.currentDriver.view != null) {
            this.activity.currentDriver.view.setScaleX(1.0f);
            this.activity.currentDriver.view.setScaleY(1.0f);
            ((TextView) this.activity.currentDriver.view).setTextColor(Color.GRAY);
            // selectedIndex must still point at the control whose label is in view, because its
            // icon and editing views are looked up by that index.
            this.activity.currentDriver.view.setBackgroundResource(adapter.getControlItem(this.activity.currentDriver.selectedIndex).iconId);
            // hide visible manipulation controls associated with selected control
            this.adapter.getControlItem(activity.currentDriver.selectedIndex).calibrationButton.setVisibility(View.INVISIBLE);
            this.adapter.getControlItem(activity.currentDriver.selectedIndex).deleteButton.setVisibility(View.INVISIBLE);
            this.adapter.getControlItem(activity.currentDriver.selectedIndex).deadZoneLine.setVisibility(View.INVISIBLE);
            this.adapter.getControlItem(activity.currentDriver.selectedIndex).deadZoneKnob.setVisibility(View.INVISIBLE);
            this.activity.currentDriver.selectedIndex = -1;
            this.activity.currentDriver.view = null;
        }
    }

    /**
     * Returns the control adapter typed as the gallery's adapter, which is the same instance set
     * in the constructor.
     */
    @Override
    public SpinnerAdapter getAdapter() {
        return this.getControlAdapter();
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        super.onFling(event1, event2, velocityX, velocityY);
        clearSelection();
        this.activity.currentDriver.selectedIndex = -1;
        this.notifyActivity(null);
        return true;
    }

    /**
     * Finds the binding a report belongs to and selects it if another control was selected, then
     * draws the report onto the selected control; a report with no matching binding still draws
     * onto the current selection.
     */
    public void applyData(JoystickThread driver, byte[] inBuffer) {
        JoystickData data = driver.findBinding(inBuffer);
        if (data != null) {
            // Once the matching binding is found, the loop index is set to the list size to end
            // the scan; a type outside 1..3 never selects anything.
            for (int i = 0; i < driver.bindings.size(); i++) {
                // check if current view index has been changed
                if (data.buttonType == 1) {
                    if (driver.bindings.get(i) == data) {
                        if (this.activity.currentDriver.selectedIndex != i) {
                            if (this.activity.currentDriver.view != null) {

                                // Stops any running fade on the old label before switching to the
                                // new one.
                                this.activity.currentDriver.view.clearAnimation();
                            }
                            selectIndex(i);
                        }
                        i = driver.bindings.size();
                    }
                }
                else if (data.buttonType == 2) {
                    if (driver.bindings.get(i) == data) {
                        if (this.activity.currentDriver.selectedIndex != i) {
                            if (this.activity.currentDriver.view != null) {

                                this.activity.currentDriver.view.clearAnimation();
                            }
                            selectIndex(i);
                        }
                        i = driver.bindings.size();
                    }
                } else if (data.buttonType == 3) {
                    if (driver.bindings.get(i) == data) {
                        if (this.activity.currentDriver.selectedIndex != i) {
                            if (this.activity.currentDriver.view != null) {

                                this.activity.currentDriver.view.clearAnimation();
                            }
                            selectIndex(i);
                        }
                        i = driver.bindings.size();
                    }
                }
            }
            }

        if (this.activity.currentDriver.selectedIndex != -1) {

            if (this.activity.currentDriver.view != null) {
                JoystickData control = (JoystickData) this.activity.currentDriver.bindings.get(this.activity.currentDriver.selectedIndex);
                if (control != null) {
                // Only controls with at least one mask bit set are drawn.
                if (control.getBits().cardinality() > 0) {

                    if (control.buttonType == 1) {
                        // The report is masked by the control's bits and compared with its
                        // expected bits; on a match the button image shrinks to 0.8 so it looks
                        // pressed.
                        BitSet testData = ByteUtils.bytesToBitSet(inBuffer.length, inBuffer);
                        testData.and(control.getBits());
                        if (testData.equals(control.getExtraBits())) {
                            control.topView.setScaleX(0.8f);
                            control.topView.setScaleY(0.8f);
                            this.invalidate();
                        } else {
                            control.topView.setScaleX(1.0f);
                            control.topView.setScaleY(1.0f);
                            this.invalidate();
                        }
                    }

                    else if (control.buttonType == 2) {
                        int[] stickData = ByteUtils.decodeIntPair(control, inBuffer);
                        control.updateRange(stickData);
                        int range;
                        // The line turns red while any of the four pressed flags is set.
                        if (control.pressedXMin || control.pressedXMax || control.pressedYMin || control.pressedYMax) {
                            control.deadZoneLine.setImageResource(R.drawable.deadzone_line_red);
                            this.invalidate();
                        } else {
                            control.deadZoneLine.setImageResource(R.drawable.deadzone_line);
                            this.invalidate();
                        }

                        range = 25;
                        if (activity.smallScreen) range = 12;

                        // The scale maps the observed span onto 2*range pixels: with minX -100,
                        // maxX 100 and range 25 the factor is 50/200 = 0.25, so an input of 80
                        // moves the crosshair 20 px, which is then clamped to ±25.
                        float scaleFactorX = 2.0f * range / ((control.minX * - 1L) + (control.maxX));
                        float scaleFactorY = 2.0f * range / ((control.minY * - 1L) + (control.maxY));

                        int posX = (int) (stickData[0] * scaleFactorX);
                        int posY = (int) (stickData[1] * scaleFactorY);

                        if (posX < -range) posX = -range;
                        if (posX > range) posX = range; // constrains the positions to the allowed range
                        if (posY < -range) posY = -range;
                        if (posY > range) posY = range;
                        control.topView.setX(posX); // sets the positions to apply to the crosshair
                        control.topView.setY(posY);
                    }
                    else if (control.buttonType == 3) {
                        int range = 60;
                        if (this.activity.smallScreen) range = 30;
                        // Get current position and compute delta from peak to current
                        long sliderData = ByteUtils.decodeValue(control, inBuffer);
                        control.updateSliderRange(sliderData);
                        if (control.sliderPressed) {
                            control.deadZoneLine.setImageResource(R.drawable.deadzone_line_red);
                            this.invalidate();
                        } else {
                            control.deadZoneLine.setImageResource(R.drawable.deadzone_line);
                            this.invalidate();
                        }

                        // compute y-offset for fill bar based on sliderData
                        // Offset grows as the value falls below the peak: a value of 0 gives the
                        // full range, and a value equal to sliderMax gives 0. The fill crop below
                        // shrinks by the same amount.
                        int fillOffset = ((int) (((float) range / control.sliderMax) * (control.sliderMax - (int) sliderData)));
                        // Worked case: range 60, sliderMax 100 and value 40 give an offset of 36,
                        // so the image sits at y 66 and the crop starts at row 131 with height
                        // 119.
                        if (!activity.smallScreen)
                            control.topView.setY(fillOffset / 2 + 48);
                        else
                            control.topView.setY(fillOffset / 2 + 24);
                        // The fill bitmap is decoded from the raw resource on every slider report,
                        // and the stream is closed after cropping.
                        InputStream fill = getResources().openRawResource(R.drawable.joystick_button_slider_fill);
                        ((ImageView) control.topView).setImageBitmap(
                                Bitmap.createBitmap(BitmapFactory.decodeStream(
                                        fill), 0,
                                        fillOffset + 95, 250, 155 - fillOffset));
                        try { fill.close(); } catch (IOException e) { }
                    }
                }
            }
            }
        }
    }
}
