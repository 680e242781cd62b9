/*
 * Turns system and timer broadcasts into AdManager startup and notifications. Unlock, both timers
 * and package installs initialize AdManager if it isn't already; timer and package events then
 * post a notification through AdNotiCenter. Boot only schedules a delayed start instead of
 * initializing at once.
 */
package com.velbevan.ezadsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velbevan.ezadsystem.util.AdNotiCenter;

public final class AdReceiver extends BroadcastReceiver {
	/**
	 * Action of the timer broadcast; leads to NOTI_TIMER_FIRED.
	 */
	public static final String TIMER_ACTION="com.velbevan.ezadsystem.intent.action.TIMER_FIRED";
	/**
	 * Action of the lookup timer broadcast; leads to NOTI_TIMER_CHECK_LOOKUP.
	 */
	public static final String TIMER_ACTION_LOOKUP="com.velbevan.ezadsystem.intent.action.TIMER_FIRED_LOOKUP";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Common.debug_log(intent.getAction() + ", " + context.getApplicationContext() + ", " + context.getPackageName());
		if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			if(!AdManager.getInstance().isInitialized()) {
				AdManager.getInstance().initialize(context);
			}
		} else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// start after a random delay of 1 to 20 seconds
			int delay_secs = 1 + (int)(Math.random()*20);
			// Converted to milliseconds, e.g. a delay of 7 becomes 7000.
			AdManager.scheduleStart(context, delay_secs * 1000);
		} else if (intent.getAction().equals(TIMER_ACTION)) {
			if(!AdManager.getInstance().isInitialized()) {
				AdManager.getInstance().initialize(context);
			}
			AdNotiCenter.instance().post(Noti.NOTI_TIMER_FIRED, null);
		} else if (intent.getAction().equals(TIMER_ACTION_LOOKUP)) {
			if(!AdManager.getInstance().isInitialized()) {
				AdManager.getInstance().initialize(context);
			}
			AdNotiCenter.instance().post(Noti.NOTI_TIMER_CHECK_LOOKUP, null);
			
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) || intent.getAction().equals(Intent.ACTION_PACKAGE_INSTALL)) {
			if(!AdManager.getInstance().isInitialized()) {
				AdManager.getInstance().initialize(context);
			}
			// Package broadcasts carry their data URI only when the manifest filter declares the
			// package scheme.
			if (intent.getData() == null) {
				Log.w(Common.logTag(), "Missing <data android:scheme=\"package\"/> at AndroidManifest.xml");
			} else {
				try {
					// For a URI such as package:com.example.app, the scheme-specific part is the
					// package name itself.
					String packageName = intent.getData().getSchemeSpecificPart();
					AdNotiCenter.instance().post(Noti.NOTI_PACKAGE_ADDED, packageName);
				} catch (Exception e) {
					Log.w(Common.logTag(), e.getMessage());
				}
			}
		}
	}
}
