/*
 * Keeps the game's process-wide state and saves it to one preferences file, opened in
 * multi-process mode where the platform supports it. onCreate resets the fields and calls
 * loadPref; each setter changes a field, marks the config dirty and calls savePref, which writes
 * the six stored keys only when the dirty flag is set. Coin and ticket grants from push messages
 * are written through savePrefForce and handed out once by getReceived methods that reload, return
 * and then zero the stored counts. The last-purchase fields are kept in memory and are not among
 * the keys savePref writes. registAlarm and removeAlarm start and cancel a daily broadcast to the
 * reminder receiver.
 */
package com.welmevex.ReinforceMaster;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

// 응용의 처리를 하는 클래스 
public class ReinforceMasterApp extends Application 
{
    /**
     * The notification ID shared by the push service and the daily reminder, so either one
     * replaces the other's notification.
     */
    public static final int    game_Notification_Id              = 79154641; // 푸시 식별용 ID.

    final public String target_market                            = "Google_PlayStore";
    /**
     * Numeric store selector for the build; only the constants are defined here.
     */
    public static final int    market_type                       = 0;
    // sk
    public static final String market_sktstore_appid             = "YOUR_SKTSTORE_APP_ID";
    /**
     * Store-specific settings grouped by distribution channel; these values are read elsewhere,
     * and nothing in this class uses them.
     */
    public static final String market_sktstore_mode              = "release";   // "release" or "test"
    public static final String market_sktstore_page              = "0";
    public static final String market_sktstore_pid               = "YOUR_SKTSTORE_PID";
    
    // uplus
    public static final String market_uplus_appid                = "YOUR_UPLUS_APP_ID";
    public static final boolean market_uplus_mode                = true;
    
    // naver
    public static final String market_naver_cpid                 = "YOUR_NAVER_CP_ID";
    public static final String market_naver_publickey                 = "YOUR_NAVER_PUBLIC_KEY";

    // PlayStore (Google Wallet)
    // base64 encoding public key
    public static final String market_playstore_publickey              = "YOUR_PLAY_STORE_LICENSE_KEY";
    public static final String Google_Play_Game_Id               = "YOUR_GOOGLE_PLAY_GAME_ID"; // 해당 앱의 APP_ID 번호
    public static final String UNITYADS_GAME_ID                  = "YOUR_UNITYADS_GAME_ID"; // 해당 앱의 Unity Ads 게임 ID key

    // 상태정보
    public static final String        pref_name              = "YkUpgradeKingConfig";
    /**
     * Key names inside the preferences file; loadPref, savePref and the push service's fallback
     * path must all use these same strings, or saved values stop being found.
     */
    public static final String        pref_id_receivedCoin   = "YKUKC_RecvCoin";
    public static final String        pref_id_receivedTicket = "YKUKC_RecvTicket";
    public static final String        pref_id_GooglePlay     = "YKUKC_GooglePlay";
    public static final String        pref_id_PushKey        = "YKUKC_PushKey";
    public static final String        pref_id_GuestKey       = "YKUKC_GuestKey";
    public static final String        pref_id_Shortcut       = "YKUKC_Shortcut";
    
    public static final String        AD_UNIT_ID_BANNER        = "YOUR_ADMOB_BANNER_UNIT_ID";
    public static final String        AD_UNIT_ID_FULL        = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    public static final String        game_platform          = "Android";
    public static final String        game_Push_ProjectId    = "YOUR_GCM_SENDER_ID";
    
    /**
     * The last purchase details, set by saveLastCash and returned by getLastCashInfo; they are not
     * written to preferences, so they do not survive a process restart.
     */
    protected String                  mCashTxid, mCashAppid;
    protected String                  mCashTarget, mCashReceipt;
    protected int                     mCashPrice;
    protected String                  m_strPushKey;         // GCM 키
    protected String                  m_guestKey;
    protected int                     m_iAuto3GConnect;
    protected boolean                 m_bShortcut;
    
    /**
     * -1 means no scene yet, as set in onCreate.
     */
    public    int                     nowScene;             // 현재 동작하고 있는 씬
    public    int                     m_iGooglePlay;        // 구글플레이 로그인 여부, 0=미설정 1=로그인, 2=취소
    /**
     * Also updated from the push service thread through saveCoin, then read and reset to zero by
     * getReceivedCoin.
     */
    public    int                     m_nReceivedCoin;      // 푸시로 받아 아직 사용하지 않은 코인
    public    int                     m_nReceivedTicket;    // 푸시로 받아 아직 사용하지 않은 복권
    public    SharedPreferences       settings;
    public    boolean                 m_bLogined;           // 로그인을 했는지 처리한다.
    /**
     * The dirty flag gates savePref; loadPref clears it and sets the loaded flag.
     */
    protected boolean                 m_bConfigChanged, m_bLoadedConfig;     // 업데이트 발생 여부

    
    //
    // 기능 : onCreate()
    //    상태값을 초기화하고 저장된 설정을 읽는다.
    //
    // arg : void - none
    // return : none
    //
    @Override
    public void onCreate()
    {	
        // Defaults are set before loadPref, so any key that is absent from the file keeps the
        // matching loadPref default instead.
        nowScene             = -1;               // 현재 씬은 없다.
        m_iGooglePlay        = 0;
        m_nReceivedCoin      = 0;
        m_nReceivedTicket    = 0;
        m_bLogined           = false;
        m_bConfigChanged     = false;
        m_bLoadedConfig      = false;
        m_bShortcut          = false;
        m_guestKey = "";
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            settings = getSharedPreferences(pref_name, ReinforceMasterApp.MODE_MULTI_PROCESS);
        }
        else
        {
            settings = getSharedPreferences(pref_name, ReinforceMasterApp.MODE_PRIVATE);
        }
        
        // loadPref must follow the settings assignment above; it falls back to opening the file
        // itself only when settings is still null.
        Log.i("KingPush", "App onCreate");
		// 셋팅값을 미리 로드한다.
        loadPref();
    }
    //
    // 기능 : onTerminate()
    //    응용이 종료될 때 실행된다.
    //
    // arg : void - none
    // return : none
    //
    @Override
    public void onTerminate()
    {
        // Writes only when something is still marked dirty.
        savePref();
    }
    
    
    //
    // 기능 : loadPref()
    //   저장된 설정을 읽는다.
    //
    // return : boolean - 항상 true
    //
    public boolean loadPref()                            // prefernce 처리
    {
        // Reopens the file if onCreate has not assigned it yet, so a call made before
        // initialization still gets a preferences object.
        if(settings == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                settings = getSharedPreferences(pref_name, ReinforceMasterApp.MODE_MULTI_PROCESS);
            }
            else
            {
                settings = getSharedPreferences(pref_name, ReinforceMasterApp.MODE_PRIVATE);
            }
        }
        
        // Every loaded field is replaced by its stored value, so any in-memory change not yet
        // saved is overwritten.
        m_iGooglePlay            = settings.getInt(pref_id_GooglePlay, 0);
        m_nReceivedCoin          = settings.getInt(pref_id_receivedCoin, 0);
        m_nReceivedTicket        = settings.getInt(pref_id_receivedTicket, 0);
        // A missing push key loads as null, which savePushKey treats as "not registered".
        m_strPushKey             = settings.getString(pref_id_PushKey, null);
        m_guestKey               = settings.getString(pref_id_GuestKey, "");
        m_bShortcut              = settings.getBoolean(pref_id_Shortcut, false);
        
        // Clearing the flag here means a reload always starts clean; a savePref right after it
        // returns false without writing.
        m_bConfigChanged         = false;
        m_bLoadedConfig          = true;

        return true;
    }    
    //
    // 기능 : savePref()
    //   변경된 설정이 있으면 저장한다.
    //
    // return : boolean - 성공 여부
    //
    public boolean  savePref()
    {
        boolean                  l_bConfigSaved  = false;

        // Returns false both when nothing changed and when the commit fails, so callers cannot
        // tell these two cases apart.
        if(m_bConfigChanged==false)
            return false;
        
        SharedPreferences.Editor    prefEditor = settings.edit();

        prefEditor.putInt(pref_id_GooglePlay,        m_iGooglePlay);     // 구글플레이 사용여부를 저장한다.
        prefEditor.putInt(pref_id_receivedCoin,      m_nReceivedCoin);
        prefEditor.putInt(pref_id_receivedTicket,    m_nReceivedTicket);
        // In SharedPreferences, putString with null removes the key, so a null push key reloads as
        // null.
        prefEditor.putString(pref_id_PushKey,        m_strPushKey);
        prefEditor.putString(pref_id_GuestKey,       m_guestKey);
        prefEditor.putBoolean(pref_id_Shortcut,      m_bShortcut);
        
        // The dirty flag stays set when the commit fails, so the next savePref call tries again.
        if( prefEditor.commit() == true )
        {
            m_bConfigChanged     = false;
            l_bConfigSaved       = true;
        }
        
        return l_bConfigSaved;
    }
    
    //
    // 기능 : savePrefForce()
    //   변경 여부와 관계없이 받은 코인과 복권을 저장한다.
    //
    // return : boolean - 성공 여부
    //
    public boolean  savePrefForce()
    {
        boolean                  l_bConfigSaved  = false;
        // Writes only the two counters and ignores the dirty flag, so push grants are saved at
        // once.
        SharedPreferences.Editor    prefEditor = settings.edit();

        prefEditor.putInt(pref_id_receivedCoin,      m_nReceivedCoin);
        prefEditor.putInt(pref_id_receivedTicket,    m_nReceivedTicket);
        
        if( prefEditor.commit() == true )
        {
            l_bConfigSaved       = true;
            // This also clears the dirty flag for other changed fields it did not write, so a
            // later savePref skips them until something marks the config dirty again.
            m_bConfigChanged     = false;
        }
        
        return l_bConfigSaved;
    }
    public void savePushKey(String strPushKey)
    {
        // Saves only when no key is stored yet or the new key differs, which avoids a disk write
        // on each repeated registration.
        if( m_strPushKey == null || strPushKey.compareTo(m_strPushKey) != 0)
        {
            m_strPushKey = strPushKey;
            m_bConfigChanged   = true;
            savePref();
        }
    }

    public String getPushKey()
    {
        return m_strPushKey;
    }

    public String getGuestKey()
    { return m_guestKey; }

    public void setGuestKey(String guestKey)
    {
            // Unlike the push key, the guest key is marked dirty and saved even when the value is
            // unchanged.
            m_guestKey = guestKey;
            m_bConfigChanged   = true;
            savePref();
    }

    public int getGooglePlaySignin()
    {
        return m_iGooglePlay;
    }
    public void setGooglePlaySignin(boolean bGooglePlay)
    {
        // Maps the result to 1 for signed in and 2 for cancelled; 0 remains only until the first
        // call.
        int signresult = (bGooglePlay == true) ? 1 : 2;

        // Writes to disk only when the stored state actually changes.
        if( m_iGooglePlay != signresult )
        {
            m_iGooglePlay = signresult;
            m_bConfigChanged   = true;
            savePref();
        }
    }

    public boolean getShortcutCreate()
    {
        return m_bShortcut;
    }

    public void setShortcutCreate()
    {
        // The flag only ever goes from false to true here; nothing in this class resets it.
        m_bShortcut = true;
        m_bConfigChanged = true;
        savePref();
     }

    
    public int getReceivedCoin()
    {
        // Reloads first so that grants written by the push service's direct preference path are
        // picked up.
        loadPref();
        int         l_nRtnCoin  = m_nReceivedCoin;
        
        // Read-once rule: for example, stored 15 returns 15 and saves 0, and an immediate second
        // call returns 0 without any write.
        if(m_nReceivedCoin > 0)
        {
            m_nReceivedCoin = 0; // 한번 읽으면 사용된것으로 처리한다.
            m_bConfigChanged = true;
            savePref();
        }
        
        return l_nRtnCoin;
    }

    public int getReceivedTicket()
    {
        // Same reload, return-and-clear sequence as getReceivedCoin, applied to tickets.
        loadPref();
        int         l_nRtnTicket    = m_nReceivedTicket;
        
        if(m_nReceivedTicket > 0)
        {
            m_nReceivedTicket = 0; // 한번 읽으면 사용된것으로 처리한다.
            m_bConfigChanged = true;
            savePref();
        }
        
        return l_nRtnTicket;
    }

    /**
     * Marks the config dirty, but savePref does not write the purchase fields, so the resulting
     * save only stores the other settings.
     */
    public void saveLastCash(String cashItem, int cashPrice, String cashTxid, String cashId, String cashReceipt)
    {
        mCashTarget          = cashItem;
        mCashPrice           = cashPrice; // 거래된 가격정보 저장
        mCashTxid            = cashTxid;
        mCashAppid           = cashId;
        mCashReceipt         = cashReceipt;
        m_bConfigChanged   = true;
        savePref();
    }
    
    // 마지막 결제정보를 돌려준다.
    // ret { mCashTarget | "ReinforceMaster" | mCashPrice | mCashTxid | mCashAppid | mCashReceipt }
    public String[] getLastCashInfo()
    {
        // Fixed six-slot order; the price is turned into text by concatenation, so 0 becomes "0",
        // and unset string fields stay null.
        String[]    l_cashInfo = new String []  {
                                                mCashTarget,
                                                "ReinforceMaster",
                                                mCashPrice + "",
                                                mCashTxid,
                                                mCashAppid,
                                                mCashReceipt
                                               };
        
        return l_cashInfo;
    }
    
    public void clearCashInfo(String cashTid)
    {
        // 마지막 구매정보를 전부 초기화 한다.
        mCashTarget       = "";
        // Fields are reset to empty strings and 0 rather than null, so getLastCashInfo afterwards
        // returns "" entries and "0".
        mCashPrice        = 0;
        mCashTxid         = "";
        mCashAppid        = "";
        mCashReceipt      = "";
        {
            m_bConfigChanged = true;
            savePref();
        }
    }

    public String getPlatform()
    {
        return game_platform;
    }

    public String getVersion()
    {
        String cversion = "0.0.1";

        try 
        {
            // Returns the manifest version name; "0.0.1" is returned only if the package lookup
            // throws.
            cversion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }

        return cversion;
    }

    public boolean registAlarm()
    {
        boolean returnVal = false;
        try
        {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // An RTC alarm does not wake the device, so a reminder due while it sleeps is
            // delivered at its next wake. The first one fires a day from now, then one follows
            // every day.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(this, YukiBroadcastReceiver.class), 0));
            // Calling this again with an equal PendingIntent replaces the existing alarm instead
            // of adding a second one.
            returnVal = true;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return returnVal;
    }

    public boolean removeAlarm()
    {
        boolean returnVal = false;
        try
        {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The PendingIntent is built exactly as in registAlarm (same request code and target),
            // so it matches and cancels that alarm.
            alarmManager.cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, YukiBroadcastReceiver.class), 0));
            returnVal = true;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return returnVal;
    }
}
