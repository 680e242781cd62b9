package com.velbevan.ezadsystem;

import android.view.animation.Animation;

// end of the closing animation of an AdPopupWindow: the window goes
class DismissAnimationListener implements Animation.AnimationListener {

    final AdPopupWindow owner;

    DismissAnimationListener(AdPopupWindow window) {
        owner = window;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.isShowing = false;
        owner.dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
