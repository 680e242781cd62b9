/*
 * Static constants, settings and logging for the SDK. The server URL is chosen by devServer.
 * Logging is gated by flags that setLogOption sets. Every log call also appends text to an
 * optional on-screen EditText held by a weak reference. loge, logi and logw always write to
 * Logcat, while log(Exception) and debug_log only write when their flag is on.
 */
package com.velbevan.ezadsystem;

import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class Common {
	
	/**************************************************
	 * SDK_VERSION
	 **************************************************/
	public static final String SDK_NAME = "EZADSYSTEM_SDK";
	/**
	 * The integer form of SDK_VERSION: "1.3.2" becomes 132.
	 */
	public static final int    SDK_VERSION_INT = 132;
	public static final String SDK_VERSION = "1.3.2";
	
	final public static String OPT_IN_KEY_NAME					= "ezadsystem_optin";
	final public static String OPT_IN_DONOT_EXPOSE_KEY_NAME		= "ezadsystem_optin_donot_expose";
	final public static String OPT_IN_LAST_EXPOSE_TIME_KEY_NAME		= "ezadsystem_optin_last_expose_time";
	final public static String OPT_IN_EXPOSE_TIME_INTERVAL_KEY_NAME	= "ezadsystem_optin_expose_time_interval";
	final public static String OPT_IN_PENDING_KEY_NAME			= "ezadsystem_optin_request_pending";
	//============= Lookup Data
	final public static String LOOKUP_LAST_SET_TIME_KEY_NAME	= "ezadsystem_last_lookup_set_time";
	final public static String LOOKUP_LAST_STATUS_TIME_KEY_NAME		= "ezadsystem_last_status_time";
	final public static String LOOKUP_INTERVAL_KEY_NAME			= "ezadsystem_lookup_interval";
	//============= Ez add Data
	final public static String EZ_ADD_INFO_SEND_TIME_KEY_NAME	= "ezadsystem_ez_add_info_send_time";
	//============= Update
	final public static String UPDATE_LAST_EXPOSE_TIME_KEY_NAME = "ezadsystem_update_last_expose_time";
	final public static String UPDATE_EXPOSE_TIME_INTERVAL_KEY_NAME = "ezadsystem_update_expose_time_interval";
	
	/**
	 * When true, getServerURL returns the apidev host instead of the api host.
	 */
	public static boolean devServer = false;
	
	public static final String MAIN_HOST = "adserver.example";
	private static final String prodServerUrl = "http://api." + MAIN_HOST +"/api/api_ad.html";
	private static final String devServerUrl = "http://apidev." + MAIN_HOST +"/api/api_ad.html";
	
	private static boolean logEnabled = false;
	private static boolean debugEnabled = false;
	/**
	 * Toasts are on by default, but they are only reached through debug_log, which needs
	 * debugEnabled.
	 */
	private static boolean toastEnabled = true;
	
	public static void debug_log(String msg) {
		if (debugEnabled) {
			Log.d(logTag() + " DEBUG", msg);
			try {
				// Any exception is swallowed, whether the reference was never set or the EditText
				// has been collected.
				logEditRef.get().append("<<LOG>>" + msg + "\r\n\r\n");
			} catch (Exception e) { }
			if (toastEnabled) log_toast(msg);
		}
	}
	
	public static String descSDK() {
		return SDK_NAME + " " + SDK_VERSION;
	}
	
	public static void errorNotInit() {
		loge("EzAdSystem is not created..!! Please call 'EzAdSystem.create(context);' once.");
	}
	
	public static String getServerURL() {
		return (!devServer)? prodServerUrl : devServerUrl;
	}
	
	/**************************************************
	 * Instance
	 **************************************************/
	private final static Common sharedInstance = new Common();
	
	public static Common instance() {
		return sharedInstance;
	}
	
	public static void log(Exception e) {
		if (logEnabled) {
			e.printStackTrace();
			logEdit(e.getLocalizedMessage());
		}
	}
	
	public static void logEdit(String msg) {
		try {
			logEditRef.get().append("<<LOG>> " + msg + "\r\n\r\n");
		} catch (Exception e) { }
	}
	
	public static String logTag() {
		return descSDK();
	}
	
	public static void log_toast(String msg) {
		try {
			if (toastEnabled == true) {
				// Needs AdManager to hold a context. Any failure is printed and not thrown.
				Toast.makeText(AdManager.getInstance().getContext(), descSDK() + "\r\n\r\n" + msg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loge(String msg) {
		Log.e(logTag(), msg);
		logEdit(msg);
	}
	
	public static void logi(String msg) {
		Log.i(logTag(), msg);
		logEdit(msg);
	}
	
	public static void logw(String msg) {
		Log.w(logTag(), msg);
		logEdit(msg);
	}
	
	/**
	 * A weak reference, so this static field does not keep the view or its activity alive.
	 */
	private static WeakReference<EditText> logEditRef = null;
	public static void setLogEditText(EditText edit) {
		logEditRef = new WeakReference<EditText>(edit);
	}
	
	@DontObfuscation
	public static void setLogOption(boolean error, boolean verbose, boolean toast) {
		logEnabled = error;
		debugEnabled = verbose;
		toastEnabled = toast;
	}
	
}
