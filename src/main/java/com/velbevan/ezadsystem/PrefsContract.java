/*
 * Holds the SharedPreferences file name and the names of the keys stored in that file, as string
 * constants shared by any code that reads or writes those preferences.
 */
package com.velbevan.ezadsystem;

public class PrefsContract {

    public static final String SHARED_PREFS_NAME = "ezadsystem_apprate_prefs_name";

    public static final String PREF_DATE_FIRST_LAUNCH = "first_launch_date";

    public static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";

    public static final String PREF_LAUNCH_COUNT = "launch_count";

    public static final String PREF_DONT_SHOW_IF_CRASHED = "pref_dont_show_if_crashed";

}
