/*
 * Schedules the broadcasts that turn read mode on and off at set times of day, using AlarmManager.
 * checkStartReadmode is the entry point: it cancels both pending alarms, then either reports read
 * mode as already on, or arms a stop alarm when the current time is inside the from–to window, or
 * arms a start alarm when it is outside. startReadmodeCountdown builds a broadcast PendingIntent
 * carrying the start or stop action and stores it in the matching field so a later cancel can
 * reach it. It then sets a one-shot RTC alarm. Those two fields are the only state, and cancelling
 * resets them to null.
 */
package com.galverix.eyecare.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;

import java.util.Calendar;

public class ReadmodeHelper {

	/**
	 * Kept for building the PendingIntents after construction, not only for fetching the alarm
	 * service.
	 */
	private Context ctx;
	private AlarmManager alarmManager;
	/**
	 * Each holds the PendingIntent this instance last scheduled, or null when nothing is pending;
	 * the cancel methods rely on null meaning there is nothing to cancel.
	 */
	private PendingIntent startReadmodeIntent = null;
	private PendingIntent stopReadmodeIntent = null;

	public ReadmodeHelper(Context ctx) {
		this.ctx = ctx;
		alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * The field is cleared only after AlarmManager.cancel returns, so if cancel throws, the old
	 * PendingIntent stays recorded and a later call can try again.
	 */
	public void cancelStartIntent() {
		try {
			if (startReadmodeIntent != null) {
				alarmManager.cancel(startReadmodeIntent);
				startReadmodeIntent = null;
			}
		} catch (Exception ex) {
			// empty
		}
	}

	public void cancelStopIntent() {
		try {
			if (stopReadmodeIntent != null) {
				alarmManager.cancel(stopReadmodeIntent);
				stopReadmodeIntent = null;
			}
		} catch (Exception ex) {
			// empty
		}
	}

	public void cancelAllIntent() {
		cancelStartIntent();
		cancelStopIntent();
	}

	public void startReadmodeCountdown(boolean isStartIntent, int fromHour, int fromMinute, int toHour, int toMinute) {
		try {
			// The previous alarm of the same kind is cancelled before a new one replaces it in the
			// field, since only the newest one stays reachable.
			PendingIntent pdIntent = isStartIntent ? startReadmodeIntent : stopReadmodeIntent;
			if (pdIntent != null) {
				try {
					alarmManager.cancel(pdIntent);
				} catch (Exception ex) {
					// empty
				}
			}

			Intent intent = new Intent(Constants.CUSTOM_ACTION_NAME);
			intent.putExtra(Constants.CUSTOM_ACTION_KEY,
					isStartIntent ? Constants.ACTION_AUTOSTART_READMODE : Constants.ACTION_AUTOSTOP_READMODE);
			// The start and stop intents share one action and differ only in an extra, which
			// PendingIntent matching ignores, so the separate request codes keep the two alarms
			// apart; FLAG_CANCEL_CURRENT drops any older intent with the same code.
			pdIntent = PendingIntent.getBroadcast(ctx,
					isStartIntent ? Constants.PD_CODE_START_READMODE : Constants.PD_CODE_STOP_READMODE, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			if (isStartIntent) {
				startReadmodeIntent = pdIntent;
			} else {
				stopReadmodeIntent = pdIntent;
			}

			long waitTime;
			if (isStartIntent) {
				// Inside the window the start alarm fires after 500 ms, so read mode comes on
				// almost at once instead of waiting a day.
				if (CommonUtils.isInTimePeriod(fromHour, fromMinute, toHour, toMinute)) {
					// in the period
					waitTime = 500;
				} else {
					// before the period
					long currTime = System.currentTimeMillis();
					// The start bound is placed on today's date; if it has already passed, one day
					// is added. Example: window 07:00–08:00 at 09:00 gives −2 h, then +24 h = 22
					// h.
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(currTime);
					calendar.set(Calendar.HOUR_OF_DAY, fromHour);
					calendar.set(Calendar.MINUTE, fromMinute);
					calendar.set(Calendar.SECOND, 0);
					long from = calendar.getTimeInMillis();
					waitTime = from - currTime;
					if (waitTime <= 0) {
						waitTime = waitTime + AlarmManager.INTERVAL_DAY;
					}
				}
			} else {
				// in the period
				long currTime = System.currentTimeMillis();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(currTime);
				calendar.set(Calendar.HOUR_OF_DAY, toHour);
				calendar.set(Calendar.MINUTE, toMinute);
				calendar.set(Calendar.SECOND, 0);
				long to = calendar.getTimeInMillis();
				waitTime = to - currTime;
				if (waitTime <= 0) {
					waitTime = waitTime + AlarmManager.INTERVAL_DAY;
				}
			}

			LogUtils.e("Start readmode countdown " + isStartIntent + " - " + waitTime);

			// An RTC alarm does not wake the device, so it is delivered when the device next wakes
			// if it is asleep at the target time.
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + waitTime, pdIntent);
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}
	}

	/**
	 * Check and start readmode or not
	 * 
	 * @return true if start readmode, otherwise false
	 */
	public boolean checkStartReadmode(boolean state, boolean autoStart, int fromHour, int fromMinute, int toHour,
			int toMinute) {

		boolean result = false;

		try {
			// Both alarms are cleared first, so at most one of them is armed again below, and none
			// when state is true or autoStart is false.
			cancelAllIntent();

			if (state) {
				// When state is true, the result is true and no alarm is rescheduled.
				result = true;
			} else {
				if (autoStart) {
					if (CommonUtils.isInTimePeriod(fromHour, fromMinute, toHour, toMinute)) {
						// Start readmode now
						startReadmodeCountdown(false, fromHour, fromMinute, toHour, toMinute);
						result = true;
					} else {
						// Start countdown
						startReadmodeCountdown(true, fromHour, fromMinute, toHour, toMinute);
						result = false;
					}
				} else {
					result = false;
				}
			}
		} catch (Exception ex) {
			LogUtils.e(ex.getMessage(), ex);
		}

		return result;
	}

}
