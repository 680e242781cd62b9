/*
 * A RelativeLayout that keeps the AdPopupWindow it belongs to in owner, set once at construction.
 */
package com.velbevan.ezadsystem;

import android.content.Context;
import android.widget.RelativeLayout;

// root layout of an AdPopupWindow
class AdPopupLayout extends RelativeLayout {

    final AdPopupWindow owner;

    AdPopupLayout(Context context, AdPopupWindow window) {
        super(context);
        owner = window;
    }
}
