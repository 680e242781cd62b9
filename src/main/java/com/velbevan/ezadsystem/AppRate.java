/*
 * A rate-this-app prompt whose state is kept in SharedPreferences: a launch count, a first-launch
 * time and a don't-show-again flag. Each show() call adds one to the count and sets the
 * first-launch time if it is missing. It opens the dialog once both the minimum count and the
 * minimum hours have passed. The positive and negative buttons end all future prompts, while the
 * neutral button and back (cancel) reset the count and time so the cycle starts again. The setters
 * return this so they can be chained before show().
 */
package com.velbevan.ezadsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

public class AppRate implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private Activity activity;
    private SharedPreferences prefs;

    /**
     * Example: with 3, the third show() call is the first that can open the dialog. With 0, the
     * count check always passes.
     */
    private long minLaunchCount = 0; // 1 ~ N번째 화면 진입시 창이 무조건 뜨게

    /**
     * Example: 2 hours is 2 × 60 × 60 × 1000 = 7,200,000 ms after the stored first-launch time.
     */
    private long minHours = 0;	// 처음에 몇 시간 뜨지 않고 있다가 그 시간 다음에 뜨게 된다.

    private DialogInterface.OnClickListener userClickListener;

    String title = null;
    String message = null;
    String rateButtonTitle = null;
    String remindLaterTitle = null;
    String dismissTitle = null;

    public AppRate(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A button is added only when its title is non-null, so with no titles set the dialog has no
     * buttons and only back can close it. Every button routes to this object's onClick.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setOnCancelListener(this);
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        if (rateButtonTitle != null) {
            builder.setPositiveButton(rateButtonTitle, this);
        }

        if (dismissTitle != null) {
            builder.setNegativeButton(dismissTitle, this);
        }

        if (remindLaterTitle != null) {
            builder.setNeutralButton(remindLaterTitle, this);
        }

        AlertDialog dialog = builder.create(); // It must evoke also 'onCancel', when you click back key.
        dialog.setCanceledOnTouchOutside(false);	// 배경 클릭시 Dismiss 하지 않는다.
        dialog.show();
    }

    /**
     * Clears the whole shared preferences file, not just the keys this class writes.
     */
    public static void reset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PrefsContract.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        Log.d(Common.logTag(), "reset AppRate");
    }

    // interface to OnCancelListener
    public void onCancel(DialogInterface dialog) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis());
        editor.putLong(PrefsContract.PREF_LAUNCH_COUNT, 0); // 계속 창이 진입되게.
        editor.commit();
    }

    // interface to OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (Exception e) {
                    // do nothing
                }
                editor.putBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, true);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                editor.putLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                editor.putLong(PrefsContract.PREF_LAUNCH_COUNT, 0); // 계속 창이 진입되게.
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                editor.putBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, true);
                break;
        }
        editor.commit();
        dialog.dismiss();

        if (userClickListener != null) {
            userClickListener.onClick(dialog, which);
        }
    }

    // setters
    public AppRate setDismissTitle(String dismissTitle) {
        this.dismissTitle = dismissTitle;
        return this;
    }

    public AppRate setMessage(String message) {
        this.message = message;
        return this;
    }

    public AppRate setMinHours(long hours) {
        this.minHours = hours;
        return this;
    }

    public AppRate setMinLaunchCount(long minLaunchCount) {
        this.minLaunchCount = minLaunchCount;
        return this;
    }

    public AppRate setOnClickListener(DialogInterface.OnClickListener listener) {
        this.userClickListener = listener;
        return this;
    }

    public AppRate setRateButtonTitle(String rateButtonTitle) {
        this.rateButtonTitle = rateButtonTitle;
        return this;
    }

    public AppRate setRemindLaterTitle(String remindLaterTitle) {
        this.remindLaterTitle = remindLaterTitle;
        return this;
    }

    public AppRate setTitle(String title) {
        this.title = title;
        return this;
    }

    public void show() {
        Log.d(Common.logTag(), "show AppRate");
        // Once the flag is set, show() returns early and the count is no longer incremented.
        if (!prefs.getBoolean(PrefsContract.PREF_DONT_SHOW_AGAIN, false)) { // 보여준적이 없으면,
            SharedPreferences.Editor editor = prefs.edit();
            long launch_count = prefs.getLong(PrefsContract.PREF_LAUNCH_COUNT, 0) + 1; // 카운트 증가
            editor.putLong(PrefsContract.PREF_LAUNCH_COUNT, launch_count);
            long date_firstLaunch = prefs.getLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, 0);
            if (date_firstLaunch == 0) { // new install
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(PrefsContract.PREF_DATE_FIRST_LAUNCH, date_firstLaunch);
            }

            // Show the rate dialog if the criteria is satisfied
            if (launch_count >= minLaunchCount && System.currentTimeMillis() >= date_firstLaunch + (minHours * 60 * 60 * 1000)) {
                showDialog();
            }
            // The commit follows showDialog, but the dialog does not block this thread. The count
            // is saved either way, and a button press later writes over it through onClick.
            editor.commit(); // 값 저장
        }
    }
}
