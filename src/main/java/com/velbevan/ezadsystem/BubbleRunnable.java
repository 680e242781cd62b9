package com.velbevan.ezadsystem;

// shows a bubble ad (posted with a delay by AdNotiHandler.exposeAdItem)
class BubbleRunnable implements Runnable {

    final AdNotiHandler owner;
    private final AdItem item;

    BubbleRunnable(AdNotiHandler parent, AdItem item) {
        owner = parent;
        this.item = item;
    }

    @Override
    public void run() {
        // Shows the item captured at construction.
        owner.showBubble(item);
    }
}
