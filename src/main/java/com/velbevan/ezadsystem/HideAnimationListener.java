package com.velbevan.ezadsystem;

import android.view.animation.Animation;

// end of the hide animation of an AdPopupWindow: it stays, out of sight
class HideAnimationListener implements Animation.AnimationListener {

    final AdPopupWindow owner;

    HideAnimationListener(AdPopupWindow window) {
        owner = window;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the flag changes and the window stays attached; DismissAnimationListener also
        // dismisses it after this.
        owner.isShowing = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
