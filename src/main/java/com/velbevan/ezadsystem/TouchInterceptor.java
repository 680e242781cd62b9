package com.velbevan.ezadsystem;

import android.view.MotionEvent;
import android.view.View;

// touch interceptor of an AdPopupWindow: closes it at a touch when it is set to
class TouchInterceptor implements View.OnTouchListener {

    final AdPopupWindow owner;

    TouchInterceptor(AdPopupWindow window) {
        owner = window;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (owner._closeAtTouch) {
            // Masking strips the pointer index bits before the compare.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // ACTION_OUTSIDE: the popup is outside-touchable, so a touch beside it counts too
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_OUTSIDE) {
                try {
                    owner.hideAndDismiss();
                } catch (Exception e) {
                    Common.log(e);
                }
                // The touch is consumed only when it closes the popup; every other event passes on
                // with false.
                return true;
            }
        }
        return false;
    }
}
