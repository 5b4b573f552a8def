/*
 * Wraps android.util.Log: each method first passes its line to keep(), which appends it to
 * logDebug while isLogging is on and reports whether logging is on, so Log is written only then.
 * isLogging starts as the build's debug flag and can be changed at runtime.
 */
package com.galverix.eyecare.utils;

import android.util.Log;

import com.galverix.eyecare.BuildConfig;

/**
 * Writes to android.util.Log while logging is on and keeps what was written in logDebug, the text
 * that the feedback dialog attaches.
 */
public class LogUtils {
	public static final String TAG = "EyeCare";

	public static boolean isLogging = BuildConfig.DEBUG;

	public static String logDebug = "";

	public static void d(String msg) {
		// String.valueOf writes a null message as "null".
		if (keep("D", TAG, msg)) Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		if (keep("E", TAG, msg)) Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		if (isLogging && keep("E", TAG, msg + "\n" + Log.getStackTraceString(tr))) Log.e(TAG, String.valueOf(msg), tr);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (keep("I", tag, msg)) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (keep("W", tag, msg)) Log.w(tag, String.valueOf(msg));
	}

	/**
	 * Synchronized so that appends from several threads don't lose lines; each line reads like
	 * "D/EyeCare: text".
	 */
	private static synchronized boolean keep(String level, String tag, String msg) {
		if (isLogging) {
			logDebug += level + "/" + tag + ": " + msg + "\n";
		}
		return isLogging;
	}
}
