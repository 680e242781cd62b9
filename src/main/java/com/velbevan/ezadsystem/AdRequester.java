/*
 * Builds ad-server requests and handles their JSON replies, acting as the delegate for its own
 * AdHttpRequests. request() waits for the advertising ID and checks termination, device ID and the
 * opt-in flag. It then merges buildParams() with the caller's pairs and starts the HTTP request.
 * onResult() applies timing and update settings from every parsed reply, handles opt-in and
 * campaign-status commands, and turns ad lists into stored AdItems or store pages. A file-backed
 * map of already-installed apps and per-key retry counts tie the follow-up preinstall and
 * installed_notify requests back to the original key, and destroy() undoes the observer
 * registration made on construction.
 */
package com.velbevan.ezadsystem;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velbevan.ezadsystem.util.AdHttpRequest;
import com.velbevan.ezadsystem.util.AdHttpRequest.AdHttpRequestDelegate;
import com.velbevan.ezadsystem.util.AdNotiCenter;
import com.velbevan.ezadsystem.util.AdSettingUtil;
import com.velbevan.ezadsystem.util.AdUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AdRequester implements AdHttpRequest.AdHttpRequestDelegate {

	public static final String CMD_HELLO 			= "hello";
	public static final String CMD_LOOKUP 			= "lookup";
	public static final String CMD_BYE 				= "bye";
	public static final String CMD_SHOW_OPTIN		= "show_optin";
	public static final String CMD_CANCEL_OPTIN		= "cancel_optin";
	public static final String CMD_EZ_STORE 		= "ez_store";
	public static final String CMD_AD_OK 			= "adok";
	public static final String CMD_AD_NO 			= "adno";
	public static final String CMD_CAMP_STATUS 		= "campstatus";
	public static final String CMD_INSTALL			= "install";
	public static final String CMD_PRE_INSTALL		= "preinstall";
	public static final String CMD_AD_PING 			= "ez_ping";
	public static final String CMD_EZ_BUBBLE 		= "ez_bubble";
	public static final String CMD_EZ_DIALOG 		= "ez_dialog";
	public static final String CMD_EZ_WALL 			= "ez_wall";
	public static final String CMD_UPDATE_INFO 		= "update_info";

	private static final String PREINSTALL_INFO_FILE = "EZADSYSTEM_SDK_preinstall_info.dat";

	Context context;
	/**
	 * Maps a request identifier to how many preinstall follow-ups it has triggered; the entry is
	 * removed when that key's request succeeds, fails with a non-OK result or uses up its retries.
	 */
	private Map retryCounts = new HashMap();
	/**
	 * Maps a campaign id to a package name for ads whose app was already installed; it is filled
	 * from the saved file and from onResult, and read by buildPreinstallCids().
	 */
	private Map preinstalledApps = new HashMap();
	/**
	 * Overwritten by each advertising-ID callback before a request is built; buildParams reads it,
	 * so it stays empty until the first callback arrives.
	 */
	String deviceId = ""; 

	/**
	 * Registering here routes each package install to notiPackageAdded; the registration lasts
	 * until destroy() is called.
	 */
	AdRequester(Context context) {
		this.context = context;

		loadPreinstalledApps();

		AdNotiCenter.instance().addObserver(Noti.NOTI_PACKAGE_ADDED, this, "notiPackageAdded");
	}

	/**
	 * Restores the cid-to-package map, keeping only entries whose package is still installed; a
	 * missing or unreadable file, or a bad entry, is skipped silently, so the map can end up
	 * partly or fully empty.
	 */
	private void loadPreinstalledApps() {
		try {
			Map savedApps = (Map)AdUtil.readObjectFromFile(context, PREINSTALL_INFO_FILE);
			Iterator iter = savedApps.keySet().iterator();
			while(iter.hasNext()) {
				String key = (String)iter.next();
				try {

					String value = (String)savedApps.get(key);

					if(AdUtil.isInstalled(context, value))
						preinstalledApps.put(key, value);

				}
				catch(Exception e) {}
			}

		}
		catch(Exception e) {}

	}

	/**
	 * Rewrites the whole map each time; onResult calls it after every new entry.
	 */
	private void savePreinstalledApps() {
		AdUtil.writeObjectToFile(context, preinstalledApps, PREINSTALL_INFO_FILE);
	}

	/**
	 * Builds the name-value pairs common to all requests: AdManager's extra params first, with
	 * empty values dropped, then the command, app, device, SDK, time, test-mode, carrier, locale,
	 * notification-layout, cid and app-version pairs, and at most once a day cookie data. The
	 * optional lookups each fail quietly on their own, but an exception outside those guards makes
	 * the method return null, which both request paths treat as a failed build.
	 */
	@SuppressLint("NewApi")	
	private ArrayList buildParams(String command, Date dateTime) {
		try {

			// Fixed English-locale pattern, so a time of 14:05:09 always ends the 14-digit value
			// with 140509, whatever the device locale.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
			String tm =  formatter.format(dateTime);  

			ArrayList pairList = new ArrayList();

			try {

				Map extraParams = AdManager.getInstance().getParams();
				Iterator iter = extraParams.keySet().iterator();
				while(iter.hasNext()) {
					String key = (String)iter.next();
					String value = (String)extraParams.get(key);
					if(value.length() > 0) pairList.add(new BasicNameValuePair(key, value));

				}

			}
			catch(Exception e) {}


			pairList.add(new BasicNameValuePair("cmd", command));
			pairList.add(new BasicNameValuePair("aid", context.getPackageName()));
			pairList.add(new BasicNameValuePair("os", "android"));
			pairList.add(new BasicNameValuePair("did", deviceId));
			pairList.add(new BasicNameValuePair("sdk", Common.SDK_VERSION));
			pairList.add(new BasicNameValuePair("sdk_ver_int", "" + Common.SDK_VERSION_INT));

			pairList.add(new BasicNameValuePair("os_ver", "" + Build.VERSION.SDK_INT));
			pairList.add(new BasicNameValuePair("dnm", "" + Build.DEVICE));
			pairList.add(new BasicNameValuePair("tm", tm));

			pairList.add(new BasicNameValuePair("test_mode", AdManager.getInstance().isTestMode() ? "true" : "false"));
			if(AdManager.getInstance().isTestMode()) {

				Common.loge("Test Mode enabled !! - Please check... !!");
				Common.log_toast("Test Mode enabled !! - Please check... !!");

			}

			try {
				
				TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				String carrier = telManager.getNetworkOperatorName();
				// An empty operator name is sent as "Unknown" rather than as an empty value.
				if(carrier.length() <= 0) carrier = "Unknown";
				
				pairList.add(new BasicNameValuePair("carrier", carrier));

			}
			catch(Exception e) {}

			try {
				
				Locale locale = AdUtil.getSystemLocale(context);
				if(locale != null) pairList.add(new BasicNameValuePair("locale", locale.toString()));
			
			}
			catch(Exception e) {}

			// noti_image is "true" only when both the layout and the image name resolve to
			// positive resource IDs in the host app.
			boolean has_noti_layout = false;

			int layoutID = AdUtil.getResourceID(context.getApplicationContext(), "layout", AdNotiHandler.notiLayoutName);
			int imageID = AdUtil.getResourceID(context.getApplicationContext(), "id", AdNotiHandler.notiImageName);

			if(layoutID > 0 && imageID > 0)
				has_noti_layout = true;

			String noti_image = "false";
			if(has_noti_layout) noti_image = "true";

			pairList.add(new BasicNameValuePair("noti_image", noti_image));


			// A negative cid leaves the pair out.
			if(AdManager.getInstance().getCid() >= 0)
				pairList.add(new BasicNameValuePair("cid", "" + AdManager.getInstance().getCid()));


			try {

				Locale locale = AdUtil.getSystemLocale(context);
				pairList.add(new BasicNameValuePair("locale", locale.toString()));

			}
			catch(Exception e) {}



			try {

				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				pairList.add(new BasicNameValuePair("app_ver", pInfo.versionName));
				pairList.add(new BasicNameValuePair("app_ver_code", "" + pInfo.versionCode));

			}
			catch(Exception e) {}



			// The zoo cookie is sent only when an ez_id cookie exists and more than 86,400,000 ms
			// (24 hours) have passed since the last send; the timestamp is stored before encoding,
			// so a failure while encoding still starts a new 24-hour wait.
			try {	
				String ezid = AdUtil.getCookieValue("portal.example", "ez_id");
				if(ezid.length() > 0) {

					long timeDiffer = System.currentTimeMillis() - AdSettingUtil.getLong(context, Common.EZ_ADD_INFO_SEND_TIME_KEY_NAME, 0);
					if(timeDiffer > 24 * 3600 * 1000) {

						AdSettingUtil.setLong(context, Common.EZ_ADD_INFO_SEND_TIME_KEY_NAME, System.currentTimeMillis());

						String strZoo = AdUtil.encodeString(AdUtil.getCookieValue("portal.example", "zoo"));
						pairList.add(new BasicNameValuePair("zoo", strZoo));
					}
				}


			}
			catch(Exception e) {

				e.printStackTrace();

			}

			return pairList;

		}
		catch(Exception e) {

			return null;

		}


	}

	/**
	 * Reads the interval fields as minutes and converts them; a missing or unparsable value stays
	 * -1 and falls through to the defaults below.
	 */
	private void processTimeInfo(JSONObject jsonResult, String rcmd) {

		String interval = AdUtil.getJsonString(jsonResult, "interval");
		long long_interval = -1;
		try {
			long_interval = Long.parseLong(interval);
		}
		catch(Exception e) {}


		String optin_freq = AdUtil.getJsonString(jsonResult, "optin_freq");
		long long_optin_freq = -1;
		try {

			long_optin_freq = Long.parseLong(optin_freq);


		}
		catch(Exception e) {}


		Common.debug_log("processTimeInfo: " + rcmd + ", long_interval: " + long_interval + ", long_optin_freq: " + long_optin_freq);


		// Lookup replies set the lookup interval, defaulting to 20 minutes when the value is
		// missing or not positive: 20 × 60 × 1000 = 1,200,000 ms.
		if(rcmd.equalsIgnoreCase(CMD_LOOKUP)) {


			// Set the look up time interval !!
			if(long_interval <= 0) long_interval = 20;
			long_interval *= 60 * 1000;
			AdManager.getInstance().setLookupInterval(long_interval);


		}
		else if(rcmd.equalsIgnoreCase(CMD_EZ_BUBBLE)) { 

			// Stored as minutes times 60, that is seconds: the default 1440 minutes becomes
			// 86,400. Only a negative value counts as missing, so 0 is stored as 0.
			if(long_optin_freq < 0) long_optin_freq = 24 * 60; // 1 day (default)
			AdSettingUtil.setLong(context, Common.OPT_IN_EXPOSE_TIME_INTERVAL_KEY_NAME, long_optin_freq * 60);

		}


		// lookup_interval from any reply overrides the value above, but only when it is above 10
		// minutes: 15 becomes 900,000 ms, while 10 or less is ignored.
		interval = AdUtil.getJsonString(jsonResult, "lookup_interval");
		long_interval = -1;
		try {
			long_interval = Long.parseLong(interval);
		}
		catch(Exception e) {}


		if(long_interval > 10)
			AdManager.getInstance().setLookupInterval(long_interval * 60 * 1000);

	}

	private void processExtra(JSONObject jsonResult, String rcmd) {

	}

	/**
	 * Joins the cids of preinstalled apps that are still installed as "c1,c2", cutting the
	 * trailing comma. When none qualify, substring(0, -1) throws and the method returns the empty
	 * string.
	 */
	private String buildPreinstallCids() {

		String cids = "";
		try {

			Iterator iter = preinstalledApps.keySet().iterator();
			while(iter.hasNext()) {

				String cid = (String)iter.next();
				try {

					String aid = (String)preinstalledApps.get(cid);

					if(!AdUtil.isInstalled(context, aid))
						continue;

					cids += cid + ",";

				}
				catch(Exception e) {}

			}

			return cids.substring(0, cids.length() - 1);

		}
		catch(Exception e) {}

		return "";
	}

	/**
	 * Runs on every parsed reply. A positive integer app_ver is compared with the running
	 * versionCode; otherwise app_ver_str, when present and not "null", is compared as text,
	 * ignoring case, with versionName. A newer version posts an UpdateInfo to
	 * NOTI_LAUNCH_UPDATE_DIALOG. ver_freq is stored as the update interval when it is numeric. Any
	 * failure, such as in the package lookup, is only logged.
	 */
	@SuppressLint("DefaultLocale")
	private void processUpdateInfo(JSONObject jsonResult, String task_key) {

		try {

			String app_ver = AdUtil.getJsonString(jsonResult, "app_ver");
			String app_ver_str = AdUtil.getJson(jsonResult, "app_ver_str");
			String ver_freq = AdUtil.getJsonString(jsonResult, "ver_freq");
			String ver_notify_type = AdUtil.getJsonString(jsonResult, "ver_notify_type");

			int int_app_ver = -1;
			try {
				int_app_ver = Integer.parseInt(app_ver);
			}
			catch(Exception e) {}

			try {
				long long_ver_freq = Long.parseLong(ver_freq);
				AdSettingUtil.setLong(context, Common.UPDATE_EXPOSE_TIME_INTERVAL_KEY_NAME, long_ver_freq);
			}
			catch(Exception e) {}

			PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);

			// The prompt names the app, the current versionCode and the new version, using the
			// integer when it is positive and app_ver_str otherwise.
			String message = String.format("%s의 새로운 버전이 있습니다. 업데이트하시겠습니까?\r\n\r\n현재 버전: %d\r\n새로운 버전: %s", 
					AdUtil.getAppName(context),
					packageInfo.versionCode,
					(int_app_ver > 0) ? String.valueOf(int_app_ver) : app_ver_str);			

			UpdateInfo updateInfo = new UpdateInfo(this, message, ver_notify_type, task_key);

			if(int_app_ver > 0) {
				// Version Code 비교 (internal version)
				if(int_app_ver > packageInfo.versionCode)
					AdNotiCenter.instance().post(Noti.NOTI_LAUNCH_UPDATE_DIALOG, updateInfo);

			}
			else {
				// Version String 비교 (external version)
				if(app_ver_str != null && !app_ver_str.equalsIgnoreCase("null")) {
					if(app_ver_str.compareToIgnoreCase(packageInfo.versionName) > 0)
						AdNotiCenter.instance().post(Noti.NOTI_LAUNCH_UPDATE_DIALOG, updateInfo);
				}
			}

		}
		catch(Exception e) {

			Common.log(e);

		}

	}

	/**
	 * Undoes the constructor's observer registration; call it before dropping this object.
	 */
	public void destroy() {

		AdNotiCenter.instance().removeObserver(this);

	}

	/**
	 * Handles a package-added notification whose payload is the package name. When both a stored
	 * ad and a store item match, the install_url of the one with the later reg_date is requested.
	 * The ad's notification is then cancelled, its removal posted, AdManager refreshed and the
	 * store item removed. Each of these steps has its own catch, so one failing does not stop the
	 * others.
	 */
	@SuppressLint("NewApi")
	@DontObfuscation
	public void notiPackageAdded(Object obj) {

		try {

			String pkg = (String)obj;
			String real_url = null;

			AdItemStore adStore = AdManager.getInstance().getAdStore();
			AdItem ad = (AdItem)adStore.find(pkg, "aid", true);

			AdStoreStore storeStore = AdManager.getInstance().getStoreStore();
			StoreSubItem storeItem = (StoreSubItem)storeStore.find(pkg, "pid", true);

			if(ad != null) {

				if(storeItem != null) {

					if(ad.reg_date > storeItem.reg_date)
						real_url = AdItem.updateURLParam(ad.install_url);
					else 
						real_url = AdItem.updateURLParam(storeItem.install_url);

				}
				else 
					real_url = AdItem.updateURLParam(ad.install_url);

			}
			else if(storeItem != null) {

				real_url = AdItem.updateURLParam(storeItem.install_url);

			}

			if(real_url != null) {
				new AdHttpRequest(real_url, real_url, null, null, null).start();

				Common.logi("'" + pkg + "' has been installed..!!");
				Common.debug_log("install_url: " + real_url);

				try {

					NotificationManager notiManager = (NotificationManager)this.context.getApplicationContext().getSystemService(Service.NOTIFICATION_SERVICE);
					// From Eclair on, the notification is cancelled by tag (package name plus cid)
					// with id 0; older versions use the cid parsed as an integer id.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR)
						notiManager.cancel(this.context.getApplicationContext().getPackageName() + ad.cid, 0);
					else 
						notiManager.cancel(Integer.parseInt(ad.cid));

				}
				catch(Exception e) { }

				try {

					if(ad != null) AdNotiCenter.instance().post(Noti.NOTI_REMOVE_AD, ad.cid);
					AdManager.getInstance().refresh();

				}
				catch(Exception e) {}


				try {

					AdManager.getInstance().getStoreStore().remove(storeItem.sid);

				}
				catch(Exception e) {}

			}

		}
		catch(Exception e) {

			Common.log(e);

		}

	}

	/**
	 * Refreshes AdManager, then posts NOTI_REMOVE_AD for each requested cid that the server marks
	 * complete or leaves out of its list. When result is not "ok", every requested cid is removed.
	 * For example, if cids 1, 2 and 3 are requested and the reply lists 1 as active and 2 as
	 * complete, then 2 and 3 are removed. AdManager is refreshed again afterwards, even when
	 * parsing failed.
	 */
	private void processCampStatus(JSONObject jsonResult, final ArrayList cids) {

		try {

			AdManager.getInstance().refresh();

			ArrayList unlistedCids = new ArrayList();
			unlistedCids.addAll(cids);

			String result = AdUtil.getJsonString(jsonResult, "result");
			if(result.equalsIgnoreCase("ok")) {

				JSONArray jsonArr = jsonResult.getJSONArray("cids");
				for(int i=0; i < jsonArr.length(); i++) {

					JSONObject campaign = jsonArr.getJSONObject(i);
					String cid = AdUtil.getJsonString(campaign, "cid");
					String status = AdUtil.getJsonString(campaign, "status");

					// Removal uses string equality, so reply cids must match the requested strings
					// exactly to count as listed.
					unlistedCids.remove(cid);

					if(status.equalsIgnoreCase("complete")) {

						AdNotiCenter.instance().post(Noti.NOTI_REMOVE_AD, cid);

					}

				}

			}		

			Iterator iter = unlistedCids.iterator();
			while(iter.hasNext()) {
				String cid = (String)iter.next();
				AdNotiCenter.instance().post(Noti.NOTI_REMOVE_AD, cid);
			}

		}
		catch(Exception e) {

			Common.log(e);

		}


		AdManager.getInstance().refresh();

	}




	/**
	 * Dispatches one server reply using the request's userInfo. cmd chooses the handling; precmd,
	 * when set, replaces it as rcmd for the listener and the timing rules; task_key and listener
	 * are passed along. Every parsed reply first goes through processTimeInfo, processExtra and
	 * processUpdateInfo. A parse failure, such as a non-JSON body, is only logged, except that for
	 * show_optin the task is also popped from the queue.
	 */
	@Override
	public void onResult(AdHttpRequest req, String response) {

		// Requests sent without userInfo, such as install pings, are ignored here.
		Map userInfo = (Map)req.getUserInfo();
		if(userInfo == null) 
			return;

		String cmd = (String)userInfo.get("cmd");
		String task_key = (String)userInfo.get("task_key");
		OnResultListener listener = (OnResultListener)userInfo.get("listener");

		try {

			String rcmd = (String)userInfo.get("precmd");
			if(rcmd == null || rcmd.length() <= 0)
				rcmd = cmd;

			String hkey = req.getIdentifier();
			JSONObject jsonResult = new JSONObject(response);

			Common.debug_log(jsonResult.toString(2));

			String result = jsonResult.getString("result");
			String opt = AdUtil.getJsonString(jsonResult, "opt");


			Common.logi("response: " + cmd + ", result: " + result + ", msg: " + AdUtil.getJsonString(jsonResult, "msg") + ", opt: " + opt);


			processTimeInfo(jsonResult, rcmd);
			processExtra(jsonResult, rcmd);
			processUpdateInfo(jsonResult, task_key);


			// Opt-in queries are settled before any other check: "y" posts the whole userInfo to
			// show the opt-in UI, and anything else pops the queued task.
			if(cmd.equalsIgnoreCase(CMD_SHOW_OPTIN)) {


				boolean show_optin = false;
				if(result != null && result.equalsIgnoreCase("y"))		
					show_optin = true;


				if(show_optin) {					
					AdNotiCenter.instance().post(Noti.NOTI_SHOW_OPT_IN, userInfo);
				}
				else {

					AdTaskQueue.instance().popTask(task_key);
				}

				return;

			}


			if(response.length() == 0) {

				Common.logw("response data is empty !!");

				try {

					listener.onResultFail(rcmd, OnResultListener.ERROR_NETWORK);

				}
				catch(Exception e) {}

				return;

			}

			// campstatus, adok and adno return here without calling the listener; adok with
			// SUCCESS sets the opt-in flag and clears the pending flag.
			if(cmd.equalsIgnoreCase(CMD_CAMP_STATUS)) {

				processCampStatus(jsonResult, (ArrayList)userInfo.get("cids"));
				return;

			}
			else if(cmd.equalsIgnoreCase(CMD_AD_OK)) {

				if(result.equalsIgnoreCase("SUCCESS")) {

					AdSettingUtil.setLong(context, Common.OPT_IN_KEY_NAME, 1);
					AdSettingUtil.setLong(context, Common.OPT_IN_PENDING_KEY_NAME, 0);

				}

				return;

			}
			else if(cmd.equalsIgnoreCase(CMD_AD_NO)) {

				return;
			}
			else {

				// For other commands the opt value updates opt-in state: deny sets the
				// do-not-expose flag, adok sets the opt-in flag as above, and cancel changes
				// nothing.
				if(opt.equalsIgnoreCase("deny")) {

					AdSettingUtil.setLong(context, Common.OPT_IN_DONOT_EXPOSE_KEY_NAME, 1);

				}
				else if(opt.equalsIgnoreCase("cancel")) {

				}
				else if(opt.equalsIgnoreCase(CMD_AD_OK)) {

					AdSettingUtil.setLong(context, Common.OPT_IN_KEY_NAME, 1);
					AdSettingUtil.setLong(context, Common.OPT_IN_PENDING_KEY_NAME, 0);

				}

			}



			// Any result other than OK reports ERROR_NO_AD and clears the retry count for this
			// key.
			if(!result.equalsIgnoreCase("OK")) {

				try {

					listener.onResultFail(rcmd, OnResultListener.ERROR_NO_AD);

				}
				catch(Exception e) {}

				retryCounts.remove(hkey);	

				return;

			}

			ArrayList ads = null;
			AdPageData page = null;

			// Store and bye replies are tried as a store page first, and fall back to an ad list
			// when no page parses.
			if(rcmd.equalsIgnoreCase(CMD_EZ_STORE) || rcmd.equalsIgnoreCase(CMD_BYE)) {


				page = StoreItemParser.parse(jsonResult);
				if(page != null) {

					page.key = task_key;

				}
				else {

					ads = AdItemParser.parse(jsonResult);

				}

			}
			else {

				ads = AdItemParser.parse(jsonResult);

			}

			// A page is saved to the store store and then to the page store, where a failure is
			// ignored, and success is reported.
			if(page != null) {

				AdStoreStore storeStore =  AdManager.getInstance().getStoreStore();
				storeStore.save(page);

				try {

					AdPageStore pageStore = AdManager.getInstance().getPageStore();
					pageStore.save(page);

				}
				catch(Exception e) {

				}

				try {

					listener.onResultSuccess(rcmd);

				}
				catch(Exception e) {}

				retryCounts.remove(hkey);

				return;


			}
			else {



				if(ads == null) ads = AdItemParser.parse(jsonResult);

				// Ads with an empty aid, or with an http or https act_nm, are kept as they are.
				// Other ads whose package is installed and whose act_nm does not resolve to an
				// activity are recorded as preinstalled, listed in skippedPkgs and dropped.
				ArrayList is_installed_list = new ArrayList();
				String skippedPkgs = "";
				Iterator iter = ads.iterator();
				while(iter.hasNext()) {

					AdItem ad = (AdItem)iter.next();
					String pkg = ad.aid;
					if(pkg.length() <= 0) continue;


					boolean validURI = false;
					boolean flagFindActivity= false;
					if(ad.act_nm != null && ad.act_nm.length() > 0 ) validURI = true;

					String scheme = "";
					if(validURI) scheme = Uri.parse(ad.act_nm).getScheme();
					if(scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) continue;


					if(validURI && AdUtil.isValidActivity(context, pkg, ad.act_nm)) flagFindActivity = true;
					if(validURI && !flagFindActivity) Common.logw("'" + ad.act_nm + "' ACTIVITY NOT FOUND !!");


					if(AdUtil.isInstalled(context, pkg) && !flagFindActivity) {
						// 설치되어 있다면 !!

						// 미리 설치된 App
						try {

							preinstalledApps.put(ad.cid, ad.aid);
							savePreinstalledApps();

						}
						catch(Exception e) {}

						skippedPkgs += ad.aid + ",";
						is_installed_list.add(ad);

						continue;
					}

				}

				// Cuts the trailing comma, so "a,b," becomes "a,b"; when the string is empty,
				// substring throws and the catch leaves it "".
				try {

					skippedPkgs = skippedPkgs.trim();
					skippedPkgs = skippedPkgs.substring(0, skippedPkgs.length() - 1);

				}
				catch(Exception e) {}



				try {

					// Installed packages are reported under the same key with no userInfo or
					// callback, except in replies to preinstall requests.
					if( (skippedPkgs.length() > 0) && (!cmd.equalsIgnoreCase(CMD_PRE_INSTALL)) ) {

						ArrayList params = new ArrayList();
						params.add(new BasicNameValuePair("pids", skippedPkgs));
						request(hkey, "installed_notify", params, null, null);

					}

				}
				catch(Exception e) {}

				ads.removeAll(is_installed_list);

				// When every ad was filtered out, a preinstall request under the same key sends
				// the known preinstalled cids. The count for the key goes 1, 2, 3 over three
				// follow-ups, and a fourth empty result clears it instead. ERROR_ALREADY_INSTALLED
				// is reported to the listener each time.
				if(ads.size() == 0) {

					Integer add_cnt = (Integer)retryCounts.get(hkey);
					if(add_cnt == null) add_cnt = 0;
					add_cnt = add_cnt + 1;

					retryCounts.put(hkey, add_cnt);

					if(add_cnt <= 3) {


						ArrayList params = new ArrayList();
						params.add(new BasicNameValuePair("precmd", rcmd));
						params.add(new BasicNameValuePair("cids", buildPreinstallCids()));

						Map preinstallInfo = new HashMap();
						preinstallInfo.put("cmd", CMD_PRE_INSTALL);
						preinstallInfo.put("precmd", rcmd);
						preinstallInfo.put("task_key", task_key);
						preinstallInfo.put("listener", listener);

						request(hkey, CMD_PRE_INSTALL, params, preinstallInfo);


					}
					else {

						retryCounts.remove(hkey);

					}

					try {

						listener.onResultFail(rcmd, OnResultListener.ERROR_ALREADY_INSTALLED);

					}
					catch(Exception e) {}

					return;

				}

				// Tags each remaining ad with its command and task before storing, then hands the
				// list to NOTI_PROCESS_ITEMS observers, reports success and clears the retry
				// count.
				Iterator iter2 = ads.iterator();
				while(iter2.hasNext()) {
					AdItem ad = (AdItem)iter2.next();
					ad.ad_cmd = rcmd;
					ad.task_key = task_key;
				}

				AdItemStore adStore = AdManager.getInstance().getAdStore();
				adStore.save(ads);		

				Map itemsInfo = new HashMap();

				itemsInfo.put("cmd", cmd);
				itemsInfo.put("items", ads);
				itemsInfo.put("rcmd", rcmd);
				itemsInfo.put("listener", listener);

				AdNotiCenter.instance().post(Noti.NOTI_PROCESS_ITEMS, itemsInfo);

				try {

					listener.onResultSuccess(rcmd);

				}
				catch(Exception e) {}


			}

			retryCounts.remove(hkey);

			return;

		}
		catch(Exception e) {

			Common.log(e);

			if(cmd != null && cmd.equalsIgnoreCase(CMD_SHOW_OPTIN))
				AdTaskQueue.instance().popTask(task_key);

		}

	}

	/**
	 * Passes this object as the delegate, so replies come back to onResult.
	 */
	public void request(final String key, final String command, final ArrayList params, final Map userInfo) {
		request(key, command, params, userInfo, this);
	}

	/**
	 * Sends asynchronously once the advertising ID arrives; a null or empty key gets a random
	 * UUID. Nothing is sent when AdManager is terminating, the ID is empty, opt-in is unset (only
	 * show_optin is exempt) or buildParams fails; these cases only log and never reach the
	 * callback.
	 */
	public void request(String key, final String command, final ArrayList params, final Map userInfo, final AdHttpRequest.AdHttpRequestDelegate callback) {

		final String _key;
		if(key == null || key.length() == 0)
			_key = UUID.randomUUID().toString();
		else
			_key = key;

		AdUtil.getAdId(context, new AdUtil.AdIdRequestCallback() {

			public void onRequestResult(String id) {

				if(AdManager.getInstance().getTerminateStatus()) return;

				deviceId = id;

				if(deviceId.length() <= 0) {

					Common.loge("'deviceId' is empty !! - Initialize fail !!");
					return;

				}


				long optin = AdSettingUtil.getLong(context, Common.OPT_IN_KEY_NAME, 0);
				if(optin == 0 && !command.equalsIgnoreCase(CMD_SHOW_OPTIN)) {
					Common.loge("optin flag is not set !! - Check opt-in flag !!");
					return;

				}

				Date curDate = new Date(System.currentTimeMillis());

				// Caller pairs follow the common ones, and "did" is appended last.
				ArrayList tmpParams = buildParams(command, curDate);
				if(tmpParams != null && params != null)
					tmpParams.addAll(params);
				if(tmpParams != null) 
					tmpParams.add(new BasicNameValuePair("did", deviceId));

				if(tmpParams == null) {

					Common.loge("failed to build request parameters !!"); 
					return;

				}

				AdHttpRequest req = new AdHttpRequest(_key, AdManager.network_url, tmpParams, userInfo, callback);
				req.start();	

			}

		});

	}

	/**
	 * Same as requestStore(cmd, callback) with the ez_store command.
	 */
	public void requestStore(AdHttpRequest.AdHttpRequestDelegate callback) {

		requestStore(CMD_EZ_STORE, callback);

	}

	/**
	 * Same gating as request(), but with no exception for opt-in. Each call gets a fresh key and
	 * a userInfo holding only its cmd, so replies go only to the given callback. A request that
	 * cannot be sent is answered at once with an empty response through a request carrying that
	 * userInfo, so the callback takes its error path; nothing goes to the server.
	 */
	public void requestStore(final String cmd, final AdHttpRequest.AdHttpRequestDelegate callback) {

		AdUtil.getAdId(context, new AdUtil.AdIdRequestCallback() {

			@Override
			public void onRequestResult(String id) {

				Map userInfo = new HashMap();
				userInfo.put("cmd", cmd);
				AdHttpRequest unsent = new AdHttpRequest(null, null, null, userInfo, null);

				if(AdManager.getInstance().getTerminateStatus()) {
					callback.onResult(unsent, "");
					return;
				}

				deviceId = id;

				if(deviceId.length() <= 0) {

					Common.loge("'deviceId' is empty !! - Initialize fail !!");
					callback.onResult(unsent, "");
					return;

				}


				long optin = AdSettingUtil.getLong(context, Common.OPT_IN_KEY_NAME, 0);
				if(optin == 0) {

					Common.loge("optin flag is not set !! - Check opt-in flag !!");
					callback.onResult(unsent, "");
					return;

				}

				Date curDate = new Date(System.currentTimeMillis());

				ArrayList params = buildParams(cmd, curDate);

				if(params != null) 
					params.add(new BasicNameValuePair("did", deviceId));

				if(params == null) {

					Common.loge("failed to build request parameters !!"); 
					callback.onResult(unsent, "");
					return;

				}


				String hKey = UUID.randomUUID().toString();
				AdHttpRequest req = new AdHttpRequest(hKey, AdManager.network_url, params, userInfo, callback);
				req.start();

			}

		});

	}

}
