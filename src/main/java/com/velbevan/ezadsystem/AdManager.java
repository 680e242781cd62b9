package com.velbevan.ezadsystem;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velbevan.ezadsystem.util.AdNotiCenter;
import com.velbevan.ezadsystem.util.AdSettingUtil;
import com.velbevan.ezadsystem.util.AdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * The singleton behind EzAdSystem: it keeps the settings, the stores, the requester and the
 * notification handler, sends the requests and keeps the lookup alarm.
 */
public final class AdManager {

	/** The ad server's URL. A run points it at a server of its own on this machine. */
	public static String network_url = Common.getServerURL();

	/**
	 * 20 * 60 * 1000 = 1,200,000 ms, which is twenty minutes.
	 */
	private static final long DEFAULT_LOOKUP_INTERVAL = 20 * 60 * 1000;

	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static AdManager sharedInstance = new AdManager();

	int backgroundColor = EzAdSystem.STORE_BACK_COLOR_GRAY;
	int titleTextColor = EzAdSystem.STORE_TITLE_COLOR_DEFAULT;

	private Context context = null;
	private AdRequester requester = null;
	private AdNotiHandler notiHandler = null;
	private AdItemStore adStore = null;
	private AdStoreStore storeStore = null;
	private AdPageStore pageStore = null;
	private final AdConfig config = new AdConfig();

	private AdPageData storePage = null;
	private AdWebView preparedWallView = null;

	private final Map<String, String> params = new HashMap<String, String>();
	private final ArrayList<Locale> availableLocales = new ArrayList<Locale>();
	/**
	 * Stays -1 until setCid is called.
	 */
	private int cid = -1;
	private boolean testMode = false;
	private double optinAlpha = 0.8;
	private int bubbleMargin = -1;

	private AdManager() {
		// By default only Korean is accepted; its empty country matches any Korean locale.
		availableLocales.add(Locale.KOREAN);
	}

	public static AdManager getInstance() {
		return sharedInstance;
	}

	/** Sets the alarm that starts the manager through AdReceiver after delayMs. */
	public static void scheduleStart(Context context, long delayMs) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Wall-clock wakeup alarm, so changing the device clock moves it.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs,
				timerIntent(context, AdReceiver.TIMER_ACTION));
	}

	private static PendingIntent timerIntent(Context context, String action) {
		Intent intent = new Intent(context, AdReceiver.class);
		intent.setAction(action);
		// Request code 0 with the same action gives an equal PendingIntent, so a new alarm for an
		// action replaces the old one; the start and lookup actions differ, so their alarms stay
		// separate.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs once. An Activity context gives the notification handler its activity; a pending opt-in
	 * is sent again.
	 */
	public void initialize(Context context) {
		// A second call is ignored even with another context; the later calls pass their activity
		// through setActivity instead.
		if (isInitialized()) {
			return;
		}

		// The singleton keeps only the application context; the notification handler gets the
		// context as passed, so it can see an Activity.
		this.context = context.getApplicationContext();
		adStore = new AdItemStore(this.context);
		storeStore = new AdStoreStore(this.context);
		requester = new AdRequester(this.context);
		notiHandler = new AdNotiHandler(context);
		pageStore = new AdPageStore(notiHandler);

		// Both timer notifications run the same lookup.
		AdNotiCenter.instance().addObserver(Noti.NOTI_TIMER_FIRED, this, "notiTimerFired");
		AdNotiCenter.instance().addObserver(Noti.NOTI_TIMER_CHECK_LOOKUP, this, "notiTimerFired");
		AdNotiCenter.instance().addObserver(Noti.NOTI_REMOVE_AD, this, "notiRemoveAd");

		// Needs this.context, so it must come after the context is set.
		scheduleLookup();
		Common.logi(Common.descSDK() + " created");

		// The pending flag stays 1 until the server confirms adok, so a restart sends the opt-in
		// again.
		if (AdSettingUtil.getLong(this.context, Common.OPT_IN_PENDING_KEY_NAME, 0) == 1) {
			sendOptin();
		}
	}

	public boolean isInitialized() {
		// The requester being set stands for initialization.
		return requester != null;
	}

	public Context getContext() {
		return context;
	}

	public boolean getTerminateStatus() {
		return false;
	}

	private void scheduleLookup() {
		// Interval in milliseconds; the first run is one interval from now, not at once.
		long interval = AdSettingUtil.getLong(context, Common.LOOKUP_INTERVAL_KEY_NAME, DEFAULT_LOOKUP_INTERVAL);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The equal PendingIntent replaces the earlier repeat, so setLookupInterval reschedules
		// instead of adding a second alarm.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				timerIntent(context, AdReceiver.TIMER_ACTION_LOOKUP));
	}

	public void setLookupInterval(long interval) {
		AdSettingUtil.setLong(context, Common.LOOKUP_INTERVAL_KEY_NAME, interval);
		scheduleLookup();
	}

	/**
	 * Sends cmd through the requester with the userInfo its onResult reads; the command is also
	 * the task key, so the ads of one kind are shown one at a time. Returns false when nothing
	 * was sent.
	 */
	private boolean send(String cmd, ArrayList extraParams, Map userInfo, OnResultListener listener) {
		if (!isInitialized()) {
			Common.errorNotInit();
			return false;
		}

		if (!isAvailableLocale()) {
			Common.logw("EzAdSystem is not available in " + AdUtil.getSystemLocale(context));
			if (listener != null) {
				listener.onResultFail(cmd, OnResultListener.ERROR_EZAD_NOT_AVAILABLE);
			}
			return false;
		}

		// userInfo must be mutable; these keys overwrite any the caller put under the same names.
		userInfo.put("cmd", cmd);
		userInfo.put("task_key", cmd);
		userInfo.put("listener", listener);
		// The command is passed both as command and as task key.
		requester.request(cmd, cmd, extraParams, userInfo);
		return true;
	}

	private boolean isAvailableLocale() {
		Locale locale = AdUtil.getSystemLocale(context);
		for (Locale available : availableLocales) {
			if (available.getLanguage().equals(locale.getLanguage())
					&& (available.getCountry().length() == 0 || available.getCountry().equals(locale.getCountry()))) {
				return true;
			}
		}
		return false;
	}

	private void setActivity(Activity activity) {
		if (isInitialized()) {
			notiHandler.setActivity(activity);
		}
	}

	public void hello(Activity activity) {
		setActivity(activity);
		// No listener: a failure here is only logged.
		send(AdRequester.CMD_HELLO, null, new HashMap(), null);
	}

	/** The bye routine: a store page in the reply opens as the store screen. */
	public void bye(Context context) {
		send(AdRequester.CMD_BYE, null, new HashMap(), null);
	}

	public void requestBubble(Activity activity, OnResultListener listener) {
		setActivity(activity);
		send(AdRequester.CMD_EZ_BUBBLE, null, new HashMap(), listener);
	}

	public void requestDialog(Activity activity, OnResultListener listener) {
		setActivity(activity);
		send(AdRequester.CMD_EZ_DIALOG, null, new HashMap(), listener);
	}

	public void requestWall(Context context, OnResultListener listener) {
		send(AdRequester.CMD_EZ_WALL, null, new HashMap(), listener);
	}

	/**
	 * Asks the server whether to show the opt-in dialog, unless the user opted in, asked not to
	 * see it again, or saw it within the server's interval (seconds).
	 */
	public void showOptin(Activity activity) {
		if (!isInitialized()) {
			Common.errorNotInit();
			return;
		}
		setActivity(activity);

		if (AdSettingUtil.getLong(context, Common.OPT_IN_KEY_NAME, 0) == 1
				|| AdSettingUtil.getLong(context, Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 0) == 1) {
			return;
		}

		long lastTime = AdSettingUtil.getLong(context, Common.OPT_IN_LAST_EXPOSE_TIME_KEY_NAME, 0);
		long interval = AdSettingUtil.getLong(context, Common.OPT_IN_EXPOSE_TIME_INTERVAL_KEY_NAME, 0);
		// The interval is in seconds, hence * 1000: 86400 stored means one day. A zero interval or
		// no last time never blocks.
		if (System.currentTimeMillis() - lastTime < interval * 1000) {
			return;
		}

		// Queued under its own key so a second call waits while one opt-in is pending; if the send
		// fails the task is popped at once so the key is not blocked.
		AdTaskQueue.instance().pushTask(AdRequester.CMD_SHOW_OPTIN, AdRequester.CMD_SHOW_OPTIN, null, new AdTaskQueue.OnAdTaskListener() {
			public void onWillExposeAdItem(AdItem item) {
			}
			public void onExposeAdItem(AdItem item) {
				if (!send(AdRequester.CMD_SHOW_OPTIN, null, new HashMap(), null)) {
					AdTaskQueue.instance().popTask(item.task_key);
				}
			}
		}, null);
	}

	/** Opts in at once and keeps the opt-in pending until the server answers adok with SUCCESS. */
	public void sendOptin() {
		if (!isInitialized()) {
			Common.errorNotInit();
			return;
		}
		// Both flags are set before sending; the pending flag is what makes initialize resend.
		AdSettingUtil.setLong(context, Common.OPT_IN_KEY_NAME, 1);
		AdSettingUtil.setLong(context, Common.OPT_IN_PENDING_KEY_NAME, 1);
		send(AdRequester.CMD_AD_OK, null, new HashMap(), null);
	}

	/** adno is sent while the opt-in flag still lets it through, then the flag is cleared. */
	public void sendOptout() {
		if (!isInitialized()) {
			Common.errorNotInit();
			return;
		}
		send(AdRequester.CMD_AD_NO, null, new HashMap(), null);
		AdSettingUtil.setLong(context, Common.OPT_IN_KEY_NAME, 0);
		AdSettingUtil.setLong(context, Common.OPT_IN_PENDING_KEY_NAME, 0);
	}

	/** Lookup from the timers; campstatus asks about every stored ad. */
	@DontObfuscation
	public void notiTimerFired(Object obj) {
		// Lookup goes on every firing; campstatus only when ads are stored.
		send(AdRequester.CMD_LOOKUP, null, new HashMap(), null);

		ArrayList<String> cids = adStore.getCids();
		if (cids.size() > 0) {
			ArrayList pairs = new ArrayList();
			// cids joined with commas, e.g. ["a","b"] gives "a,b"; userInfo keeps the list itself.
			pairs.add(new BasicNameValuePair("cids", TextUtils.join(",", cids)));
			Map userInfo = new HashMap();
			userInfo.put("cids", cids);
			send(AdRequester.CMD_CAMP_STATUS, pairs, userInfo, null);
		}
	}

	@DontObfuscation
	public void notiRemoveAd(Object cid) {
		// The notification's object must be the cid as a String.
		adStore.remove((String)cid);
	}

	public void destroyAllPopup() {
		if (isInitialized()) {
			notiHandler.dismissAllWindows();
		}
		// Posted even when not initialized, so store popups are told to close either way.
		AdNotiCenter.instance().post(Noti.NOTI_DESTROY_STORE_POPUP, null);
	}

	/** The stores read SQLite directly, so there is nothing cached to reload. */
	public void refresh() {
	}

	public void onAdShown() {
		Common.debug_log("ad shown");
	}

	public void addAvailableLocale(Locale locale) {
		availableLocales.add(locale);
	}

	public void addRequestData(String key, String value) {
		params.put(key, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public int getCid() {
		return cid;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setOptinDialogAlpha(double alpha) {
		optinAlpha = alpha;
	}

	public double getOptinAlpha() {
		return optinAlpha;
	}

	public void setBubbleBottomMargin(int marginBottom) {
		bubbleMargin = marginBottom;
	}

	public int getBubbleMargin() {
		return bubbleMargin;
	}

	public void setStoreColor(int backColor, int titleColor) {
		backgroundColor = backColor;
		titleTextColor = titleColor;
	}

	AdItemStore getAdStore() {
		return adStore;
	}

	AdStoreStore getStoreStore() {
		return storeStore;
	}

	AdPageStore getPageStore() {
		return pageStore;
	}

	AdRequester getRequestManager() {
		return requester;
	}

	AdConfig getConfig() {
		return config;
	}

	void setStorePage(AdPageData page) {
		storePage = page;
	}

	AdPageData getStorePageData() {
		return storePage;
	}

	void setPreparedWallView(AdWebView view) {
		preparedWallView = view;
	}

	AdWebView getPreparedWallView() {
		return preparedWallView;
	}
}
