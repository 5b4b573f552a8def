/*
 * Tests per-app usage limits, driven by accessibility window events that
 * EyeCareAccesibilityService receives as the foreground app changes. Limit settings and counters
 * live in the preference wrapper under keys of the form "<package>-<key>". The expected outcomes
 * are an alarm whose request code names the limit type, and, once a limit is reached, a ToastView
 * message or a jump to the home screen. setUp installs two launchable packages and resets the
 * service's static state before building and connecting a fresh service.
 */
package com.galverix.eyecare.service;

import static com.galverix.eyecare.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.activity.EyeCareActivity;
import com.galverix.eyecare.activity.LimitUsageAppsActivity;
import com.galverix.eyecare.activity.LimitUsageSettingActivity;
import com.galverix.eyecare.custom.ToastView;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UsageLimitTest {
	private static final String GAME = "com.example.game";
	private static final String LIMIT = "usage_limit_alarm";

	private SharedPrefWrapper prefs;
	private EyeCareAccesibilityService watcher;

	@Before
	public void setUp() {
		setUpDevice();
		prefs = ((EyeCareApp) app()).getSharedPrefWrapper();
		install(GAME, "Game");
		install("com.example.other", "Other");
		// These fields are static, so they would carry the previous test's foreground app and
		// start time into this one; they are reset through reflection.
		ReflectionHelpers.setStaticField(EyeCareAccesibilityService.class, "currentAppPackage", "");
		ReflectionHelpers.setStaticField(EyeCareAccesibilityService.class, "startTime", 0L);
		watcher = Robolectric.buildService(EyeCareAccesibilityService.class).create().get();
		// Called by hand, as the system would call it once it binds the service.
		watcher.onServiceConnected();
	}

	/**
	 * Registers a package with a label and a Main activity, so it can be listed and launched. The
	 * label is the name that limit messages show ("Game").
	 */
	private static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app().getPackageManager()).installPackage(info);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, packageName + ".Main"));
	}

	/**
	 * Simulates a foreground switch with a window-state event for the package's Main class; idle()
	 * then runs any work the service posted.
	 */
	private void openApp(String packageName) {
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(packageName);
		event.setClassName(packageName + ".Main");
		watcher.onAccessibilityEvent(event);
		idle();
	}

	/**
	 * Text of the first ToastView's message, or null when none is showing.
	 */
	private static String toast() {
		return windows(ToastView.class).isEmpty() ? null
				: ((TextView) windows(ToastView.class).get(0).findViewById(R.id.msgView)).getText().toString();
	}

	/**
	 * Turns the limit on for GAME with the given type and, when a minutes key is given, its
	 * minutes. Every value is synced, the way the settings screens write them.
	 */
	private void limit(String type, String minutesKey, int minutes) {
		prefs.putBoolean(GAME + "-" + Constants.KEY_ENABLE_USAGE_LIMIT, true, true);
		prefs.putString(GAME + "-" + Constants.KEY_USAGE_LIMIT_TYPE, type, true);
		if (minutesKey != null) prefs.putInt(GAME + "-" + minutesKey, minutes, true);
	}

	/**
	 * Finds the scheduled alarm whose PendingIntent carries the given request code and rounds its
	 * distance from now to whole minutes. For example, 29 min 40 s is 29.67, rounded to 30.
	 * Returns -1 when no such alarm is pending.
	 */
	private static long minutesUntilLimit(int requestCode) {
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
			}
		}
		return -1;
	}

	@Test
	public void limitSetFromTheAppListIsEnforced() {
		// Makes AsyncTasks run inline, so the app list is filled before the checks below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		LimitUsageAppsActivity list = Robolectric.setupActivity(LimitUsageAppsActivity.class);
		idle();
		ListView apps = list.findViewById(R.id.list_apps);
		assertEquals(GAME, apps.getItemAtPosition(0));
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("Game", open.getStringExtra("title"));

		LimitUsageSettingActivity setting = Robolectric.buildActivity(LimitUsageSettingActivity.class, open).setup().get();
		assertEquals("Game", setting.getTitle());
		// The hours picked run from hour - 1 to hour + 2, so now falls inside and the limit acts
		// as soon as GAME opens.
		setting.findViewById(R.id.enable_limit_usage).performClick();
		setting.findViewById(R.id.limit_hours).performClick();
		AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		((TimePicker) hours.findViewById(R.id.fromPicker)).setCurrentHour((hour + 23) % 24);
		((TimePicker) hours.findViewById(R.id.toPicker)).setCurrentHour((hour + 2) % 24);
		hours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		SharedPrefWrapper.cachedSettings.clear(); // the service reads what was synced
		startService();
		openApp(GAME);
		assertEquals("You have reached your usage limit for Game.", toast());
	}

	@Test
	public void dailyTotalIsCountedInMinutesAndStartsAgainOnANewDate() {
		limit(Constants.LIMIT_TYPE_TOTAL_DAYTIME, Constants.TOTAL_DAYTIME_LIMIT, 30);
		// A stored date unlike today, with 100 minutes used, must be reset on opening: the total
		// goes to 0, the date to today, and the alarm is set a full 30 - 0 = 30 minutes ahead.
		prefs.putString(GAME + "-" + Constants.TOTAL_DAYTIME_CUR_DATE, "20000101", true);
		prefs.putInt(GAME + "-" + Constants.TOTAL_DAYTIME_TOTAL, 100, true);
		openApp(GAME);
		assertEquals(0, prefs.getInt(GAME + "-" + Constants.TOTAL_DAYTIME_TOTAL, -1));
		assertEquals(CommonUtils.currentDateStr(), prefs.getString(GAME + "-" + Constants.TOTAL_DAYTIME_CUR_DATE, null));
		assertEquals(30, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));

		// 20 minutes in the game, then another app
		ReflectionHelpers.setStaticField(EyeCareAccesibilityService.class, "startTime", System.currentTimeMillis() - 20 * 60000L);
		// Leaving GAME adds the 20 minutes since startTime to the total and cancels its alarm.
		// Coming back sets the alarm at 30 - 20 = 10 minutes.
		openApp("com.example.other");
		assertEquals(20, prefs.getInt(GAME + "-" + Constants.TOTAL_DAYTIME_TOTAL, -1));
		assertEquals(-1, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));
		openApp(GAME);
		assertEquals(10, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));

		// 5 more minutes, then the screen goes off twice and comes on again in the game
		startService();
		ReflectionHelpers.setStaticField(EyeCareAccesibilityService.class, "startTime", System.currentTimeMillis() - 5 * 60000L);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(25, prefs.getInt(GAME + "-" + Constants.TOTAL_DAYTIME_TOTAL, -1));
		assertEquals(-1, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));
		// The screen coming back on while GAME is in front restarts the count: 30 - 25 = 5
		// minutes.
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals(5, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));
	}

	@Test
	public void eachLimitTypeActsAtItsTime() {
		startService();
		// A launch-time limit of 15 minutes sets an alarm 15 minutes after opening and shows
		// nothing yet.
		limit(Constants.LIMIT_TYPE_TOTAL_LAUNCHTIME, Constants.TOTAL_LAUNCHTIME_LIMIT, 15);
		openApp(GAME);
		assertEquals(15, minutesUntilLimit(Constants.PD_CODE_USAGE_LAUNCH_TIME));
		assertNull(toast());

		openApp("com.example.other");
		limit(Constants.LIMIT_TYPE_TOTAL_DAYTIME, Constants.TOTAL_DAYTIME_LIMIT, 30);
		prefs.putString(GAME + "-" + Constants.TOTAL_DAYTIME_CUR_DATE, CommonUtils.currentDateStr(), true);
		// With 29 of the day's 30 minutes already used, the test expects the limit to act on
		// opening: a toast, and no alarm.
		prefs.putInt(GAME + "-" + Constants.TOTAL_DAYTIME_TOTAL, 29, true);
		openApp(GAME);
		assertEquals("past the minutes of the day at once", -1, minutesUntilLimit(Constants.PD_CODE_USAGE_DAY_TIME));
		assertNotNull(toast());

		// The old toast is removed, so the next toast() check sees only new ones.
		windowManager().removeView(windows(ToastView.class).get(0));
		openApp("com.example.other");
		limit(Constants.LIMIT_TYPE_FROM_TO, null, 0);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The hours hour + 2 to hour + 3 exclude now, so opening GAME shows no toast.
		prefs.putInt(GAME + "-" + Constants.FROM_TO_FROM_HOUR, (hour + 2) % 24, true);
		prefs.putInt(GAME + "-" + Constants.FROM_TO_TO_HOUR, (hour + 3) % 24, true);
		openApp(GAME);
		assertNull("outside the hours", toast());
	}

	/**
	 * Sends the limit-exceeded broadcast for GAME straight away, instead of waiting for an alarm.
	 */
	private void exceed() {
		Intent intent = new Intent("com.galverix.eyecare");
		intent.putExtra("action", Constants.ACTION_USAGE_LIMIT_EXCEED);
		intent.putExtra("package_name", GAME);
		app().sendBroadcast(intent);
		idle();
	}

	@Test
	public void limitAlertsOrClosesTheApp() {
		startService();
		// With only a message set, the limit shows that message and starts no activity.
		prefs.putString(Constants.KEY_USAGE_LIMIT_ALERT_MSG, "Enough for today", true);
		exceed();
		assertEquals("Enough for today", toast());
		assertNull(shadowOf(app()).getNextStartedActivity());

		// The close-app action sends the user to the home screen. It then shows one of the
		// limit_break_messages, with [appname] replaced by the label "Game".
		prefs.putString(Constants.KEY_USAGE_LIMIT_ACTION, Constants.LIMIT_ACTION_CLOSE_APP, true);
		exceed();
		assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		String[] messages = app().getResources().getStringArray(R.array.limit_break_messages);
		for (int i = 0; i < messages.length; i++) messages[i] = messages[i].replace("[appname]", "Game");
		assertTrue(Arrays.asList(messages).contains(toast()));
	}

	@Test
	public void settingsScreenAsksForTheAccessibilityServiceWhenAnAppIsLimited() {
		// Once any app has a limit, the settings screen is expected to open the accessibility
		// settings within a second.
		limit(Constants.LIMIT_TYPE_FROM_TO, null, 0);
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
