package com.velbevan.ezadsystem;

// drops a hidden wall whose page never asked to show (the timeout of WallWebListener)
class WallCloseRunnable implements Runnable {

    final AdNotiHandler owner;

    private final AdItem item;
    // the page's cancel_wall runs this and the timeout may still follow: the task ends once
    private boolean done = false;

    WallCloseRunnable(AdNotiHandler parent, AdItem item) {
        owner = parent;
        this.item = item;
    }

    @Override
    public void run() {
        if (done) {
            return;
        }
        // Set before popping, so a failing pop is not retried by a later run.
        done = true;
        try {
            // Only queueable commands pop their task; for others the run just marks itself done.
            if (item.isQueueableCmd()) {
                AdTaskQueue.instance().popTask(item.task_key);
            }
        } catch (Exception e) {
            Common.log(e);
        }
    }
}
