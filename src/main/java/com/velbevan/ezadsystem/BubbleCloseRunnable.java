package com.velbevan.ezadsystem;

import android.widget.PopupWindow;

// closes a bubble ad and ends its task
class BubbleCloseRunnable implements Runnable, PopupWindow.OnDismissListener {

    final AdNotiHandler owner;

    private final AdPopupWindow popupWindow;
    private final AdItem item;
    // the fadeout timer, the page's cancel, an error and a dismissal may all come: the first wins
    private boolean done = false;

    BubbleCloseRunnable(AdNotiHandler parent, AdPopupWindow popupWindow, AdItem item) {
        owner = parent;
        this.popupWindow = popupWindow;
        this.item = item;
        // the popup also goes by a touch (TouchInterceptor) or by AdNotiHandler.dismissAllWindows,
        // which never run this: its dismissal must end the task too
        popupWindow.setOnDismissListener(this);
    }

    @Override
    public void run() {
        if (done) {
            return;
        }
        done = true;
        try {
            // A dismissal here calls onDismiss, which returns because done is already set, so the
            // task is popped once.
            popupWindow.hideAndDismiss();
        } catch (Exception e) {
            Common.log(e);
        }
        // Popped even when hiding failed, so the queue for the key moves on.
        popTask();
    }

    @Override
    public void onDismiss() {
        if (done) {
            return;
        }
        done = true;
        popTask();
    }

    private void popTask() {
        try {
            // Only queueable commands hold a task in AdTaskQueue.
            if (item.isQueueableCmd()) {
                AdTaskQueue.instance().popTask(item.task_key);
            }
        } catch (Exception e) {
            Common.log(e);
        }
    }
}
