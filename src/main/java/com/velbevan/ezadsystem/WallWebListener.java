/*
 * Drives an ad wall page loaded in a web view for a notification item, using a timeout Runnable
 * posted on a Handler supplied by the caller. When the page finishes loading, the timeout is
 * scheduled for five seconds later. A script command cancels it, then either opens AdActivity in
 * wall mode, handing the loaded web view over through AdManager, or runs the timeout at once. A
 * load error removes the item's task from AdTaskQueue when the item is queueable.
 */
package com.velbevan.ezadsystem;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;

import java.util.Map;

// listener for webview of ad wall page
class WallWebListener implements AdWebView.AdWebViewListener {
    WallWebListener(AdNotiHandler parent, Handler handler, Runnable runnable, AdItem item) {
        owner = parent;
        this.handler = handler;
        this.timeout_runnable = runnable;
        ad_item = item;
    }

    final AdNotiHandler owner;

    private final Handler handler;
    private final Runnable timeout_runnable;
    private final AdItem ad_item;

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        return false;
    }

    @Override
    public void onScriptCommand(WebView webview, String type, Map data) {
        // Any script command cancels the pending timeout first, so it cannot fire after the page
        // has answered.
        try {
            // stop timeout runnable.
            handler.removeCallbacks(timeout_runnable);
        } catch(Exception e) {
            // ignore exception.
        }

        try {
            if(type.equalsIgnoreCase("show_wall")) { /* wall 확장형 */
                /* 앱 실행  */
                Intent launchWall = new Intent(owner.context.getApplicationContext(), AdActivity.class);
                launchWall.putExtra("type", "wall");
                launchWall.putExtra("item", ad_item);

                // The already loaded web view is stored in AdManager before the activity is
                // started.
                AdManager.getInstance().setPreparedWallView((AdWebView) webview);

                launchWall.setFlags(
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);

                owner.context.getApplicationContext().startActivity(launchWall);
            } else if(type.equalsIgnoreCase("cancel_wall")) { /* wall 축소형 */
                // Running the timeout directly makes a cancelled wall act as if the page had timed
                // out. The removeCallbacks call afterwards clears any pending post of the
                // runnable.
                try {
                    // emulate timed out notification item.
                    timeout_runnable.run();
                    handler.removeCallbacks(timeout_runnable);
                } catch(Exception e) {
                    // ignore exception.
                }
            }
        } catch(Exception e) {
            // emulate timed out notification item.
            try {
                // Any exception while handling the command, including a null type, falls back to
                // the same timeout path as cancel_wall.
                timeout_runnable.run();
                handler.removeCallbacks(timeout_runnable);
            } catch(Exception ex) {
                // ignore exception.
            }
        }
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon) {
    }

    @Override
    public void onReceivedError(WebView webview,
        int errorCode,
        String description,
        String failingUrl) {
        // Only queueable items are removed from the queue, by their task_key; other items are left
        // as they are.
        if (ad_item.isQueueableCmd()) {
            // 작업 큐에서 해당 작업 제외.
            AdTaskQueue.instance().popTask(ad_item.task_key);
        }
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        // Schedule timeout runnable (5sec)
        handler.postDelayed(timeout_runnable, 5000L);
    }

    @Override
    public void hide(WebView webview) {
    }
    @Override
    public void closeApp() {
    }
    @Override
    public void onDismiss(WebView webview) {
    }
}
