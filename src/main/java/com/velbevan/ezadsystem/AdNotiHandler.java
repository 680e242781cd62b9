/*
 * Turns ad items and SDK notices into visible UI: queued dialogs, floating bubble web views,
 * full-screen wall and store screens, and system notifications. The constructor registers four
 * public callbacks with AdNotiCenter. notiProcessItems receives batches of AdItem, sends queueable
 * ones through AdTaskQueue and shows the rest at once, and exposeAdItem routes each item by its
 * adtype. Queued work keeps its AdTaskQueue slot until a dismiss listener or a failure path calls
 * popTask. The application context serves intents, notifications and resources, dialogs and
 * bubbles need the weakly held Activity, and open bubble windows are tracked so a context change
 * can close them.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.velbevan.ezadsystem.util.AdAsyncDownloader;
import com.velbevan.ezadsystem.util.AdBitmapRequest;
import com.velbevan.ezadsystem.util.AdHttpRequest;
import com.velbevan.ezadsystem.util.AdNotiCenter;
import com.velbevan.ezadsystem.util.AdSettingUtil;
import com.velbevan.ezadsystem.util.AdUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

final class AdNotiHandler {
    /**
     * Resource names resolved at runtime through AdUtil.getResourceID in sendNoti, so the app's
     * layout, id and drawable resources must carry exactly these names for the custom notification
     * layout and icons to be used.
     */
    public static final String notiLayoutName = "ezadsystem_noti_layout";
    public static final String notiImageName = "ezadsystem_noti_image";
    public static final String notiTextName = "ezadsystem_noti_text";
    public static final String notiIconDefaultName = "ezadsystem_noti_icon_default";
    public static final String notiIconRewardName = "ezadsystem_noti_icon_reward";
    /**
     * Platform star drawable used as the notification icon whenever the resolved icon id is zero
     * or negative.
     */
    private static final int defaultIconRes = android.R.drawable.btn_star_big_on;

    /**
     * Application context, replaced only through setContext, which closes tracked popups first;
     * used for intents, notifications, preferences and resource lookups.
     */
    Context context = null;
    /**
     * Weak reference to the Activity that hosts dialogs and bubbles, so this handler does not keep
     * a finished Activity alive; get() returns null once the Activity is collected.
     */
    private WeakReference activityRef = null;
    /**
     * Bubble popup windows currently shown, added by trackWindow and emptied by dismissWindow or
     * dismissAllWindows.
     */
    ArrayList popupWindows = new ArrayList();
    /**
     * Set while the update dialog is on screen so a second update notice does not open another
     * dialog; cleared by the dialog's dismiss listener or on failure.
     */
    boolean updateDialogShowing = false;

    public AdNotiHandler(final Context context){
        // Only the application context is stored as context; the raw argument is kept separately
        // below as the Activity.
        setContext(context.getApplicationContext());

        try{
            // The cast fails for a non-Activity context; that exception is swallowed and
            // activityRef stays null, so the dialog and bubble paths that call activityRef.get()
            // end up in their own catch blocks.
            setActivity((Activity)context);
        }catch (Exception e){
        }

        // Each callback is registered by its method name as a string, so these names must stay
        // identical to the public methods below; unregisterObservers removes the registrations.
        AdNotiCenter.instance().addObserver(Noti.NOTI_PROCESS_ITEMS, this, "notiProcessItems");
        AdNotiCenter.instance().addObserver(Noti.NOTI_TIMER_CHECK_LOCATION, this, "notiTimerCheckLocation");
        AdNotiCenter.instance().addObserver(Noti.NOTI_SHOW_OPT_IN, this, "notiOptIn");
        AdNotiCenter.instance().addObserver(Noti.NOTI_LAUNCH_UPDATE_DIALOG, this, "notiLaunchUpdateDialog");
    }

    @DontObfuscation
    public void notiTimerCheckLocation(final Object peerInstance){
    }

    @DontObfuscation
    public void notiLaunchUpdateDialog(final Object peerInstance){
        try{
            // The payload must be an UpdateInfo; any other type throws here and the notice is
            // dropped without a log.
            UpdateInfo ui = (UpdateInfo)peerInstance;
            // The notice waits its turn in AdTaskQueue under ui.taskKey; the queue later hands
            // back an AdItem whose obj is this UpdateInfo.
            AdTaskQueue.instance().pushTask(ui.taskKey, AdRequester.CMD_UPDATE_INFO, ui, new AdTaskQueue.OnAdTaskListener() {
                @Override
                public void onExposeAdItem(AdItem item) {
                    // When showUpdateDialog declines (frequency limit, a dialog already open, or
                    // an error) no dialog will be dismissed, so the task is popped here to free
                    // the queue; when the dialog does show, its dismiss listener pops the task
                    // instead.
                    if(!showUpdateDialog((UpdateInfo)item.obj)){
                        AdTaskQueue.instance().popTask(item.task_key);
                    }
                }
                @Override
                public void onWillExposeAdItem(AdItem item) {
                }
            }, null);
        }catch (Exception e){
        }
    }

    @DontObfuscation
    public void notiOptIn(final Object peerInstance){
        try{
            // Needs a live Activity; without one the dialog is never built and the catch below
            // skips straight to the timestamp.
            final OptinDialog optinDialog = new OptinDialog((Context)activityRef.get());
            optinDialog.setCanceledOnTouchOutside(false);
            optinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The payload map carries an optional OnResultListener under "listener" and
                    // the queue key under "task_key".
                    Map notiData = (Map)peerInstance;
                    OnResultListener listener = (OnResultListener)notiData.get("listener");
                    // The dialog reports its own choice: opting in maps to onResultSuccess, any
                    // other close maps to onWindowClose, both tagged CMD_SHOW_OPTIN.
                    boolean ok = ((OptinDialog)dialog).isOptIn();

                    if(listener!=null){
                        if(ok) listener.onResultSuccess(AdRequester.CMD_SHOW_OPTIN);
                        else listener.onWindowClose(AdRequester.CMD_SHOW_OPTIN);
                    }
                    // Popped on every dismissal, whatever the choice, so the next queued task can
                    // run.
                    AdTaskQueue.instance().popTask((String)notiData.get("task_key"));
                }
            });
            optinDialog.show();
            // The 350 dp height is written after show(), once the dialog's window is in use,
            // replacing the height the dialog set up for itself.
            WindowManager.LayoutParams params = optinDialog.getWindow().getAttributes();
            params.height = AdUtil.DP2PX(context.getApplicationContext(), 350);
            optinDialog.getWindow().setAttributes(params);
        }catch (Exception e){
        }

        // Outside the try, so the last exposure time is stored even when the dialog could not be
        // built.
        AdSettingUtil.setLong(context.getApplicationContext(), Common.OPT_IN_LAST_EXPOSE_TIME_KEY_NAME, (new Date()).getTime());
    }

    @DontObfuscation
    public void notiProcessItems(final Object peerInstance){
        try {
            Map notiData = (Map) peerInstance;
            // Payload shape: a map with an ArrayList of AdItem under "items" and an optional
            // listener; a missing list throws and is only logged.
            ArrayList items = (ArrayList) notiData.get("items");
            if(items.size()==0){
                return;
            }

            final OnResultListener listener = (OnResultListener)notiData.get("listener");
            // Items are handled in list order; queueable ones are deferred until AdTaskQueue
            // reaches them, with the listener travelling alongside the task, while the rest are
            // exposed immediately.
            for(final AdItem item : (ArrayList<AdItem>)items){
                if(item.isQueueableCmd()){
                    AdTaskQueue.instance().pushTask(item.task_key, item.ad_cmd, item, new AdTaskQueue.OnAdTaskListener(){
                        public void onWillExposeAdItem(AdItem item){
                        }
                        public void onExposeAdItem(AdItem item){
                            exposeAdItem(item);
                        }
                    }, listener);
                }else{
                    exposeAdItem(item);
                }
            }
        }catch (Exception e){
            Common.log(e);
        }
    }

    /**
     * Routes an item by its adtype, compared without case; types other than dialog, bubble, wall
     * and push are ignored. Dialog, wall and push report the exposure to the config right away,
     * while bubble does not report it here and is shown 500 ms later through a Handler, which
     * needs a Looper on the calling thread.
     */
    private void exposeAdItem(AdItem item){
        Common.debug_log("exposeAdItem: " + item.cid);

        if(item.adtype.equalsIgnoreCase("dialog")){
            showDialog(item);
            AdManager.getInstance().getConfig().onItemExposed(item.cid);
        }else if(item.adtype.equalsIgnoreCase("bubble")){
            (new Handler()).postDelayed(new BubbleRunnable(this,item), 500);
        }else if(item.adtype.equalsIgnoreCase("wall")){
            // wall_hide_at_start loads the wall off screen first instead of opening the wall
            // activity now.
            if(item.wall_hide_at_start){
                showHiddenWall(item);
            }else{
                exposeWall(item);
            }
            AdManager.getInstance().getConfig().onItemExposed(item.cid);
        }else if(item.adtype.equalsIgnoreCase("push")){
            exposePush(item);
            AdManager.getInstance().getConfig().onItemExposed(item.cid);
        }
    }

    /**
     * Scales the app icon to the given width while keeping its aspect ratio, and never upscales: a
     * 192x144 icon at size 96 becomes 96x72, while a 48x48 icon stays 48x48. Any failure,
     * including an icon that is not a BitmapDrawable, returns null.
     */
    private Drawable loadScaledIcon(Context context, int size){
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            Drawable iconDraw = info.applicationInfo.loadIcon(pm);

            Bitmap srcBitmap = ((BitmapDrawable)iconDraw).getBitmap();
            // Multiplying before dividing keeps integer precision; dividing height by width first
            // would round the ratio to 0 or 1.
            int scaledHeight = srcBitmap.getHeight() * size / srcBitmap.getWidth();
            int scaledWidth = size;

            if(srcBitmap.getWidth()<size){
                scaledHeight = srcBitmap.getHeight();
                scaledWidth = srcBitmap.getWidth();
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, true);
            return new BitmapDrawable(scaledBitmap);
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds and posts the system notification for a push item. pictureBitmap or largeIcon
     * switches API 16+ devices to the big-picture path; otherwise the custom layout is used when
     * its resources exist, with imageBitmap as its banner, and the plain builder output when they
     * do not. Any bitmap may be null. Returns without posting when the activity named by act_nm
     * cannot be resolved or is disabled.
     */
    @SuppressLint("NewApi")
    final void sendNoti(final AdItem item, Bitmap imageBitmap, Bitmap pictureBitmap, Bitmap largeIcon){
        Common.debug_log("sendNoti: " + item.cid);

        // Each id is looked up by name; the custom layout is used only if all nine of these are
        // positive.
        int layoutID = AdUtil.getResourceID(context.getApplicationContext(), "layout", notiLayoutName);
        int notiImageLayoutID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_image_layout");
        int notiImageID = AdUtil.getResourceID(context.getApplicationContext(), "id", notiImageName);
        int notiImageSubtitleID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_image_subtitle");
        int notiTextLayoutID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_text_layout");
        int notiIconID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_icon");
        int notiTitleID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_title");
        int notiDescID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_desc");
        int notiSubtitleID = AdUtil.getResourceID(context.getApplicationContext(), "id", "ezadsystem_noti_subtitle");

        int resID = AdUtil.getResourceID(context.getApplicationContext(), "drawable", notiIconDefaultName);
        int resIDReward = AdUtil.getResourceID(context.getApplicationContext(), "drawable", notiIconRewardName);
        // Icon selection: push_icon below 0 uses the app's own icon (the default drawable if that
        // lookup fails), 1 uses the reward drawable, and any other value the default drawable.
        int nRes = -1;

        try{
            if(item.push_icon<0){
                try{
                    ApplicationInfo info = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                    nRes = info.icon;
                }catch (Exception ee){
                    nRes = resID;
                }
            }else{
                nRes = resID;

                if(item.push_icon==1){
                    nRes = resIDReward;
                }
            }
        }catch (Exception e){
            Common.log(e);
            return;
        }

        try{
            Intent intent = null;
            // With act_nm set, the class must load and be a declared, enabled activity of this
            // app, otherwise nothing is posted; the notification still opens AdActivity, not
            // act_nm itself.
            if(item.act_nm !=null && item.act_nm.length()>0){
                try{
                    Class<?> cls = Class.forName(item.act_nm);
                    ComponentName cn = new ComponentName(context.getApplicationContext(), cls);
                    ActivityInfo ai = context.getApplicationContext().getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);

                    // A disabled activity leaves intent null, which ends the method below without
                    // a notification.
                    if (ai.enabled){
                        intent = new Intent(context.getApplicationContext(), AdActivity.class);
                        // The action is the cid, so intents for different items differ under
                        // Intent.filterEquals; since every PendingIntent uses request code 0, this
                        // keeps one item's PendingIntent from standing in for another's.
                        intent.setAction(item.cid);
                        intent.putExtra("type", "push");
                        intent.putExtra("item", item);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    }
                }catch (ClassNotFoundException e){
                    Common.logw("'" + item.act_nm + "' class not found !!");
                    return;
                }catch (PackageManager.NameNotFoundException e){
                    Common.logw("'" + item.act_nm + "' class not found !! - Please check AndroidManifest.xml");
                    return;
                }catch (Exception e){
                    Common.log(e);
                    return;
                }
            }else{
                intent = new Intent(context.getApplicationContext(), AdActivity.class);
                intent.setAction(item.cid);
                intent.putExtra("type", "push");
                intent.putExtra("item", item);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            if(intent==null){
                return;
            }

            Notification n = null;
            NotificationManager nm = (NotificationManager)context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_ONE_SHOT makes the PendingIntent usable once, so a tapped notification cannot
            // fire it again.
            PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

            // Covers both a missing icon resource and an app icon of 0.
            if(nRes<=0){
                nRes = defaultIconRes;
            }

            try{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    Bitmap largeIconBitmap = null;
                    try {
                        Bitmap originBitmap = BitmapFactory.decodeResource(context.getResources(), nRes);
                        // The large icon is drawn at two thirds of the platform large-icon size;
                        // with a 64 px dimension, 64 * 2 / 3 gives 42 px.
                        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) * 2 / 3;
                        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height) * 2 / 3;
                        largeIconBitmap = AdBitmapRequest.scaleBitmap(originBitmap, width, height);
                    }catch (Exception e){
                    }

                    Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                            .setContentTitle(item.title)
                            .setContentText(item.desc)
                            .setContentIntent(pi);

                    // When a large icon is set the small icon is left unset here; n.icon below
                    // supplies it on every path.
                    if(largeIconBitmap != null){
                        builder.setLargeIcon(largeIconBitmap);
                    }else{
                        builder.setSmallIcon(nRes);
                    }

                    n = builder.build();
                }else{
                    // Pre-API-16 path uses the older Notification constructor and
                    // setLatestEventInfo instead of the builder.
                    long when = System.currentTimeMillis();
                    n = new Notification(nRes, null, when);
                    n.setLatestEventInfo(context.getApplicationContext(), item.title, item.desc, pi);
                }
            }catch (Exception e){
                Common.log(e);
            }

            // Attached picture or icon on API 16+ uses the big picture style, otherwise the custom layout
            boolean useBigPictureStyle = false;
            if(pictureBitmap!=null || largeIcon!=null){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    useBigPictureStyle = true;
                }
            }

            if(useBigPictureStyle){
                Bitmap lIcon;
                // Without a supplied large icon the resolved icon resource is scaled as above; if
                // that fails lIcon stays null and the picture itself becomes the large icon.
                if(largeIcon==null){
                    try {
                        Bitmap originBitmap = BitmapFactory.decodeResource(context.getResources(), nRes);
                        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width) * 2 / 3;
                        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height) * 2 / 3;
                        lIcon = AdBitmapRequest.scaleBitmap(originBitmap, width, height);
                    }catch (Exception e){
                        lIcon = largeIcon;
                    }
                }else{
                    lIcon = largeIcon;
                }

                Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                        .setContentTitle(item.title)
                        .setContentText(item.desc)
                        .setSmallIcon(nRes)
                        .setLargeIcon(lIcon!=null ? lIcon : pictureBitmap)
                        .setContentIntent(pi);

                // Only an actual picture turns on the expanded big-picture layout; a large icon
                // alone gives a standard notification with that icon.
                if(pictureBitmap!=null){
                    Notification.BigPictureStyle notiStyle = new Notification.BigPictureStyle(builder);
                    notiStyle.bigLargeIcon(lIcon == null ? pictureBitmap : lIcon);
                    notiStyle.bigPicture(pictureBitmap);
                    notiStyle.setBigContentTitle(item.title);
                    notiStyle.setSummaryText(item.desc);
                    n = notiStyle.build();
                }else{
                    n = builder.build();
                }
            }else{
                // When any of the nine resources is missing, the notification built above is
                // posted without a custom view.
                if(layoutID>0 && notiImageLayoutID>0 && notiImageID>0 && notiImageSubtitleID>0 && notiTextLayoutID>0 && notiIconID>0 && notiTitleID>0 && notiDescID>0 && notiSubtitleID>0){
                    try{
                        RemoteViews views = new RemoteViews(context.getApplicationContext().getPackageName(), layoutID);
                        // With a banner image the text block is hidden and only the image plus the
                        // optional optout_desc line is shown; without one the image block is
                        // hidden and icon, title and description fill the text block.
                        if(imageBitmap!=null){
                            views.setViewVisibility(notiTextLayoutID, View.GONE);
                            views.setImageViewBitmap(notiImageID, imageBitmap);

                            if(item.optout_desc!=null && item.optout_desc.length()>0){
                                views.setTextViewText(notiImageSubtitleID, item.optout_desc);
                            }else{
                                views.setViewVisibility(notiImageSubtitleID, View.GONE);
                            }
                        }else{
                            views.setViewVisibility(notiImageLayoutID, View.GONE);
                            views.setImageViewResource(notiIconID, nRes);
                            views.setTextViewText(notiTitleID, item.title);
                            views.setTextViewText(notiDescID, item.desc);

                            if(item.optout_desc!=null && item.optout_desc.length()>0){
                                views.setTextViewText(notiSubtitleID, item.optout_desc);
                            }else{
                                views.setViewVisibility(notiSubtitleID, View.GONE);
                            }
                        }
                        // contentView replaces the collapsed view of whichever notification was
                        // built above.
                        n.contentView = views;
                    }catch (Exception e){
                        Common.log(e);
                    }
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                n.priority = Notification.PRIORITY_HIGH;
            }
            // These fields are set on every path, so the icon, defaults and flags always come from
            // nRes and the item regardless of how the notification was built.
            n.icon = nRes;
            n.defaults = item.getNotificationDefaults();
            n.flags = item.getNotificationFlags();

            // Before API 5 notify takes only an int id, so cid must parse as an integer there;
            // from API 5 the tag is the package name joined with the cid and the id is fixed at 0,
            // e.g. package pkg and cid 42 give tag pkg42. A later notification with the same cid
            // replaces the earlier one.
            if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ECLAIR){
                nm.notify(Integer.parseInt(item.cid), n);
            }else{
                nm.notify(context.getApplicationContext().getPackageName() + item.cid, 0, n);
            }

            Common.debug_log(n.toString());
            Common.debug_log("ICON: " + nRes);
        }catch (Exception e){
            Common.log(e);
        }
    }

    /**
     * Opens the item's target directly when its app is installed. act_nm is read either as an
     * http(s) URL, opened in the browser, or as an activity class inside package aid, started
     * explicitly. Returns false when act_nm is empty, the package is not installed or launching
     * fails; an ActivityNotFoundException is rethrown as a plain Exception instead of returning
     * false.
     */
    public static boolean launchItem(Context context, AdItem item) throws Exception {
        if(item.act_nm==null || item.act_nm.length()<=0){
            return false;
        }

        // Installation is checked against aid even for URL targets.
        boolean installed = AdUtil.isInstalled(context, item.aid);
        if(!installed){
            return false;
        }

        try{
            String scheme = Uri.parse(item.act_nm).getScheme();
            // For URLs the click and open trackers are sent before the browser opens.
            if(scheme!=null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))){
                new AdHttpRequest("click_url", AdItem.updateURLParam(item.click_url), null, null, null).start();
                new AdHttpRequest("open_url", AdItem.updateURLParam(item.open_url), null, null, null).start();
                AdUtil.openNativeBrowser(context, item.act_nm);
                return true;
            }else{
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(item.aid, item.act_nm);
                intent.setComponent(cn);

                if(item.act_param!=null){
                    // Each act_param entry is a map whose "key" and "val" strings become a string
                    // extra; a non-string value throws a ClassCastException, caught below and
                    // returned as false.
                    for(Map m : (ArrayList<Map>)item.act_param){
                        intent.putExtra((String)m.get("key"), (String)m.get("val"));
                    }
                }

                intent.putExtra("__sender__", Common.descSDK());

                // A negative result from parseIntentFlags falls back to SINGLE_TOP; NEW_TASK is
                // always added because context need not be an Activity.
                int flags = AdManager.getInstance().getConfig().parseIntentFlags(item.act_flags);
                if(flags < 0){
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);

                context.startActivity(intent);
                // Trackers fire only after startActivity returns, so a failed start sends no
                // click.
                new AdHttpRequest("click_url", AdItem.updateURLParam(item.click_url), null, null, null).start();
                new AdHttpRequest("open_url", AdItem.updateURLParam(item.open_url), null, null, null).start();
                Common.debug_log(intent.toString());
            }
        }catch (ActivityNotFoundException e){
            Common.logw("'" + item.act_nm + "' Activity not found !!");
            throw new Exception();
        } catch (Exception e) {
            Common.logw(e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Shows the update AlertDialog at most once per stored interval and returns whether it was
     * shown; a false result leaves popping the task to the caller.
     */
    private boolean showUpdateDialog(UpdateInfo info){
        try{
            String message = info.message;
            Common.logi(message);

            long lastTime = AdSettingUtil.getLong(context, Common.UPDATE_LAST_EXPOSE_TIME_KEY_NAME, 0);
            long intervalTime = AdSettingUtil.getLong(context, Common.UPDATE_EXPOSE_TIME_INTERVAL_KEY_NAME, 0);
            long curTime = (new Date()).getTime();

            // The interval is stored in hours. With an interval of 24 and the last dialog 10 hours
            // ago, 36,000,000 ms is below 86,400,000 ms and the call is skipped; an interval of 0
            // never blocks.
            if(curTime - lastTime < (1000 * 3600 * intervalTime)){
                Common.logi("Update Dialog is canceled - freq limit !!");
                return false;
            }

            // The time is stamped before the check for an open dialog, so a call skipped for that
            // reason still restarts the interval; a dialog that fails to show clears it again.
            AdSettingUtil.setLong(context, Common.UPDATE_LAST_EXPOSE_TIME_KEY_NAME, (new Date()).getTime());

            if(updateDialogShowing){
                return false;
            }

            updateDialogShowing = true;
            // The dialog needs the Activity; a null reference throws into the catch below, which
            // undoes the timestamp and the flag.
            AlertDialog.Builder builder = new AlertDialog.Builder((Context)activityRef.get())
                    .setTitle("업데이트")
                    .setMessage(message)
                    .setNegativeButton("업데이트", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The update button opens this app's store page by its package name.
                            AdUtil.openNativeBrowser(context, "market://details?id=" + context.getPackageName());
                            dialog.cancel();
                        }
                    });

            // notifyType "confirm" adds a second button that only closes the dialog; other types
            // offer just the update button.
            if(info.notifyType.equalsIgnoreCase("confirm")){
                builder.setPositiveButton("닫기", null);
            }

            AlertDialog alertDialog = builder.create();
            // Any dismissal, by button or by cancelling, clears the flag and frees the queue slot.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    updateDialogShowing = false;
                    AdTaskQueue.instance().popTask(info.taskKey);
                }
            });
            alertDialog.show();
        }catch (Exception e){
            Common.log(e);
            updateDialogShowing = false;
            // Resetting the time to 0 lets the next update notice show without waiting out the
            // interval.
            AdSettingUtil.setLong(context, Common.UPDATE_LAST_EXPOSE_TIME_KEY_NAME, 0);
            return false;
        }

        return true;
    }

    /**
     * Solid black rounded background: all three gradient stops are opaque black, so orientation
     * and center have no visible effect; the corner radius is 2 px.
     */
    @SuppressWarnings("deprecation")
    private Drawable createBubbleBackground(){
        int colors[] = {0xFF000000, 0xFF000000, 0xFF000000};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setCornerRadius(2.0f);
        drawable.setGradientCenter(0.0f, 0.45f);
        return drawable;
    }

    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    void showBubble(AdItem item){
        try {
            int fadeoutSec = item.fadeout_sec;
            // fadeout_event "touch" makes the popup close when touched; fadeout_sec is handed to
            // the web view listener below.
            boolean bCloseAtTouch = item.fadeout_event.equalsIgnoreCase("touch");
            Activity activity = (Activity)activityRef.get();
            AdWebView adWebView = new AdWebView(activity, item);
            adWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            adWebView.setHorizontalScrollBarEnabled(false);
            adWebView.setVerticalScrollBarEnabled(false);

            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
                adWebView.getSettings().setDisplayZoomControls(false);
            }

            adWebView.getSettings().setSupportZoom(false);
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ECLAIR_MR1){
                adWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            }

            adWebView.getSettings().setUseWideViewPort(false);
            adWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes move events so the bubble content cannot be dragged or scrolled,
                    // while taps still reach the page.
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });

            final AdPopupWindow popupWindow = new AdPopupWindow(activity);
            final AdPopupLayout popupLayout = new AdPopupLayout(activity, popupWindow);
            try{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    popupLayout.setBackground(createBubbleBackground());
                }else{
                    popupLayout.setBackgroundDrawable(createBubbleBackground());
                }
            }catch (Exception e){
                Common.log(e);
            }
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            int displayWidth = wm.getDefaultDisplay().getWidth();
            int displayHeight = wm.getDefaultDisplay().getHeight();
            // Sizes come from the shorter screen side, so the bubble has the same size in either
            // orientation. On a 1080x1920 screen the base width is 1080 and the default margin x
            // is 54.
            int width = displayWidth < displayHeight ? displayWidth : displayHeight;
            int x = width / 20;

            int bubbleWidth = 0;
            int bubbleHeight = 0;

            // Width ratios outside (0.1, 1.0] fall back to 0.9, so a base of 1080 gives 972 px.
            if(item.bubble_width_ratio>0.1 && item.bubble_width_ratio<=1.0){
                bubbleWidth = (int)(width * item.bubble_width_ratio);
            }else{
                bubbleWidth = (int)(width * 0.9);
            }

            // An aspect ratio below 0.001 is replaced by 3.4 and written back to the item; 972 /
            // 3.4 gives a height of 285 px.
            if(item.bubble_aspect_ratio<0.001){item.bubble_aspect_ratio=3.4;}
            bubbleHeight = (int)((double)bubbleWidth / item.bubble_aspect_ratio);

            RelativeLayout.LayoutParams webLayout = new RelativeLayout.LayoutParams(bubbleWidth, bubbleHeight);
            webLayout.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            RelativeLayout borderLayout = new RelativeLayout(activity);
            borderLayout.addView(adWebView, webLayout);
            // A 1 dp padding over the dark grey background of borderLayout draws a thin frame
            // around the web view.
            int borderSize = AdUtil.DP2PX(context, 1);
            borderLayout.setPadding(borderSize, borderSize, borderSize, borderSize);
            borderLayout.setBackgroundColor(0xff303030);

            RelativeLayout.LayoutParams borderLayoutParam = new RelativeLayout.LayoutParams(bubbleWidth, bubbleHeight);
            borderLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            popupLayout.addView(borderLayout, borderLayoutParam);
            popupLayout.setBackgroundColor(0);
            popupWindow.setCloseAtTouch(bCloseAtTouch);
            popupWindow.setContentView(popupLayout);
            // The popup margin comes from AdManager when that value is zero or more, otherwise
            // from the x computed above.
            popupWindow.make(popupLayout,
                    AdManager.getInstance().getBubbleMargin() >= 0 ? AdManager.getInstance().getBubbleMargin() : x);
            // Tracked so dismissAllWindows can close it when the context changes.
            trackWindow(popupWindow);

            final Handler handler = new Handler();
            final Runnable runnable = new BubbleCloseRunnable(this, popupWindow, item);

            // The handler and BubbleCloseRunnable are handed to the listener together with
            // fadeoutSec; nothing in this method schedules the close itself.
            adWebView.setListener(new BubbleViewListener(this, item, popupWindow, fadeoutSec, handler, runnable));
            adWebView.loadUrl(AdItem.updateURLParam(item.ctv_url));
            Common.debug_log("bubble: " + AdItem.updateURLParam(item.ctv_url));
            AdManager.getInstance().onAdShown();
        } catch (Exception e) {
            Common.log(e);
            try{
                // On any failure the item's queue slot is released so a queueable bubble does not
                // hold up the queue.
                if(item.isQueueableCmd()){
                    AdTaskQueue.instance().popTask(item.task_key);
                }
            }catch (Exception ignored){}
        }
    }

    private void trackWindow(AdPopupWindow window){
        try {
            popupWindows.add(window);
        }catch (Exception e){}
    }

    private void untrackWindow(AdPopupWindow window){
        try {
            popupWindows.remove(window);
        }catch (Exception e){}
    }

    /**
     * Matches by identity; the break right after remove ends the loop before the iterator sees the
     * changed list, which would otherwise throw ConcurrentModificationException.
     */
    public void dismissWindow(AdPopupWindow window){
        try{
            for(AdPopupWindow popupWindow : (ArrayList<AdPopupWindow>)popupWindows){
                if(window==popupWindow){
                    popupWindow.dismiss();
                    popupWindows.remove(popupWindow);
                    break;
                }
            }
        }catch (Exception e){}
    }

    private void exposeStore(AdPageData page){
        try {
            Common.debug_log("exposeStoreItem");
            // Skips the store when no sub-item is left to install, e.g. 3 sub-items with 3
            // installed gives 0.
            if (page.subItems.size() - page.countInstalled(context.getApplicationContext()) <= 0) {
                Common.logi("Store is canceled..!! All items has been installed..!!");
                return;
            }

            Common.debug_log("exposeStoreItem - Intent start");

            Intent intent = new Intent(context.getApplicationContext(), AdActivity.class);
            intent.putExtra("type", "store");
            // The page is passed through AdManager rather than as an intent extra.
            AdManager.getInstance().setStorePage(page);

            // NEW_TASK is required because the start comes from the application context, not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.getApplicationContext().startActivity(intent);

            Common.debug_log("exposeStoreItem - Intent end");
        }catch (Exception e){
            Common.log(e);
        }
    }

    private void showHiddenWall(AdItem item) {
        try{
            // Clears any earlier prepared wall before loading this one.
            AdManager.getInstance().setPreparedWallView(null);

            // The web view is built on the application context and is not attached to any window
            // here; it loads the wall page in the background while WallWebListener receives its
            // events.
            AdWebView adWebView = new AdWebView(context.getApplicationContext(), item);
            Handler handler = new Handler();
            WallCloseRunnable runnable = new WallCloseRunnable(this, item);
            adWebView.setListener(new WallWebListener(this, handler, runnable, item));
            adWebView.loadUrl(AdItem.updateURLParam(item.ctv_url));
        }catch (Exception e){
            try{
                if(item.isQueueableCmd()){
                    AdTaskQueue.instance().popTask(item.task_key);
                }
            }catch (Exception ignored){}
        }
    }

    private void exposeWall(AdItem item) {
        try{
            // The wall opens in AdActivity with the item as an extra.
            Intent intent = new Intent(context.getApplicationContext(), AdActivity.class);
            intent.putExtra("type", "wall");
            intent.putExtra("item", item);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.getApplicationContext().startActivity(intent);
            AdManager.getInstance().onAdShown();
        }catch (Exception e){
            try{
                // A failed start frees the item's queue slot.
                if(item.isQueueableCmd()){
                    AdTaskQueue.instance().popTask(item.task_key);
                }
            }catch (Exception ignored){}
            Common.log(e);
        }
    }

    private void exposePush(final AdItem item) {
        try {
            // A named act_nm that cannot be loaded stops the push before any download or
            // notification.
            if(item.act_nm !=null && item.act_nm.length()>0){
                Class.forName(item.act_nm);
            }
        }catch (Exception e){
            Common.logw("'" + item.act_nm + "' class not found !! - " + e.getMessage());
            return;
        }

        // On API 16+ with an attached image or icon, both URLs are fetched together, image first
        // and icon second, and the result goes to AdIconDelegate; below API 16 attachments are
        // ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ((item.attach_image!=null && item.attach_image.length()>0) || (item.attach_icon!=null && item.attach_icon.length()>0))){
            String[] urls = new String[] {
                    AdItem.updateURLParam(item.attach_image),
                    AdItem.updateURLParam(item.attach_icon)
            };
            new AdBitmapRequest(item.cid, urls, new AdIconDelegate(this), item).start();
        }else{
            // An image creative is downloaded and handed to DownloadListener; any other creative
            // pings ctv_url and posts a text-only notification at once.
            if(item.ctv_type.equalsIgnoreCase("image")){
                new AdAsyncDownloader(item.cid, context.getApplicationContext(), AdItem.updateURLParam(item.ctv_url), new DownloadListener(this), item).start();
            }else{
                new AdHttpRequest("ctv_url", AdItem.updateURLParam(item.ctv_url), null, null, null).start();
                sendNoti(item, null, null, null);
            }
        }

        // Reported as shown when the request starts, before any download finishes.
        AdManager.getInstance().onAdShown();
    }

    private void showDialog(AdItem item) {
        try{
            AdDialog adDialog = new AdDialog((Context)activityRef.get(), item, new DialogResultListener(this, item));
            adDialog.setOnDismissListener(new DialogDismissListener(this, item));
            adDialog.show();
            // ctv_url is pinged only after show() returns, so a dialog that fails to show records
            // no view.
            String ctvUrl = AdItem.updateURLParam(item.ctv_url);
            new AdHttpRequest("ctv_url", ctvUrl, null, null, null).start();
        }catch (Exception e){
            Common.log(e);
            try{
                if(item.isQueueableCmd()){
                    AdTaskQueue.instance().popTask(item.task_key);
                }
            }catch (Exception ignored){}
        }
    }

    public Activity getActivity(){
        // Returns null once the Activity has been garbage-collected.
        return (Activity)activityRef.get();
    }

    public void setActivity(Activity activity){
        activityRef = new WeakReference(activity);
    }

    public Context getContext(){
        return context;
    }

    /**
     * Reference comparison: passing the same context again keeps open popups, while a different
     * one closes every tracked popup before the swap.
     */
    public void setContext(Context context){
        if(this.context!=context){
            dismissAllWindows();
            this.context = context;
        }
    }

    public void launchStore(AdPageData page){
        try {
            Common.debug_log("launchStore");
            // The store page waits in AdTaskQueue under page.key; both callbacks pop the task, so
            // the queue slot is released right after the store launches rather than when it
            // closes.
            AdTaskQueue.instance().pushTask(page.key, AdRequester.CMD_EZ_STORE, page, new AdTaskQueue.OnAdTaskListener(){
                public void onWillExposeAdItem(AdItem item){
                    if(item.isQueueableCmd()){
                        AdTaskQueue.instance().popTask(item.task_key);
                    }
                }
                public void onExposeAdItem(AdItem item){
                    // The queue hands the page back as item.obj.
                    AdPageData page = (AdPageData)item.obj;
                    exposeStore(page);

                    if(item.isQueueableCmd()){
                        AdTaskQueue.instance().popTask(item.task_key);
                    }
                }
            }, null);
        }catch (Exception e){
            Common.log(e);
        }
    }

    public void dismissAllWindows(){
        try {
            for(AdPopupWindow popupWindow : (ArrayList<AdPopupWindow>)popupWindows){
                popupWindow.dismiss();
            }
        }catch (Exception e){
        }
        // Replacing the list after the loop empties tracking even if a dismiss threw partway.
        popupWindows = new ArrayList();
    }

    public void onPause(){
    }

    public void unregisterObservers(){
        // Removes this object's registrations made in the constructor.
        AdNotiCenter.instance().removeObserver(this);
    }
}
