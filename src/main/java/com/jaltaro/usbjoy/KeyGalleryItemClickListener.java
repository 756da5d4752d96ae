/*
 * Forwards a tap on a gallery item to KeyGallery.selectKey with the tapped position, which
 * highlights that key and starts mapping.
 */
package com.jaltaro.usbjoy;

import android.view.View;
import android.widget.AdapterView;

class KeyGalleryItemClickListener implements AdapterView.OnItemClickListener
{
    final KeyGallery gallery;

    KeyGalleryItemClickListener(KeyGallery gallery)
    {
        this.gallery = gallery;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // Select the key that's tapped.
        gallery.selectKey(position);        
    }
}
