/*
 * Handles incoming cloud push intents on a background worker thread and turns each message into
 * saved rewards, a notification, or both. A regular message may carry a positive "coin" or
 * "ticket" count, which is added to the application's pending totals and saved at once. A
 * notification is then posted only when this app is not the one in front, worded in Korean or the
 * default language to match the device. Send-error and deleted-message types always post a
 * notification with a dump of the extras. All notifications reuse one fixed ID, so each one
 * replaces the last.
 */
package com.welmevex.ReinforceMaster;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welmevex.SunFishClick_free.R;

import java.util.List;
import java.util.Locale;

public class GCMIntentService extends IntentService 
{

    NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

    public GCMIntentService() 
    {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        // The messaging instance is used only to classify the intent through getMessageType below;
        // nothing is sent from here.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Finds the top activity of the most recent task; it ends up non-null only while this
        // app's own screen is showing, which later decides whether a notification is posted.
        final List<ActivityManager.RunningTaskInfo> recentTasks = activityManager.getRunningTasks(1);
        ComponentName componentInfo = recentTasks.isEmpty() ? null : recentTasks.get(0).topActivity;
        // A listed task can still sit behind another app, so if this process is not at foreground
        // importance, the top-activity result is discarded and the app counts as hidden.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses())
            if (process.pid == android.os.Process.myPid() && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                componentInfo = null;  // its own task is listed, but behind another app

        String messageType = gcm.getMessageType(intent);
        // A push with no extras is ignored completely: no reward is saved and no notification
        // appears.
        if (!extras.isEmpty())
        {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {
            	// Error and deleted-message notifications skip the foreground check, so they
            	// appear even while the app is open.
            	sendNotification("Send error: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
            	sendNotification("Deleted messages on server: " + extras.toString());
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
            	// The coin grant is parsed from a string extra; a missing key does nothing, and a
            	// non-numeric or out-of-int-range value throws inside parseInt and is swallowed,
            	// so that grant is dropped.
            	try 
            	{
            		String strcoin = extras.getString("coin");
            		if(strcoin != null)
            		{
            			int coin = Integer.parseInt(strcoin);
            			// Only positive amounts are stored; for example, "5" adds 5 coins, while
            			// "0" or "-3" is parsed and then ignored.
            			if(coin > 0)
            			{
            				saveCoin(coin);
            			}
            		}
				} 
            	catch (Exception e) 
				{
				}
            	// A separate try block keeps a bad coin value from stopping the ticket grant in
            	// the same message.
            	try 
            	{
            		String strticket = extras.getString("ticket");
            		if(strticket != null)
            		{
            			int ticket = Integer.parseInt(strticket);
            			if(ticket > 0)
            			{
            				saveTicket(ticket);
            			}
            		}
				} 
            	catch (Exception e) 
				{
				}
                // When this app is already in front, no notification is posted, but any coin or
                // ticket grant above has already been saved and waits for the app to read it.
                if(componentInfo != null && componentInfo.getPackageName().equalsIgnoreCase(getApplicationContext().getPackageName()) == true)
                {
                	// 앱 내에서는 처리하지 않는다.
                }
                else
                {
                    String krmsg = extras.getString("msgkr");
                    String msg = extras.getString("msg");
                    // Korean text is chosen only if "msgkr" is non-empty and the device language
                    // code starts with "ko"; for example, a device set to "ko" shows msgkr, while
                    // "en" or an empty msgkr falls back to "msg".
                    String locale = Locale.getDefault().getLanguage();
                    if(krmsg != null && krmsg.length() > 0 && locale.startsWith(Locale.KOREAN.toString()) == true)
                    {
                        sendNotification(krmsg);
                    }
                    else
                    {
                        sendNotification(msg);
                    }
                }
            }
        }
    }
    
    // 코인을 저장한다.
    private void saveCoin(int coin)
    {
        SharedPreferences       settings;
        SharedPreferences.Editor    prefEditor;
        
        // Adds the grant to the application's in-memory pending total and writes it at once, so a
        // later getReceivedCoin call, which reloads from preferences, sees it.
        ReinforceMasterApp myapp = (ReinforceMasterApp)getApplicationContext();
        
        if(myapp != null && myapp instanceof ReinforceMasterApp)
        {
            // For example, with 10 coins pending, a push of 5 leaves 15 in memory, and
            // savePrefForce commits 15 together with the current ticket count.
            myapp.m_nReceivedCoin += coin;
            myapp.savePrefForce();
        }
        else
        {
            // The fallback branch reads and updates the same preference file directly;
            // multi-process mode on Honeycomb and later matches how the application opens that
            // file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                settings = getSharedPreferences(ReinforceMasterApp.pref_name, ReinforceMasterApp.MODE_MULTI_PROCESS);
            else
                settings = getSharedPreferences(ReinforceMasterApp.pref_name, ReinforceMasterApp.MODE_PRIVATE);

        
            if( settings != null )                  // prefence 가 정의되어 있다.
            {
                int preRcvedCoin = settings.getInt(ReinforceMasterApp.pref_id_receivedCoin, 0);

                // commit writes synchronously, so the new total is on disk before the service
                // thread finishes.
                prefEditor = settings.edit();
                prefEditor.putInt(ReinforceMasterApp.pref_id_receivedCoin, preRcvedCoin+coin);
                prefEditor.commit();
            }
        }
    }

    // 복권을 저장한다.
    private void saveTicket(int ticket)
    {
        SharedPreferences       settings;
        SharedPreferences.Editor    prefEditor;
        
        // Same flow as saveCoin but for the ticket counter; savePrefForce writes both counters, so
        // it also saves any coin change made in memory.
        ReinforceMasterApp myapp = (ReinforceMasterApp)getApplicationContext(); 
        
        if(myapp != null && myapp instanceof ReinforceMasterApp)
        {
            myapp.m_nReceivedTicket += ticket;
            myapp.savePrefForce();
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                settings = getSharedPreferences(ReinforceMasterApp.pref_name, ReinforceMasterApp.MODE_MULTI_PROCESS);
            else
                settings = getSharedPreferences(ReinforceMasterApp.pref_name, ReinforceMasterApp.MODE_PRIVATE);

            if( settings != null )                  // prefence 가 정의되어 있다.
            {
                int preRcvedTicket = settings.getInt(ReinforceMasterApp.pref_id_receivedTicket, 0);

                prefEditor = settings.edit();
                prefEditor.putInt(ReinforceMasterApp.pref_id_receivedTicket, preRcvedTicket+ticket);
                prefEditor.commit();
            }
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) 
    {
        // The manager is fetched again on every call, so the field holds only the most recent
        // instance.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification opens the main game activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ReinforceMasterActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(msg)
                        )
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // The shared fixed ID means a newer push or a daily reminder replaces this notification
        // instead of stacking beside it.
        mNotificationManager.notify(ReinforceMasterApp.game_Notification_Id, mBuilder.build());
    }
}
