/*
 * Receives the daily alarm broadcast and posts a reminder notification unless this app is
 * currently on screen. It uses the same foreground test as the push service: the top activity of
 * the newest task counts only when this process also has foreground importance. The message text
 * is chosen by the current hour, and the notification plays the default sound, vibrates, clears on
 * tap and opens the main activity. It reuses the application's fixed notification ID, so it
 * replaces any push notification still showing.
 */
package com.welmevex.ReinforceMaster;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.welmevex.SunFishClick_free.R;

import java.util.Calendar;
import java.util.List;

public class YukiBroadcastReceiver extends BroadcastReceiver {
	
	ReinforceMasterApp	app;
	String	action;
    
	/**
	 * 기능 : onReceive
	 *   앱이 화면 맨 위에 있지 않을 때 시간대별 알림을 띄운다.
	 * 
	 * arg : Context			context		- 어플리케이션 핸들
	 * arg : Intent			intent		- 전달된 인텐트
	 * 
	 * return : void
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
      final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // The top activity of the most recent task is what decides whether the app is currently
      // visible.
      final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);
      ComponentName componentInfo = recentTasks.isEmpty() ? null : recentTasks.get(0).topActivity;
      // Discards that top activity when this process is not at foreground importance, so the app
      // counts as hidden even if its task is still listed.
      for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
          if (process.pid == android.os.Process.myPid() && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
              componentInfo = null;  // its own task is listed, but behind another app

		// Posts only when no visible activity was found or the visible one belongs to another
		// package.
		if(componentInfo == null || componentInfo.getPackageName().equalsIgnoreCase(context.getApplicationContext().getPackageName()) == false)
      {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, ReinforceMasterActivity.class);
        // FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and replaces its extras,
        // so repeated reminders do not build up separate intents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        String msg = "";

        // HOUR_OF_DAY is 0 to 23 in the device's local time zone. For example, 14:30 gives 14,
        // which falls in the middle message band.
        int nowtime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // 현재시간(시)

        switch (nowtime) {

            // Hours 0 to 7 share one message, 8 to 15 a second and 16 to 23 a third.
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 24:
                msg = "핸드폰이 망가졌나요? 흑흑..";
                break;

            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                msg = "홍~홍~! 분노의 클릭질 시작!";
                break;

            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                msg = "스트레스 해소에 좋아요! 시작!";
                break;
        }


        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg)
                        )
                        .setContentText(msg)
                        .setSound(alarmSound)
                        .setAutoCancel(true)
                        .setWhen(when)
                        .setContentIntent(pendingIntent)
                        .setVibrate(new long[]{100L, 100L, 100L});

        Notification n = mBuilder.build();
        // The fixed ID means at most one reminder or push notification from this app is shown at a
        // time.
        notificationManager.notify(ReinforceMasterApp.game_Notification_Id, n);
      }
    }

}
