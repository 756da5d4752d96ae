package com.jaltaro.usbjoy;

import android.view.animation.Animation;

// unlocks selection on the gallery view at the end of an animation cycle
class ResetSelectionListener implements Animation.AnimationListener {
    final ControlGallery gallery;

    ResetSelectionListener(ControlGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        gallery.unlockSelection();
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }
}
