/*
 * However the wall dialog closes, its item's task is popped from AdTaskQueue by task key, but only
 * for a queueable item.
 */
package com.velbevan.ezadsystem;

import android.content.DialogInterface;

// dismiss listener of AdWallDialog: ends the wall's task
class WallDismissListener implements DialogInterface.OnDismissListener {

    final AdWallDialog dialog;

    WallDismissListener(AdWallDialog parent) {
        dialog = parent;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        try {
            // Any failure here is logged, not thrown out of the dismiss callback.
            if (dialog.item.isQueueableCmd()) {
                AdTaskQueue.instance().popTask(dialog.item.task_key);
            }
        } catch (Exception e) {
            Common.log(e);
        }
    }
}
