/*
 * Shared names and values with no logic. They cover the SharedPreferences file and key names,
 * stored option values for usage limits, broadcast action strings and the extra keys that carry
 * them, PendingIntent request codes, resource id arrays for break-time messages and pictures, and
 * in-app product ids. Other classes read these directly; ReadmodeHelper, for instance, builds its
 * alarm broadcasts from CUSTOM_ACTION_NAME, CUSTOM_ACTION_KEY and the read-mode action and
 * request-code values.
 */
package com.galverix.eyecare.utils;

import com.galverix.eyecare.R;

public class Constants {

	/**
	 * A compile-time constant, so code that branches on it is fixed when built.
	 */
	public static final boolean isDeveloperMode = false;

	/**
	 * Name of the preferences file, separate from SHARED_PREFERENCE_PURCHARSE below.
	 */
	public static final String SHARED_PREFERENCE_NAME = "com.galverix.eyecare.settings";

	public static final String PREF_KEY_MIGRATED = "PREF_MIGRATED";

	public static final int MAX_LOADED_ICONS = 180;

	/** Preference keys **/
	// GENERAL
	public static final String KEY_PLAYSOUND = "notification_sound";
	/**
	 * These are stored setting names, so changing a value loses what users already saved under the
	 * old name.
	 */
	public static final String KEY_ENABLE_READ_MODE = "enable_readmode";
	public static final String START_SERVICE_MANUALLY = "START_SERVICE_MANUALLY";

	// READ MODE
	public static final String KEY_READ_MODE_COLOR = "readmode_color";
	public static final String KEY_READ_MODE_OPACITY = "readmode_opacity";
	/**
	 * The from and to hour and minute keys name the four bounds of the daily read-mode window.
	 */
	public static final String KEY_READ_MODE_AUTO_START = "auto_start_readmode";
	public static final String KEY_READMODE_FROM_HOUR = "readmode_from_hour";
	public static final String KEY_READMODE_FROM_MINUTE = "readmode_from_minute";
	public static final String KEY_READMODE_TO_HOUR = "readmode_to_hour";
	public static final String KEY_READMODE_TO_MINUTE = "readmode_to_minute";

	// TIME LIMIT
	public static final String KEY_ENABLE_USAGE_LIMIT = "enable_limit_usage";
	/**
	 * Its stored value is one of the LIMIT_TYPE_ strings below.
	 */
	public static final String KEY_USAGE_LIMIT_TYPE = "limit_usage_type";
	public static final String KEY_APP_USAGE_LIMIT = "apps_for_usage_limit";

	public static final String KEY_USAGE_LIMIT_ALERT_MSG = "limit_alert_msg";
	/**
	 * Its stored value is one of the LIMIT_ACTION_ strings below.
	 */
	public static final String KEY_USAGE_LIMIT_ACTION = "limit_alert_action";

	public static final String TOTAL_LAUNCHTIME_LIMIT = "launch_total_limit";
	public static final String TOTAL_DAYTIME_LIMIT = "day_total_limit";

	/**
	 * The current date and the running total for the per-day limit are stored together under these
	 * two keys.
	 */
	public static final String TOTAL_DAYTIME_CUR_DATE = "day_current_date";
	public static final String TOTAL_DAYTIME_TOTAL = "day_total_time";

	// EYE EXERCISES
	public static final String KEY_DURATION = "duration_before_break";
	public static final String KEY_ENABLE_BREAK_TIME = "enable_eye_exersices";
	public static final String KEY_BREAK_TIME_DURATION = "breaktime_duration";

	// VALUES
	public static final String LIMIT_TYPE_FROM_TO = "from_to";
	public static final String LIMIT_TYPE_TOTAL_LAUNCHTIME = "usage_time_per_launch";
	public static final String LIMIT_TYPE_TOTAL_DAYTIME = "usage_time_per_day";

	/**
	 * Names for the four bounds of a from–to usage limit.
	 */
	public static final String FROM_TO_FROM_HOUR = "from_hour";
	public static final String FROM_TO_FROM_MINUTE = "from_minute";
	public static final String FROM_TO_TO_HOUR = "to_hour";
	public static final String FROM_TO_TO_MINUTE = "to_minute";

	public static final String LIMIT_ACTION_ALERT = "usage_alert";
	public static final String LIMIT_ACTION_CLOSE_APP = "usage_force_close";

	public static final String GLANCE_INTENT_VIEW_GONE = "com.galverix.glance.VIEW_GONE";
	public static final String GLANCE_INTENT_VIEW_SHOW_UP = "com.galverix.glance.VIEW_SHOW_UP";

	/** Constants **/
	public static final String CUSTOM_ACTION_NAME = "com.galverix.eyecare";
	/**
	 * Extra key whose value names the sub-action, such as ACTION_AUTOSTART_READMODE or
	 * ACTION_AUTOSTOP_READMODE.
	 */
	public static final String CUSTOM_ACTION_KEY = "action";
	public static final String CUSTOM_ACTION_NEW_VALUE = "new_value";

	public static final String ACTION_CHANGE_READ_MODE = "com.galverix.eyecare.CHANGE_READ_MODE";
	public static final String ACTION_CHANGE_READ_COLOR = "com.galverix.eyecare.CHANGE_READ_COLOR";
	public static final String ACTION_CHANGE_READ_OPACITY = "com.galverix.eyecare.CHANGE_READ_OPACITY";
	public static final String ACTION_CHANGE_BREAK_DURATION = "com.galverix.eyecare.CHANGE_BREAK_DURATION";
	public static final String ACTION_CHANGE_BREAK_TIME_STATE = "com.galverix.eyecare.CHANGE_BREAK_TIME_STATE";
	public static final String ACTION_CHANGE_CLEAR_CACHED = "com.galverix.eyecare.ACTION_CHANGE_CLEAR_CACHED";

	public static final String ACTION_CHANGE_AUTO_READMODE = "com.galverix.eyecare.CHANGE_AUTO_READMODE";
	/**
	 * Unlike the values around them, these three carry no package prefix.
	 */
	public static final String ACTION_CHANGE_AUTO_READMODE_STATE = "CHANGE_AUTO_READMODE_STATE";
	public static final String ACTION_CHANGE_AUTO_READMODE_START = "CHANGE_AUTO_READMODE_START";
	public static final String ACTION_CHANGE_AUTO_READMODE_STOP = "CHANGE_AUTO_READMODE_STOP";

	public static final String ACTION_START_BREAK_TIME = "com.galverix.eyecare.START_BREAK_TIME";
	/**
	 * Sent as the value of CUSTOM_ACTION_KEY, not as the broadcast action.
	 */
	public static final String ACTION_AUTOSTART_READMODE = "com.galverix.eyecare.START_READMODE";
	public static final String ACTION_AUTOSTOP_READMODE = "com.galverix.eyecare.STOP_READMODE";

	public static final String ACTION_USAGE_LIMIT_EXCEED = "com.galverix.eyecare.USAGE_LIMIT_EXCEED";

	public static final String KEY_LOG = "KEY_LOG";

	public static final int READMODE_DEFAULT_COLOR = 3388901;

	/**
	 * PendingIntent request codes. Each must stay distinct, because intents sharing an action
	 * differ only in extras, which PendingIntent matching ignores.
	 */
	public static final int PD_CODE_START_READMODE = 1;
	public static final int PD_CODE_STOP_READMODE = 2;
	public static final int PD_CODE_BREAK_TIME = 3;
	public static final int PD_CODE_USAGE_LAUNCH_TIME = 4;
	public static final int PD_CODE_USAGE_DAY_TIME = 5;

	/** Break time messages */
	public static int[] rollMsgs = new int[] { R.string.break_time_roll_1, R.string.break_time_roll_2,
			R.string.break_time_roll_3 };
	public static int[] updownMsgs = new int[] { R.string.break_time_updown_1, R.string.break_time_updown_2,
			R.string.break_time_updown_3 };
	public static int[] leftrightMsgs = new int[] { R.string.break_time_leftright_1, R.string.break_time_leftright_2,
			R.string.break_time_leftright_3 };
	public static int[] closeMsgs = new int[] { R.string.break_time_close_1, R.string.break_time_close_2,
			R.string.break_time_close_3 };
	public static int[] blinkMsgs = new int[] { R.string.break_time_blink_1, R.string.break_time_blink_2,
			R.string.break_time_blink_3 };
	public static int[] windowMsgs = new int[] { R.string.break_time_window_1, R.string.break_time_window_2,
			R.string.break_time_window_3 };

	// Break time images
	public static int[] rollImgs = new int[] { R.drawable.leopard_default, R.drawable.leopard_look_right,
			R.drawable.leopard_look_up, R.drawable.leopard_look_left, R.drawable.leopard_look_down, 1000 };
	public static int[] updownImgs = new int[] { R.drawable.leopard_default, R.drawable.leopard_look_up,
			R.drawable.leopard_look_down, 1000 };
	public static int[] leftrightImgs = new int[] { R.drawable.leopard_default, R.drawable.leopard_look_left,
			R.drawable.leopard_look_right, 1000 };
	public static int[] closeImgs = new int[] { R.drawable.leopard_default, R.drawable.leopard_close_tightly, 2000 };
	public static int[] blinkImgs = new int[] { R.drawable.leopard_default, R.drawable.leopard_blink, 1000 };
	public static int[] windowImgs = new int[] { R.drawable.minipause_window };

	/**
	 * In-app product ids; each donation id appears both as a single constant below and in one or
	 * both arrays.
	 */
	public static final String SKU_NO_ADS = "com.galverix.eyecare.noads";

	/**
	 * SKU_FULL holds the three largest donation ids; SKU_FREE_ADS holds all five.
	 */
	public static final String[] SKU_FULL = new String[] { "com.galverix.eyecare.donate.fifty_dolar",
			"com.galverix.eyecare.donate.twenty_dolar", "com.galverix.eyecare.donate.ten_dolar" };

	public static final String[] SKU_FREE_ADS = new String[] { "com.galverix.eyecare.donate.fifty_dolar",
			"com.galverix.eyecare.donate.twenty_dolar", "com.galverix.eyecare.donate.ten_dolar",
			"com.galverix.eyecare.donate.five_dolar", "com.galverix.eyecare.donate.two_dolar" };

	public static final String SKU_2_USD = "com.galverix.eyecare.donate.two_dolar";
	public static final String SKU_5_USD = "com.galverix.eyecare.donate.five_dolar";
	public static final String SKU_10_USD = "com.galverix.eyecare.donate.ten_dolar";
	public static final String SKU_20_USD = "com.galverix.eyecare.donate.twenty_dolar";
	public static final String SKU_50_USD = "com.galverix.eyecare.donate.fifty_dolar";

	/**
	 * Name of a second preferences file, kept apart from SHARED_PREFERENCE_NAME.
	 */
	public static final String SHARED_PREFERENCE_PURCHARSE = "com.galverix.eyecare.purcharse";

}
