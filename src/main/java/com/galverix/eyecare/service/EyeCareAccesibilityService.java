/*
 * Tracks which app is in the foreground through window-state accessibility events and enforces
 * per-app usage limits read from shared preferences under keys shaped like "package-KEY". On a
 * switch to another package, onAccessibilityEvent cancels the pending alarms, credits the elapsed
 * daily minutes to the app being left, then either broadcasts a limit-exceeded intent at once or
 * arms an alarm through startLimitTimeCountdown. The static fields are shared by the instance
 * callbacks and the static screen handlers. onServiceConnected must run before any of them,
 * because it sets the preferences wrapper and the alarm manager. handleScreenOff pauses the timing
 * and handleScreenOn restarts it for the app last seen.
 */
package com.galverix.eyecare.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;

public class EyeCareAccesibilityService extends AccessibilityService {

	/**
	 * Static so the static handleScreenOff and handleScreenOn can reach it; alarmManager and
	 * sharedPref are null until onServiceConnected runs, and the resulting exceptions are caught
	 * and logged.
	 */
	private static String currentAppPackage = "";
	private static long startTime = 0;
	private static AlarmManager alarmManager = null;
	private static PendingIntent launchTimeIntent = null;
	private static PendingIntent dayTimeIntent = null;
	private static SharedPrefWrapper sharedPref;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onServiceConnected() {
		super.onServiceConnected();
	    try {
	    	sharedPref = ((EyeCareApp)getApplication()).getSharedPrefWrapper();
	    	alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    AccessibilityServiceInfo config = new AccessibilityServiceInfo();
		    // Only window-state changes are requested, which is the single event type
		    // onAccessibilityEvent handles.
		    config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		    config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		    // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16, so older devices keep the
		    // default flags.
		    if(Build.VERSION.SDK_INT >= 16) {
		    	config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		    }
		    setServiceInfo(config);
	    } catch(Exception ex) {
	    	LogUtils.e(ex.getMessage());
	    }
	}
	
	public static void handleScreenOff() {
		try {
			LogUtils.e("Handle screen off event");
			if(launchTimeIntent != null) {
				alarmManager.cancel(launchTimeIntent);
			}
			// dayTimeIntent is not cleared after a cancel, so countDayTime may run again later; it
			// resets startTime to -1, and that guard stops the same minutes being counted twice.
			if(dayTimeIntent != null) {
				alarmManager.cancel(dayTimeIntent);
				countDayTime();
			}
		} catch(Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The app in front since the screen went off is timed again: the daily limit from what is
	 * left of it, the launch limit from its start.
	 */
	public static void handleScreenOn(Context ctx) {
		try {
			if(sharedPref.getBoolean(currentAppPackage + "-" + Constants.KEY_ENABLE_USAGE_LIMIT, false)) {
				String limitType = sharedPref.getString(currentAppPackage + "-" + Constants.KEY_USAGE_LIMIT_TYPE, null);
				if(Constants.LIMIT_TYPE_TOTAL_DAYTIME.equals(limitType)) {
					startTime = System.currentTimeMillis();
					startLimitTimeCountdown(ctx, limitType, currentAppPackage, 
							sharedPref.getInt(currentAppPackage + "-" + Constants.TOTAL_DAYTIME_LIMIT, 0) - sharedPref.getInt(currentAppPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, 0));
				} else if(Constants.LIMIT_TYPE_TOTAL_LAUNCHTIME.equals(limitType)) {
					startLimitTimeCountdown(ctx, limitType, currentAppPackage, 
							sharedPref.getInt(currentAppPackage + "-" + Constants.TOTAL_LAUNCHTIME_LIMIT, 0));
				}
			}
		} catch(Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	/**
	 * Adds the minutes spent in the app that is left to its daily total, like the limit in
	 * minutes (90,000 ms adds 1), and stops the timing: -1 means no daily timing is running.
	 */
	private static void countDayTime() {
		if(startTime > 0) {
			sharedPref.putInt(currentAppPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, sharedPref.getInt(currentAppPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, 0) 
					+ (int) (System.currentTimeMillis() - startTime)/60000);
		}
		startTime = -1;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		try {
		    switch(event.getEventType()) {
		        case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
		            //Ignore windows that do not belong to an activity
		            ComponentName componentName = new ComponentName(
		            		event.getPackageName().toString(),
		                    event.getClassName().toString()
		            );
		            // Windows that are not activities, such as dialogs, make getActivityInfo throw
		            // NameNotFoundException, so tryGetActivity returns null and the event is
		            // dropped.
		            ActivityInfo activityInfo = tryGetActivity(componentName);
		            boolean isActivity = activityInfo != null;
		            if(isActivity) {
		            	String activityPackage = componentName.flattenToShortString().split("/")[0];
		            	// Only a change of package restarts the timing; moving between activities
		            	// of the same app leaves the running alarms alone.
		            	if(!activityPackage.equals(currentAppPackage)) {
		            		if(launchTimeIntent != null) {
		    					alarmManager.cancel(launchTimeIntent);
		    				}
		            		if(dayTimeIntent != null) {
		    					alarmManager.cancel(dayTimeIntent);
		    				}
		            		// This must run before currentAppPackage is updated below, so the
		            		// elapsed minutes are credited to the app being left, not the one
		            		// being opened.
		            		countDayTime();
		            		if(sharedPref.getBoolean(activityPackage + "-" + Constants.KEY_ENABLE_USAGE_LIMIT, false)) {
		            			String limitType = sharedPref.getString(activityPackage + "-" + Constants.KEY_USAGE_LIMIT_TYPE, null);
		            			if(Constants.LIMIT_TYPE_FROM_TO.equals(limitType)) { //Limit from to
		            				// When no window is stored, the defaults give a blocked period
		            				// of 23:00 to 06:00.
		            				if(CommonUtils.isInTimePeriod(sharedPref.getInt(activityPackage + "-" + Constants.FROM_TO_FROM_HOUR, 23), sharedPref.getInt(activityPackage + "-" + Constants.FROM_TO_FROM_MINUTE, 0),
		            						sharedPref.getInt(activityPackage + "-" + Constants.FROM_TO_TO_HOUR, 6), sharedPref.getInt(activityPackage + "-" + Constants.FROM_TO_TO_MINUTE, 0))) {
		            					Intent intent = new Intent(Constants.CUSTOM_ACTION_NAME);
										intent.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_USAGE_LIMIT_EXCEED);
										intent.putExtra("limit_type", limitType);
										intent.putExtra("package_name", activityPackage);
										EyeCareApp.getAppContext().sendBroadcast(intent);
		            				}
		            			} else if(Constants.LIMIT_TYPE_TOTAL_DAYTIME.equals(limitType)) { //No more than x minutes per day
		            				startTime = System.currentTimeMillis();
		            				// On the first launch of a new day, the stored total goes back
		            				// to 0 and the date key is refreshed.
		            				if(!CommonUtils.currentDateStr().equals(sharedPref.getString(activityPackage + "-" + Constants.TOTAL_DAYTIME_CUR_DATE, null))) {
		            					sharedPref.putInt(activityPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, 0);
		            					sharedPref.putString(activityPackage + "-" + Constants.TOTAL_DAYTIME_CUR_DATE, CommonUtils.currentDateStr());
		            				}
		            				// The margin of 2 minutes means that with a limit of 60 and a
		            				// total of 58, 60 < 60 fails and the limit is reported at once
		            				// instead of arming an alarm.
		            				if(sharedPref.getInt(activityPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, 0) + 2 < sharedPref.getInt(activityPackage + "-" + Constants.TOTAL_DAYTIME_LIMIT, 0) ) {
		            					// The alarm waits for what is left of the day; with a
		            					// limit of 60 and a total of 20, it fires in 40 minutes.
		            					startLimitTimeCountdown(getApplicationContext(), limitType, activityPackage, 
			            					sharedPref.getInt(activityPackage + "-" + Constants.TOTAL_DAYTIME_LIMIT, 0) - sharedPref.getInt(activityPackage + "-" + Constants.TOTAL_DAYTIME_TOTAL, 0));
		            				} else {
		            					Intent intent = new Intent(Constants.CUSTOM_ACTION_NAME);
										intent.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_USAGE_LIMIT_EXCEED);
										intent.putExtra("limit_type", limitType);
										intent.putExtra("package_name", activityPackage);
										EyeCareApp.getAppContext().sendBroadcast(intent);
		            				}
		            			} else if(Constants.LIMIT_TYPE_TOTAL_LAUNCHTIME.equals(limitType)) { //No more than x minutes per launch
		            				// The launch limit is not accumulated: each switch into the
		            				// app arms the full limit again.
		            				startLimitTimeCountdown(getApplicationContext(), limitType, activityPackage, 
		            						sharedPref.getInt(activityPackage + "-" + Constants.TOTAL_LAUNCHTIME_LIMIT, 0));
		            			}
		            		}
		            		// This is updated even when the app has no limit, so switching back to
		            		// a limited app later is still seen as a change.
		            		currentAppPackage = activityPackage;
		            	}
		            }
		    }
		} catch(Exception e) {
		    // Any failure here, such as an event without a package or class name or preferences
		    // not yet set, is logged and the event is skipped.
		    LogUtils.e( "onAccessibilityEvent: " + e.getMessage());
		}
	}
	
	private ActivityInfo tryGetActivity(ComponentName componentName) {
	    try {
	        return getPackageManager().getActivityInfo(componentName, 0);
	    } catch(PackageManager.NameNotFoundException e) {
	        return null;
	    }
	}
	
	private static void startLimitTimeCountdown(Context ctx, String limitType, String packageName, int waitTime) {
		try {
			PendingIntent pIntent = null;
			// Only the daily and launch types replace this code; the two separate request codes
			// keep the two alarms from overwriting each other.
			int pdCode = 8;
			if(Constants.LIMIT_TYPE_TOTAL_DAYTIME.equals(limitType)) {
				pIntent = dayTimeIntent;
				pdCode = Constants.PD_CODE_USAGE_DAY_TIME;
			} else if(Constants.LIMIT_TYPE_TOTAL_LAUNCHTIME.equals(limitType)) {
				pIntent = launchTimeIntent;
				pdCode = Constants.PD_CODE_USAGE_LAUNCH_TIME;
			}
			if(pIntent != null) {
				try {
					// Failures from the cancel are ignored on purpose, so that a new alarm is
					// still armed below.
					alarmManager.cancel(pIntent);
				} catch(Exception ex) {
				}
			}
			Intent intent = new Intent(Constants.CUSTOM_ACTION_NAME);
			intent.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_USAGE_LIMIT_EXCEED);
			intent.putExtra("limit_type", limitType);
			intent.putExtra("package_name", packageName);
			// FLAG_CANCEL_CURRENT also discards any earlier pending intent with the same request
			// code, so only the newest extras are delivered.
			pIntent = PendingIntent.getBroadcast(ctx, pdCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// With a waitTime of 30, the alarm is set 1,800,000 ms ahead; RTC does not wake the
			// device, so the broadcast arrives once the device is next awake.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (waitTime * 60 * 1000), pIntent);
			// The new pending intent is stored so that a later app switch or screen-off can cancel
			// it.
			if(Constants.LIMIT_TYPE_TOTAL_DAYTIME.equals(limitType)) {
				dayTimeIntent = pIntent;
			} else if(Constants.LIMIT_TYPE_TOTAL_LAUNCHTIME.equals(limitType)) {
				launchTimeIntent = pIntent;
			}
		} catch(Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	@Override
	public void onInterrupt() {
		// An interrupt only logs; alarms and timing state are left as they are.
		LogUtils.i("EyeCare accesibility is interupted!");
	}

}
