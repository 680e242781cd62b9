package com.velbevan.ezadsystem;

import android.view.MotionEvent;
import android.view.View;

// touch listener of AdWebView
class AdWebViewTouchListener implements View.OnTouchListener {

    final AdWebView owner;

    AdWebViewTouchListener(AdWebView view) {
        owner = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The mask drops the pointer index bits, so a multi-touch event still compares as down or
        // up.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Only down and up ask for focus; moves are left alone.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            // without focus the page's input fields get no keyboard
            if (!owner.hasFocus()) {
                owner.requestFocus();
            }
        }
        // the web view still handles the touch itself
        return false;
    }
}
