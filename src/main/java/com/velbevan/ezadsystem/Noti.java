/*
 * String constants naming the SDK's internal notifications, used as event keys. Each value is
 * identical to its constant's name, so a key read from a log maps straight back to its constant.
 */
package com.velbevan.ezadsystem;

/**
 * 클라이언트 라이브러리에서 사용하는 Notification 이름
 * 
 * @version 1.3.2
 */
public class Noti {
	public static final String NOTI_SHOW_OPT_IN = "NOTI_SHOW_OPT_IN";

	public static final String NOTI_ADD_ITEMS = "NOTI_ADD_ITEMS";
	
	public static final String NOTI_PROCESS_ITEMS = "NOTI_PROCESS_ITEMS";
	public static final String NOTI_LAUNCH_UPDATE_DIALOG = "NOTI_LAUNCH_UPDATE_DIALOG";
	
	public static final String NOTI_DESTROY_STORE_POPUP = "NOTI_DESTROY_STORE_POPUP";
	
	public static final String NOTI_PACKAGE_ADDED = "NOTI_PACKAGE_ADDED";

	public static final String NOTI_LOCATION_CHANGED = "NOTI_LOCATION_CHANGED";
	
	public static final String NOTI_REMOVE_AD = "NOTI_REMOVE_AD";
	
	/**
	 * The timer-related names share the NOTI_TIMER_ prefix, one for the timer itself and one each
	 * for the location, lookup and status checks.
	 */
	public static final String NOTI_TIMER_FIRED = "NOTI_TIMER_FIRED";
	public static final String NOTI_TIMER_CHECK_LOCATION = "NOTI_TIMER_CHECK_LOCATION";
	public static final String NOTI_TIMER_CHECK_LOOKUP = "NOTI_TIMER_CHECK_LOOKUP";
	public static final String NOTI_TIMER_CHECK_STATUS = "NOTI_TIMER_CHECK_STATUS";
}
