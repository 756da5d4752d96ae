/*
 * Feeds a gallery with one label tile per KeyCodes.keyLabels entry, so gallery position i is key
 * index i. All tiles are built once in the constructor. getView returns that same TextView each
 * time instead of reusing convertView, and setButtonBackground swaps a tile's drawable in place.
 */
package com.jaltaro.usbjoy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

public class KeyButtonAdapter extends
BaseAdapter {
	
	final KeyGallery owner;
	/**
	 * Sized from keyLabels, so tile indices stay in step with the key tables.
	 */
	TextView [] buttons = new TextView[KeyCodes.keyLabels.length];

     private Context context;
     public KeyButtonAdapter(KeyGallery gallery, Context context) {
    	 owner = gallery;
         this.context = context;
         for (int i=0;i<buttons.length;i++)
         {
        	 if (buttons[i]==null) buttons[i] = new TextView(context);
        	 buttons[i].setBackgroundResource(R.drawable.key);
        	 buttons[i].setText(""+KeyCodes.keyLabels[i]);
        	 buttons[i].setGravity(Gravity.CENTER);
        	 buttons[i].setTypeface(Typeface.create("Serif", Typeface.NORMAL)); 
        	 // Tiles use fixed pixel sizes: 135 px square with 17 px text, or 68 px with 8 px text
        	 // when the owning activity reports a small screen.
        	 if (!owner.activity.smallScreen)
        	 {
        		 buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,17);
        		 buttons[i].setLayoutParams(new Gallery.LayoutParams(135, 135));        		 
        	 } else
        	 {
        		 buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,8);
        		 buttons[i].setLayoutParams(new Gallery.LayoutParams(68, 68));	 
        	 }

         }
     }

     public void setButtonBackground(int index, int resId )
     {
       	 if (buttons[index] != null)
       	 {
       		 buttons[index].getResources().flushLayoutCache();
       		 buttons[index].destroyDrawingCache();
       	 }
        	 buttons[index].setBackgroundResource(resId);

     }
 
     public int getCount() {
         return buttons.length;
     }
 
     public Object getItem(int position) {
    	 // Position -1 gives null instead of indexing the array.
    	 if (position == -1) return null;
         return buttons[position];
     }
 
     public long getItemId(int position) {
         return position;
     }

     public View getView(int position, View convertView, ViewGroup parent) {

    	 if (position == -1) return null;
    	 return buttons[position];

     }
 

}
