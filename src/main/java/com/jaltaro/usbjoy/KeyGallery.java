/*
 * Shows a horizontal gallery of key buttons where the user picks a key to map and watches pressed
 * keys light up. Button views come from KeyButtonAdapter. A tap selects a key and stores it in the
 * activity's current driver, while every touch first clears the previous selection.
 * updateKeyStates and markUsedKeys map joystick data onto KeyCodes indices and recolour the
 * buttons, using the static KeyCodes.keyDown and keyLocked arrays as the current and last-drawn
 * state.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

public class KeyGallery extends Gallery {
	KeyButtonAdapter adapter;
	Context context;
	USBJoystickCenter activity;
	
	public KeyGallery(USBJoystickCenter mainActivity, Context baseContext) {
		super(baseContext);		
		activity = mainActivity;
		context = baseContext;
		adapter = new KeyButtonAdapter(this, baseContext);
		setAdapter(adapter);
		setClipChildren(false);
		setClipToPadding(false);
		setStaticTransformationsEnabled(false);
		setHorizontalFadingEdgeEnabled(true);
		// Small screens get shorter fading edges: 75 instead of 130 pixels.
		if (!activity.smallScreen) {
			setFadingEdgeLength(130);
		} else {
			setFadingEdgeLength(75);
		}
		setOnItemClickListener(new KeyGalleryItemClickListener(this));
		setOnTouchListener(new KeyGalleryTouchListener(this));
		// Clearing keyLocked makes the first updateKeyStates redraw every key that is down;
		// keyLocked is indexed by keyDown's length, so both arrays must be the same size.
		for (int i = 0; i < KeyCodes.keyDown.length; i++) {
			KeyCodes.keyLocked[i] = false;
		}
	}
	
	/**
	 * Scales the button to 1.25 and colours it red, records it as the driver's selection, then
	 * shows the prompt and lets the driver apply the choice; adapter.getItem must return the
	 * button view itself.
	 */
	final void selectKey(int index) {
        activity.currentDriver.selectedView = (View) adapter.getItem(index);
        activity.currentDriver.selectedIndex = index;
        activity.currentDriver.selectedView.setScaleX(1.25f);
        activity.currentDriver.selectedView.setScaleY(1.25f);
        ((TextView) activity.currentDriver.selectedView).setTextColor(Color.RED);
        activity.showMapKeyPrompt();
		activity.currentDriver.applyKeySelection();
	}
	
    /**
     * Undoes the selectKey styling and the pressed or used background on every button.
     */
    public void resetAllKeys() {
    	for (int i = 0; i < adapter.buttons.length; i++) {
        	adapter.buttons[i].setScaleX(1.0f);
        	adapter.buttons[i].setScaleY(1.0f);
        	adapter.buttons[i].setTextColor(Color.argb(255, 50, 50, 50));
        	resetKey(i);
    	}	    	
    }
    public void highlightKey(int index) {
    	adapter.setButtonBackground(index, R.drawable.key_highlight);
    }
    
    public void markUsedKeys(ArrayList keys) {
		for (int i = 0;i < keys.size();i++) {
			for (int j = 0;j < KeyCodes.hidCodes.length;j++) {
				// The active code counts only when its flags match metaKeyCode; the four direction
				// codes match on code alone.
				if ((KeyCodes.hidCodes[j] == ((JoystickData)keys.get(i)).keyCode && KeyCodes.hidFlags[j] == ((JoystickData)keys.get(i)).metaKeyCode) || 
			    		KeyCodes.hidCodes[j] == ((JoystickData)keys.get(i)).keyCodeXMin || 
			    		KeyCodes.hidCodes[j] == ((JoystickData)keys.get(i)).keyCodeXMax || 
			    		KeyCodes.hidCodes[j] == ((JoystickData)keys.get(i)).keyCodeYMin || 
			    		KeyCodes.hidCodes[j] == ((JoystickData)keys.get(i)).keyCodeYMax) {
			    	markUsed(j);
				}
			}
		}
    }
    
    /**
     * Rebuilds keyDown from scratch on each call, then redraws only the keys whose state differs
     * from keyLocked.
     */
    public void updateKeyStates(Vector keys) {
    	
    	// Clear
		for (int i = 0;i < KeyCodes.keyDown.length;i++) {
			KeyCodes.keyDown[i] = false;
		}
    	
    	// Cycle
		for (int i = 0;i < keys.size();i++) {
			
			// Types 1 and 3 use the single keyCode and pressed flag; type 2 uses the four
			// direction codes.
			if (((JoystickData)keys.elementAt(i)).buttonType == 1 || ((JoystickData)keys.elementAt(i)).buttonType == 3) {
				if (((JoystickData)keys.elementAt(i)).pressed) {
					KeyCodes.keyDown[KeyCodes.indexOfHidCode(((JoystickData)keys.elementAt(i)).keyCode)] = true;
				}
			} else if (((JoystickData)keys.elementAt(i)).buttonType == 2) {
				// Only the first set flag in N, O, P, Q order is shown as pressed.
				if (((JoystickData)keys.elementAt(i)).pressedXMin) {
					KeyCodes.keyDown[KeyCodes.indexOfHidCode(((JoystickData)keys.elementAt(i)).keyCodeXMin)] = true;
				} else if (((JoystickData)keys.elementAt(i)).pressedXMax) {
					KeyCodes.keyDown[KeyCodes.indexOfHidCode(((JoystickData)keys.elementAt(i)).keyCodeXMax)] = true;
				} else if (((JoystickData)keys.elementAt(i)).pressedYMin) {
					KeyCodes.keyDown[KeyCodes.indexOfHidCode(((JoystickData)keys.elementAt(i)).keyCodeYMin)] = true;
				} else if (((JoystickData)keys.elementAt(i)).pressedYMax) {
					KeyCodes.keyDown[KeyCodes.indexOfHidCode(((JoystickData)keys.elementAt(i)).keyCodeYMax)] = true;
				}				
			}
		}
		
		// Highlight changes
		for (int i = 0;i < KeyCodes.keyDown.length;i++) {
			// A newly pressed key is highlighted and scrolled into view; a released one returns to
			// the used background, not the plain one. Copying the new state into keyLocked stops
			// it from being redrawn on the next call.
			if (KeyCodes.keyDown[i] != KeyCodes.keyLocked[i]) {
				if (KeyCodes.keyDown[i]) {
					highlightKey(i);
					setSelection(i);
				} else {
					markUsed(i);
				}
				KeyCodes.keyLocked[i] = KeyCodes.keyDown[i];
			}				
		}
    }
    /**
     * Does nothing when no key is selected; otherwise it restores the button, sets selectedIndex
     * to -1, resets and reapplies the driver's mapping, and shows the select prompt.
     */
    public void clearSelection() {
        if (activity.currentDriver.selectedView != null) {
        	activity.currentDriver.selectedView.setScaleX(1.0f);
        	activity.currentDriver.selectedView.setScaleY(1.0f);
        	((TextView) activity.currentDriver.selectedView).setTextColor(Color.argb(255, 50, 50, 50));
        	activity.currentDriver.selectedView = null;
        	activity.currentDriver.selectedIndex = -1;
        	activity.currentDriver.resetKeyMapping();
        	activity.currentDriver.updateKeyMapping();
        	activity.showSelectKeyPrompt();
        }
    }    
    
    public void markUsed(int index) {
    	adapter.setButtonBackground(index, R.drawable.key_used);
    }
    
    public KeyButtonAdapter getKeyAdapter() {
		return adapter;
	}

	/**
	 * Returns the typed adapter, so callers of Gallery.getAdapter get the KeyButtonAdapter.
	 */
	public SpinnerAdapter getAdapter() {
		return getKeyAdapter();
	}

	public void resetKey(int index) {
    	adapter.setButtonBackground(index, R.drawable.key);
	}    
}
