/*
 * Chains the gallery's fade: when the fade-out on a control's frame ends, it starts the fade-in on
 * the same view; repeat and start events are ignored.
 */
package com.jaltaro.usbjoy;

import android.view.animation.Animation;

class FadeInListener implements Animation.AnimationListener {
    private final Object view;
    final ControlGallery gallery;

    FadeInListener(ControlGallery gallery, Object view) {
        this.gallery = gallery;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        gallery.fadeIn(view);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
