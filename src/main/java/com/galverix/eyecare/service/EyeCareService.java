/*
 * Keeps a full-screen tinted overlay (read mode) and timed break reminders running alongside other
 * apps. onStartCommand loads preferences, builds the overlay and toast views once, registers
 * EyeCareReceiver, applies read mode through ReadmodeHelper and, while the screen is on, arms an
 * alarm whose broadcast comes back to the receiver as the start-break-time action. The receiver
 * then shows the break view, re-arms the alarm, and reacts to settings changes, screen on/off,
 * glance views and rotation by changing the shared fields isScreenOn, isGlanceShown,
 * breaktimeIntent and overlayView. Screen-off, glance show-up and onDestroy cancel the pending
 * alarm; screen-on and glance-gone re-arm it.
 */
package com.galverix.eyecare.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.activity.OverlayView;
import com.galverix.eyecare.custom.BreaktimeView;
import com.galverix.eyecare.custom.ToastView;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class EyeCareService extends Service {

	/**
	 * Static and assigned only in onStartCommand from the application object; every other method
	 * and the receiver read it, so they rely on onStartCommand having run first.
	 */
	private static SharedPrefWrapper sharedPref = null;
	/**
	 * Seeded from CommonUtils.checkScreenOn at start, then kept current by the screen on/off
	 * broadcasts; while false, an arriving break alarm shows nothing and is not re-armed.
	 */
	private boolean isScreenOn;
	private FrameLayout overlayView;
	private WindowManager windowManager;
	/**
	 * True between the glance show-up and glance-gone broadcasts; while true, screen-on and the
	 * delayed glance-gone check do not start a countdown.
	 */
	private boolean isGlanceShown;
	private ToastView toastView;
	private AlarmManager alarmManager = null;
	/**
	 * The single pending break alarm; each new countdown cancels and replaces it, and screen-off,
	 * glance show-up and stopListener cancel it and set it to null.
	 */
	private PendingIntent breaktimeIntent = null;
	/**
	 * One instance for the service's lifetime, so initBroadcast can unregister and re-register the
	 * same object without stacking receivers.
	 */
	private EyeCareReceiver overlayReceiver = new EyeCareReceiver();
	private static final String BROADCAST_PERMISSION = "com.galverix.eyecare.permission.BROADCAST";
	/**
	 * Rebuilt on every onStartCommand; it decides whether read mode applies now, and its
	 * cancelAllIntent is called on screen-off and in stopListener.
	 */
	private ReadmodeHelper readHelper;

	// 1 = portrait, 0 = landscape
	public static int orientation = 1;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is reached through start commands
		// and the broadcasts its receiver handles.
		return null;
	}

	@SuppressLint("InlinedApi")
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			LogUtils.e("Starting Service..............");
			// Loaded first because every step below, including the receiver registered by
			// initBroadcast, reads preferences through this field.
			sharedPref = ((EyeCareApp) getApplication()).getSharedPrefWrapper();

			alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Started again while running, the overlay and toast already laid over the screen stay in use
			if (overlayView == null) {
				overlayView = new OverlayView(getApplicationContext());
				// GONE doubles as "not attached": showOverlayFilter adds the view to the window
				// manager only when it is not VISIBLE.
				overlayView.setVisibility(View.GONE);
			}

			// From KitKat on, immersive sticky keeps the system bars hidden over the overlay;
			// older releases fall back to low-profile and layout-fullscreen flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else {
				overlayView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

			if (toastView == null) {
				toastView = new ToastView(getApplicationContext(), windowManager);
			}
			// Stored so the configuration-changed branch can tell a real rotation from any other
			// configuration change.
			orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
			isScreenOn = CommonUtils.checkScreenOn(getBaseContext());
			// A fresh start assumes no glance view is on screen, so the countdown below is not
			// suppressed.
			isGlanceShown = false;

			initBroadcast();

			readHelper = new ReadmodeHelper(getApplicationContext());

			// Passing -1 for each time and for the color makes checkReadmode use the stored values
			// instead.
			checkReadmode(sharedPref.getBoolean(Constants.KEY_ENABLE_READ_MODE, false), 
					sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false), -1, -1, -1, -1, -1);

			// Check to schedule next break time
			if (isScreenOn) {
				if (sharedPref.getBoolean(Constants.KEY_ENABLE_BREAK_TIME, true)) {
					// Duration is in minutes; with the default of 120 the first break alarm fires
					// two hours after start.
					int waitTime = sharedPref.getInt(Constants.KEY_DURATION, 120);
					startBreaktimeCountdown(getApplicationContext(), waitTime);
				}
			}

			super.onStartCommand(intent, flags, startId);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
		// START_STICKY asks the system to recreate the service after it is killed, which runs this
		// method again with the existing guards for reused views.
		return START_STICKY;
	}

	/**
	 * onDestroy unregisters the receiver, cancels alarms and nulls overlayView, so the following
	 * onStartCommand builds a fresh overlay and registers everything again.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		LogUtils.e("onTaskRemoved..............");
		onDestroy();
		// The service keeps running without its task, so it starts over
		onStartCommand(rootIntent, 0, 0);
	}

	public void onDestroy() {
		try {
			LogUtils.e("OnDestroy..............");
			// Runs before the overlay is removed so no broadcast arriving mid-teardown can re-show
			// it.
			stopListener();
			if (overlayView != null) {
				try {
					// Throws when the overlay was never attached (read mode off); that is ignored,
					// and nulling the field makes the next start create a new view.
					windowManager.removeViewImmediate(overlayView);
				} catch (Exception e) {
				}
				overlayView = null;
			}
			super.onDestroy();
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
	}

	/**
	 * Cancels any earlier alarm first, so at most one break alarm from this field is pending;
	 * waitTime is minutes, e.g. 120 gives 120 × 60 × 1000 = 7,200,000 ms from now.
	 */
	private void startBreaktimeCountdown(Context ctx, int waitTime) {
		try {
			if (breaktimeIntent != null) {
				try {
					alarmManager.cancel(breaktimeIntent);
				} catch (Exception e) {
				}
			}

			Intent intent = new Intent(Constants.CUSTOM_ACTION_NAME);
			intent.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_START_BREAK_TIME);
			// The broadcast carries CUSTOM_ACTION_NAME with ACTION_START_BREAK_TIME, which
			// EyeCareReceiver routes to showBreaktimeDialog and a new countdown.
			breaktimeIntent = PendingIntent.getBroadcast(ctx, Constants.PD_CODE_BREAK_TIME, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			// RTC rather than RTC_WAKEUP: the alarm does not wake a sleeping device and is
			// delivered when it next wakes.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + waitTime * 60 * 1000, breaktimeIntent);
			LogUtils.e("Start breaktime countdown " + waitTime);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	/**
	 * Each -1 argument is replaced by its stored preference; with nothing stored the window
	 * defaults to 20:00 to 06:00 and the color to READMODE_DEFAULT_COLOR. ReadmodeHelper's answer
	 * then shows or hides the overlay.
	 */
	private void checkReadmode(boolean state, boolean autoStart,
			int fromHour, int fromMinute, int toHour, int toMinute,
			int color) {
		try {
			boolean needShow = readHelper.checkStartReadmode(state, autoStart,
					fromHour != -1 ? fromHour : sharedPref.getInt(Constants.KEY_READMODE_FROM_HOUR, 20),
					fromMinute != -1 ? fromMinute : sharedPref.getInt(Constants.KEY_READMODE_FROM_MINUTE, 0),
					toHour != -1 ? toHour : sharedPref.getInt(Constants.KEY_READMODE_TO_HOUR, 6),
					toMinute != -1 ? toMinute : sharedPref.getInt(Constants.KEY_READMODE_TO_MINUTE, 0));
			showOverlayFilter(needShow, color == -1 ? sharedPref.getInt(Constants.KEY_READ_MODE_COLOR,
					Constants.READMODE_DEFAULT_COLOR) 
					: color);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	/**
	 * Acts on the stored limit action: the alert action shows a toast, the close-app action sends
	 * the user home and shows a random message; any other stored value does nothing.
	 */
	private void usageLimitExceedAction(String packageName) {
		try {
			String limitAction = sharedPref.getString(Constants.KEY_USAGE_LIMIT_ACTION, 
					Constants.LIMIT_ACTION_ALERT);
			
			if (Constants.LIMIT_ACTION_ALERT.equals(limitAction)) {
				Context ctx = getApplicationContext();
				
				String customMsg = sharedPref.getString(Constants.KEY_USAGE_LIMIT_ALERT_MSG, null);
				// A null, empty or whitespace-only custom message falls back to the default text
				// with [appname] replaced by the app's name.
				if (customMsg != null && !customMsg.trim().isEmpty()) {
					showToast(ctx, customMsg, Toast.LENGTH_LONG);
				} else {
					showToast(ctx, 
							ctx.getResources().getString(R.string.limit_usage_default_alert)
									.replace("[appname]", CommonUtils.getNameOfApp(ctx, packageName)), 
							Toast.LENGTH_LONG);
				}
			} else if (Constants.LIMIT_ACTION_CLOSE_APP.equals(limitAction)) {
				Context ctx = getApplicationContext(); 
				// Starting the HOME category activity moves the over-limit app to the background
				// instead of killing it.
				Intent mHomeLauncherIntent = new Intent(Intent.ACTION_MAIN);
				mHomeLauncherIntent.addCategory(Intent.CATEGORY_HOME);
				mHomeLauncherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ctx.startActivity(mHomeLauncherIntent);
				
				String[] ruleMessages = ctx.getResources().getStringArray(R.array.limit_break_messages);
				// Picks an index in [0, length) and fills [appname] with the name looked up from
				// the package name.
				showToast(ctx, ruleMessages[new Random().nextInt(ruleMessages.length)]
						.replace("[appname]", CommonUtils.getNameOfApp(ctx, packageName)), Toast.LENGTH_SHORT);
			}
		} catch(Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Undoes initBroadcast and the scheduling: the receiver, the pending break alarm and
	 * ReadmodeHelper's intents.
	 */
	private void stopListener() {
		try {
			unregisterReceiver(overlayReceiver);
			if (breaktimeIntent != null) {
				alarmManager.cancel(breaktimeIntent);
				breaktimeIntent = null;
			}
			readHelper.cancelAllIntent();
		} catch (Exception e) {
			LogUtils.e("stopListener: " + e.getMessage());
		}
	}

	private void initBroadcast() {
		try {
			// On the first call the receiver is not registered yet and this throws; ignoring that
			// lets repeated onStartCommand calls register exactly once.
			unregisterReceiver(overlayReceiver);
		} catch (Exception e) {
		}

		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constants.CUSTOM_ACTION_NAME);
			filter.addAction(Constants.GLANCE_INTENT_VIEW_GONE);
			filter.addAction(Constants.GLANCE_INTENT_VIEW_SHOW_UP);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);

			// Configuration changes are listened for only on devices with soft keys, because only
			// there is the overlay sized from the real display and must be rebuilt after rotation.
			if (CommonUtils.hasSoftKeys(getApplicationContext())) {
				filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			}
			// Only this app, apps signed like it and the system may send these broadcasts
			registerReceiver(overlayReceiver, filter, BROADCAST_PERMISSION, null);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	@SuppressLint("NewApi")
	private void showOverlayFilter(boolean needShow, int color) {
		if (needShow) {
			try {
				// show overlay
				if (overlayView.getVisibility() != View.VISIBLE) {
					// A system overlay window with no-limits and in-screen flags lets the tint
					// cover the status and navigation bars; TRANSLUCENT keeps the content beneath
					// visible.
					WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
							| WindowManager.LayoutParams.FLAG_FULLSCREEN
							| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
							| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
							PixelFormat.TRANSLUCENT);

					// With soft keys, real metrics include the navigation bar, and 300 px is added
					// to each side, e.g. 1080×1920 becomes 1380×2220.
					if (CommonUtils.hasSoftKeys(getApplicationContext())) {
						WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
						Display d = windowManager.getDefaultDisplay();

						DisplayMetrics realDisplayMetrics = new DisplayMetrics();
						d.getRealMetrics(realDisplayMetrics);

						int realHeight = realDisplayMetrics.heightPixels;
						int realWidth = realDisplayMetrics.widthPixels;

						mLayoutParams.height = realHeight + 300;
						mLayoutParams.width = realWidth + 300;
					} else {
						mLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
						mLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
					}

					overlayView.setBackgroundColor(color);
					// The stored opacity is a percentage; the default 50 becomes alpha 0.5.
					overlayView.setAlpha( (float) sharedPref.getInt(Constants.KEY_READ_MODE_OPACITY, 50) / 100);
                    // Made visible before addView so later calls see VISIBLE and skip adding the
                    // same view twice.
                    overlayView.setVisibility(View.VISIBLE);
					windowManager.addView(overlayView, mLayoutParams);
				}
			} catch (Exception ex) {
				LogUtils.e(ex.getMessage());
			}
		} else {
			try {
				// removeView throws if the overlay is not attached; the exception is ignored, so
				// hiding an already hidden overlay changes nothing.
				overlayView.setVisibility(View.GONE);
				windowManager.removeView(overlayView);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds a centered BreaktimeView and removes it after KEY_BREAK_TIME_DURATION seconds, default
	 * 10 (10,000 ms); the timer cancels itself after removal so its thread ends.
	 */
	private void showBreaktimeDialog(Context ctx) {
		try {
			final BreaktimeView view = new BreaktimeView(ctx, windowManager);

			WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();

			mLayoutParams.gravity = Gravity.CENTER;
			mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
			mLayoutParams.format = PixelFormat.RGBA_8888;

			windowManager.addView(view, mLayoutParams);
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						windowManager.removeView(view);
					} catch (Exception e) {
					}
					t.cancel();
				}
			}, sharedPref.getInt(Constants.KEY_BREAK_TIME_DURATION, 10) * 1000);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
	}

	/**
	 * Reuses one toastView: it detaches any toast still showing and cancels that toast's timer, so
	 * a new message replaces the old one instead of stacking; LENGTH_LONG stays 3 s, anything else
	 * 1 s.
	 */
	private void showToast(Context ctx, String message, int toastDuration) {
		try {
			WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams();

			mLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			mLayoutParams.verticalMargin = 0.1f;
			mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			mLayoutParams.format = PixelFormat.TRANSLUCENT;

			try { windowManager.removeView(toastView); } catch (Exception ex) {}

			final Timer t = new Timer();
			toastView.setMessage(message);
			// On the first toast getTimer may have nothing to cancel; any exception here is
			// ignored so the new timer is still installed.
			try { toastView.getTimer().cancel(); } catch(Exception ex) {}
			toastView.setTimer(t);

			windowManager.addView(toastView, mLayoutParams);
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						windowManager.removeView(toastView);
					} catch (Exception e) {
					}
					t.cancel();
				}
			}, (toastDuration == Toast.LENGTH_LONG ? 3 : 1) * 1000);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage());
		}
	}

	/**
	 * Inner receiver, so it reads and writes the service's fields directly; it dispatches first on
	 * the intent action, then on the CUSTOM_ACTION_KEY extra for app-defined events.
	 */
	class EyeCareReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (Constants.CUSTOM_ACTION_NAME.equalsIgnoreCase(action)) {
					// Missing extras become empty strings, which the parsing steps below turn into
					// fallback values.
					String newValue = intent.getExtras().get(Constants.CUSTOM_ACTION_NEW_VALUE) == null ? "" : intent.getExtras().get(Constants.CUSTOM_ACTION_NEW_VALUE).toString();
					String extAction = intent.getExtras().get(Constants.CUSTOM_ACTION_KEY) == null ? "" : intent.getExtras().get(Constants.CUSTOM_ACTION_KEY).toString();

					LogUtils.e("Received custom event " + extAction);
					if (Constants.ACTION_CHANGE_BREAK_DURATION.equalsIgnoreCase(extAction)) {
						int newDuration;
						try {
							// A missing or non-numeric duration falls back to 120 minutes.
							newDuration = Integer.parseInt(newValue);
						} catch (Exception ex) {
							newDuration = 120;
						}

						if (sharedPref.getBoolean(Constants.KEY_ENABLE_BREAK_TIME, true)) {
							startBreaktimeCountdown(getApplicationContext(), newDuration);
						}
					} else if (Constants.ACTION_START_BREAK_TIME.equals(extAction)) {
						// With the screen off the alarm is dropped and not re-armed; the screen-on
						// branch starts a new countdown later.
						if (isScreenOn) {
							showBreaktimeDialog(context);
							CommonUtils.playNotifyRingtone(context, sharedPref.getString(Constants.KEY_PLAYSOUND, 
									Settings.System.DEFAULT_RINGTONE_URI.toString()));
							int waitTime = sharedPref.getInt(Constants.KEY_DURATION, 120);
							startBreaktimeCountdown(context, waitTime);
						}
					} else if (Constants.ACTION_CHANGE_BREAK_TIME_STATE.equalsIgnoreCase(extAction)) {
						// Only "true" re-arms with the stored duration; any other value leaves no
						// alarm scheduled.
						if (breaktimeIntent != null) {
							try { alarmManager.cancel(breaktimeIntent); } catch(Exception ex) {}
						}
						
						if ("true".equals(newValue)) {
							int waitTime = sharedPref.getInt(Constants.KEY_DURATION, 120);
							startBreaktimeCountdown(context, waitTime);
						}
					} else if (Constants.ACTION_CHANGE_READ_COLOR.equalsIgnoreCase(extAction)) {
						int newColor;
						try { newColor = Integer.parseInt(newValue);
						} catch (NumberFormatException ex) { newColor = 0; }

						overlayView.setBackgroundColor(newColor);
					} else if (Constants.ACTION_CHANGE_READ_OPACITY.equalsIgnoreCase(extAction)) {
						float newOpacity;
						try { newOpacity = Float.parseFloat(newValue); 
						} catch (NumberFormatException ex) { newOpacity = 50; }
						overlayView.setAlpha(newOpacity / 100);	
					} else if (Constants.ACTION_CHANGE_READ_MODE.equalsIgnoreCase(extAction)) {
						// The color extra is required; if absent, the exception is caught by the
						// outer handler and nothing changes. Any new value other than "false",
						// including empty, turns read mode on.
						int color = Integer.parseInt(intent.getExtras().get("color").toString());
						checkReadmode(!"false".equals(newValue), 
								sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false), -1, -1, -1, -1, color);
					} else if (Constants.ACTION_AUTOSTART_READMODE.equalsIgnoreCase(extAction)) {
						if (sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false)) {
							checkReadmode(sharedPref.getBoolean(Constants.KEY_ENABLE_READ_MODE, false), 
									sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false), -1, -1, -1, -1, -1);						
						}
					} else if (Constants.ACTION_AUTOSTOP_READMODE.equalsIgnoreCase(extAction)) {
						checkReadmode(sharedPref.getBoolean(Constants.KEY_ENABLE_READ_MODE, false), 
								sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false), -1, -1, -1, -1, -1);
					} else if (Constants.ACTION_CHANGE_AUTO_READMODE.equalsIgnoreCase(extAction)) { 
						// Only when this flag is "1" does the "state" extra decide auto-start;
						// otherwise the stored auto-start setting is kept. Each time extra
						// overrides its stored value.
						boolean isChangeState = "1".equals(intent.getExtras().get(Constants.ACTION_CHANGE_AUTO_READMODE_STATE));
						int fromHour = intent.getExtras().containsKey("fromHour") 
								? Integer.parseInt(intent.getExtras().get("fromHour").toString()) : 
									sharedPref.getInt(Constants.KEY_READMODE_FROM_HOUR, 20);
						int fromMinute = intent.getExtras().containsKey("fromMinute") 
								? Integer.parseInt(intent.getExtras().get("fromMinute").toString()) : 
									sharedPref.getInt(Constants.KEY_READMODE_FROM_MINUTE, 0);

						int toHour = intent.getExtras().containsKey("toHour") 
								? Integer.parseInt(intent.getExtras().get("toHour").toString()) : 
									sharedPref.getInt(Constants.KEY_READMODE_TO_HOUR, 6);
						int toMinute = intent.getExtras().containsKey("toMinute") 
								? Integer.parseInt(intent.getExtras().get("toMinute").toString()) : 
									sharedPref.getInt(Constants.KEY_READMODE_TO_MINUTE, 0);
						
						boolean autoState = sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false);
						if (isChangeState) {
							autoState = "1".equals(intent.getExtras().getString("state"));
						}
						
						checkReadmode(sharedPref.getBoolean(Constants.KEY_ENABLE_READ_MODE, false), 
								autoState, fromHour, fromMinute, toHour, toMinute, -1);
					} else if (Constants.ACTION_CHANGE_CLEAR_CACHED.equalsIgnoreCase(extAction)) {
						SharedPrefWrapper.cachedSettings.clear();
					} else if (Constants.ACTION_USAGE_LIMIT_EXCEED.equalsIgnoreCase(extAction)) {
						 // The package_name extra is required; without it the outer catch logs and
						 // no action is taken.
						 String packageName = intent.getExtras().get("package_name").toString();
						 usageLimitExceedAction(packageName);
					}
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					// Screen-off also resets the glance flag and nulls the alarm so the screen-on
					// branch always arms a fresh countdown.
					isGlanceShown = false;
					isScreenOn = false;

					// Let the accessibility service react to screen off
					EyeCareAccesibilityService.handleScreenOff();

					if (breaktimeIntent != null) {
						try {
							alarmManager.cancel(breaktimeIntent);
							breaktimeIntent = null;
						} catch (Exception e) {
						}
					}

					readHelper.cancelAllIntent();
				} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
					isScreenOn = true;
					EyeCareAccesibilityService.handleScreenOn(getApplicationContext());

					// Screen on, if no glance view is on screen and breaks are on, set timer to show break time dialog
					if (!isGlanceShown && sharedPref.getBoolean(Constants.KEY_ENABLE_BREAK_TIME, true)) {
						int waitTime = sharedPref.getInt(Constants.KEY_DURATION, 120);
						startBreaktimeCountdown(getApplicationContext(), waitTime);
					}

					// Re-apply read mode state
					checkReadmode(sharedPref.getBoolean(Constants.KEY_ENABLE_READ_MODE, false), 
							sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false), -1, -1, -1, -1, -1);
				} else if (Constants.GLANCE_INTENT_VIEW_GONE.equals(action)) {
					isGlanceShown = false;
					// The 5 s delay gives a new glance view time to appear; if a show-up broadcast
					// sets isGlanceShown meanwhile, the runnable skips the countdown.
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							try {
								if (!isGlanceShown) {
									if (isScreenOn && sharedPref.getBoolean(Constants.KEY_ENABLE_BREAK_TIME, true)) {
										int waitTime = sharedPref.getInt(Constants.KEY_DURATION, 120);
										startBreaktimeCountdown(getApplicationContext(), waitTime);
									}
								}
							} catch (Exception ex) {
								LogUtils.e(ex.getMessage(), ex);
							}
						}
					};
					handler.postDelayed(r, 5000);
				} else if (Constants.GLANCE_INTENT_VIEW_SHOW_UP.equals(action)) {
					// No break alarm may fire while a glance view is on screen; glance-gone
					// re-arms it.
					isGlanceShown = true;
					if (breaktimeIntent != null) {
						try {
							alarmManager.cancel(breaktimeIntent);
							breaktimeIntent = null;
						} catch (Exception e) {
						}
					}
				} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
					// Compared with the stored orientation so only an actual portrait/landscape
					// switch counts, and the stored value is updated for the next change.
					boolean orientationChanged = false;
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (orientation == 1) {
							orientation = 0;
							orientationChanged = true;
						}
					} else {
						if (orientation == 0) {
							orientation = 1;
							orientationChanged = true;
						}
					}
					
					if (orientationChanged) {
						if (CommonUtils.hasSoftKeys(context)) {					
							int color = sharedPref.getInt(Constants.KEY_READ_MODE_COLOR, Constants.READMODE_DEFAULT_COLOR);
							// Hiding first is required because showOverlayFilter adds the view
							// only when it is not visible; the re-add recomputes the size from the
							// rotated real display.
							showOverlayFilter(false, color);
							showOverlayFilter(true, color);
						}
					}
					
				}
			} catch(Exception ex) {
				LogUtils.e("EyeCareReceiver onReceive exception: " + ex.getMessage());
			}
		}
	}
}
