package com.galverix.eyecare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.WindowManager;

import com.galverix.eyecare.activity.EyeCareActivity;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.service.EyeCareService;
import com.galverix.eyecare.utils.LogUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** What the tests share: the app's screens and service as the program joins them. */
public class TestSupport {

	/** The device has a ringtone; Robolectric must be told. Also clears the settings cache. */
	public static void setUpDevice() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SharedPrefWrapper.cachedSettings.clear();
		EyeCareActivity.mService = null;
		LogUtils.isLogging = false;
		LogUtils.logDebug = "";
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static PreferenceFragment settings(EyeCareActivity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
	}

	/** Taps the preference on the settings screen. */
	public static void click(EyeCareActivity activity, String key) {
		PreferenceFragment fragment = settings(activity);
		Preference pref = fragment.findPreference(key);
		pref.performClick(fragment.getPreferenceScreen());
		idle();
	}

	public static ServiceController<EyeCareService> startService() {
		ServiceController<EyeCareService> service = Robolectric.buildService(EyeCareService.class).create()
				.startCommand(0, 1);
		idle();
		return service;
	}

	/** Sends the app's own broadcast, as the settings screen and the alarms do. */
	public static void broadcast(String action, String newValue) {
		Intent intent = new Intent("com.galverix.eyecare");
		intent.putExtra("action", action);
		intent.putExtra("new_value", newValue);
		app().sendBroadcast(intent);
		idle();
	}

	/** The windows laid over the screen, of one type. */
	@SuppressWarnings("unchecked")
	public static <T extends View> List<T> windows(Class<T> type) {
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		List<T> found = new ArrayList<T>();
		for (View view : wm.getViews()) {
			if (type.isInstance(view)) found.add((T) view);
		}
		return found;
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm whose broadcast carries this action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("action"))) return alarm;
		}
		return null;
	}

	/** Fires the alarm as the device would when its time comes. */
	public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		alarms().fireAlarm(alarm);
		idle();
	}

	public static WindowManager windowManager() {
		return (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
	}
}
