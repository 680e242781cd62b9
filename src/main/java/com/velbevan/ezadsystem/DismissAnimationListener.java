package com.velbevan.ezadsystem;

import android.view.animation.Animation;

// end of the closing animation of an AdPopupWindow: as the hide animation, then the window goes
class DismissAnimationListener extends HideAnimationListener {

    DismissAnimationListener(AdPopupWindow window) {
        super(window);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The super call clears isShowing before dismiss, so the window is already marked hidden
        // when it goes.
        super.onAnimationEnd(animation);
        owner.dismiss();
    }
}
