/*
 * Takes the result of a notification bitmap request and passes it to the owning AdNotiHandler.
 * Bitmap 1, the icon, is first scaled to a square; then sendNoti receives the request's AdItem
 * user data, bitmap 0 and the icon.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.velbevan.ezadsystem.util.AdBitmapRequest;

// bitmap request delegate
class AdIconDelegate implements AdBitmapRequest.AdBitmapRequestDelegate {

    final AdNotiHandler owner;

    AdIconDelegate(AdNotiHandler parent) {
        owner = parent;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onResult(AdBitmapRequest req) {
        // 아이템 전송
        // 아이콘 경우 스케일 조절
        Bitmap b1 = req.getBitmap(1);
        if(b1 != null) {
            // Two thirds of the platform large-icon width, using integer division: a 64 px width
            // gives 64 * 2 / 3 = 42 px.
            int size = owner.context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) * 2 / 3;
            try {
                // If scaling throws, b1 keeps the unscaled bitmap.
                b1 = AdBitmapRequest.scaleBitmap(b1, size,  size);
            } catch(Exception e) { /* nop */ }
        }
        owner.sendNoti((AdItem) req.getUserData(), null, req.getBitmap(0), b1);
    }
}
