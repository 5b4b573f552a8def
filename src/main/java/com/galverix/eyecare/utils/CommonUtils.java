/*
 * Static helpers with no shared state. They cover package queries and app names, running-service
 * and accessibility checks, a test of whether now lies in a daily time window (ReadmodeHelper uses
 * it to choose its start or stop alarm), notification sound playback, toasts, a date stamp, screen
 * state and soft-key detection. Each method gets its system services from the Context it is given.
 * The toast helpers are the exception: they use the application context from EyeCareApp.
 */
package com.galverix.eyecare.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import com.galverix.eyecare.EyeCareApp;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonUtils {

	public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 34;

	/**
	 * True on API level 18 and above.
	 */
	public static boolean isJBMR2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
	 * For each kept package, the label and icon are loaded through the PackageManager, so the cost
	 * grows with the number of installed packages; flag 0 asks for no extra package details.
	 */
	public static ArrayList<PInfo> getInstalledApps(Context ctx, boolean includeSystemApp) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (includeSystemApp || !isSystemPackage(p)) {
				PInfo newInfo = new PInfo();
				newInfo.appname = p.applicationInfo.loadLabel(ctx.getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.icon = p.applicationInfo.loadIcon(ctx.getPackageManager());
				res.add(newInfo);
			}
		}
		return res;
	}

	/**
	 * Both checks test the FLAG_SYSTEM bit; this one reaches it through the package's
	 * applicationInfo.
	 */
	public static boolean isSystemPackage(PackageInfo pkgInfo) {
		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	public static boolean isSystemApp(ApplicationInfo appInfo) {
		return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * The match is by fully qualified class name against each running service; Integer.MAX_VALUE
	 * asks for no cap on the list.
	 */
	public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the empty string when the lookup throws, for example when the package is not
	 * installed, and logs the message.
	 */
	public static String getApplicationName(Context ctx, String packageName) {
		String appName = "";

		try {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

			if (ai != null) {
				appName = pm.getApplicationLabel(ai).toString();
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}

		return appName;
	}

	public static boolean isAccesibilityOn(Context context, Class<?> serviceClass) {
		int accessibilityEnable = 0;
		// The id is built as package/canonical class name, the form compared against each entry of
		// the enabled-services setting.
		final String service = context.getApplicationContext().getPackageName() + "/" + serviceClass.getCanonicalName();
		try {
			accessibilityEnable = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
					android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);

		} catch (Exception ignored) {
		}

		TextUtils.SimpleStringSplitter mStringColon = new TextUtils.SimpleStringSplitter(':');
		// If ACCESSIBILITY_ENABLED cannot be read, it stays 0 and the method returns false without
		// reading the service list.
		if (accessibilityEnable == 1) {
			String settingsValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingsValue != null) {
				// The enabled list is colon-separated and each entry is compared ignoring case.
				mStringColon.setString(settingsValue);
				while (mStringColon.hasNext()) {
					String accessibilityService = mStringColon.next();

					if (accessibilityService.equalsIgnoreCase(service)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Both bounds are placed on today's date at second 0; to < from marks a window that crosses
	 * midnight.
	 */
	public static boolean isInTimePeriod(int fromHour, int fromMinute, int toHour, int toMinute) {
		long currTime = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();

		calendar.setTimeInMillis(currTime);
		calendar.set(Calendar.HOUR_OF_DAY, fromHour);
		calendar.set(Calendar.MINUTE, fromMinute);
		calendar.set(Calendar.SECOND, 0);
		long from = calendar.getTimeInMillis();

		calendar.setTimeInMillis(currTime);
		calendar.set(Calendar.HOUR_OF_DAY, toHour);
		calendar.set(Calendar.MINUTE, toMinute);
		calendar.set(Calendar.SECOND, 0);
		long to = calendar.getTimeInMillis();

		// Example with 22:00–06:00. At 23:00, to moves to tomorrow 06:00, so the result is true.
		// At 05:00, from moves to yesterday 22:00, so it is true. At 12:00, from moves to
		// yesterday 22:00 and 12:00 is past 06:00, so it is false.
		if (to < from) {
			if (currTime < from) {
				// A day before
				from = from - AlarmManager.INTERVAL_DAY;
			} else {
				// A day after
				to = to + AlarmManager.INTERVAL_DAY;
			}
		}

		// Both ends are exclusive, so equal from and to give an empty window.
		return currTime > from && currTime < to;
	}

	/**
	 * When the application label equals the package name, the launcher activity's own label
	 * resource is used instead; a missing package returns pname itself.
	 */
	public static String getNameOfApp(Context ctx, String pname) {

		PackageManager pm = ctx.getPackageManager();
		String s;

		try {
			s = pm.getApplicationInfo(pname, PackageManager.GET_META_DATA).loadLabel(pm).toString();

			if (pname.equals(s)) {
				Intent i = pm.getLaunchIntentForPackage(pname);
				if (i != null && i.getComponent() != null) {
					int launcherActivityLabelRes = pm.getActivityInfo(i.getComponent(), PackageManager.GET_META_DATA).labelRes;
					if (launcherActivityLabelRes > 0) {
						CharSequence cs = pm.getText(pname, launcherActivityLabelRes, null);
						if (cs != null) {
							s = cs.toString();
						}
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			s = pname;
		}

		return s;
	}

	public static String normalizeRingtoneName(String name) {
		// Every occurrence is removed, not only a trailing one; "bell.mp3" becomes "bell".
		name = name.replace(".ogg", "");
		name = name.replace(".mp3", "");
		name = name.replace(".wav", "");

		return name;
	}

	/**
	 * A null or blank uri plays nothing. The player releases itself when playback completes, and
	 * any failure is logged and releases it.
	 */
	public static void playNotifyRingtone(Context ctx, String uri) {
		MediaPlayer player = null;
		try {
			if (uri != null && !uri.trim().isEmpty()) {
				AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
				player = new MediaPlayer();

				// The default ringtone is recognised by string equality with the Settings URI, and
				// the constant itself is passed as the data source.
				if (Settings.System.DEFAULT_RINGTONE_URI.toString().equals(uri)) {
					player.setDataSource(ctx, Settings.System.DEFAULT_RINGTONE_URI);
				} else {
					player.setDataSource(ctx, Uri.parse(uri));
				}

				// The stream type is set before prepare, as MediaPlayer requires.
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.prepare();

				// The gain runs from 0 to 1: the notification volume's share of its maximum
				float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
						/ audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				// Example: notification volume 5 of a maximum 7 gives about 0.71 on both channels.
				player.setVolume(volume, volume);
				player.setLooping(false);

				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
			if (player != null) {
				player.release();
			}
		}
	}

	/**
	 * The application context lets these toasts be shown without an Activity; Toast still needs a
	 * thread with a Looper.
	 */
	public static void shortToast(String text) {
		Toast.makeText(EyeCareApp.getAppContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void longToast(String text) {
		Toast.makeText(EyeCareApp.getAppContext(), text, Toast.LENGTH_LONG).show();
	}

	public static String currentDateStr() {
		// Eight digits, year then month then day, in the device's time zone.
		Format formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(new Date());
	}

	@SuppressLint("NewApi")
	public static boolean checkScreenOn(Context ctx) {
		boolean result = true;
		// Above API 19 each display is checked, and any display in STATE_OFF makes the result
		// false; older versions ask PowerManager.
		if (Build.VERSION.SDK_INT > 19) {
			DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
			for (Display display : dm.getDisplays()) {
				if (display.getState() == Display.STATE_OFF) {
					result = false;
					break;
				}
			}
		} else {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			result = pm.isScreenOn();
		}

		return result;
	}

    public static boolean hasSoftKeys(Context ctx){
        boolean hasSoftwareKeys;
        // On API 17 and later, a real size larger than the usable size in either dimension means
        // system bars take screen space.
        if (Build.VERSION.SDK_INT >= 17){
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftwareKeys =  (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        else {
            boolean hasMenuKey = ViewConfiguration.get(ctx).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Before API 17, soft keys are assumed when the device has neither a permanent menu
            // key nor a back key.
            hasSoftwareKeys = (!hasMenuKey && !hasBackKey);
        }
        return hasSoftwareKeys;
    }
}
