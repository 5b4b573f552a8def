/*
 * Decides on each run() whether to ask for a rating, keeping its counters in a private preferences
 * file apart from the app's settings. The caller sets the minimums, texts and listener first, then
 * calls run() once per launch; showDialog reads the message, so it must be set before a prompt
 * comes due. Tapping rate or never sets DONT_SHOW_AGAIN and ends all later prompts, while the
 * neutral button lets counting go on toward the next prompt.
 */
package com.galverix.eyecare.custom.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Rate reminder: counts launches and days in its own preferences and asks for a rating once the
 * minimums before the first prompt, then before each next prompt, are met.
 */
public class RateMeMaybe {
	public interface OnRMMUserChoiceListener {
		void handlePositive();

		void handleNeutral();

		void handleNegative();
	}

	private static final String PREF_NAME = "rate_me_maybe";
	private static final String TOTAL_LAUNCHES = "total_launch_count";
	private static final String LAUNCHES_SINCE_PROMPT = "launches_since_last_prompt";
	private static final String FIRST_LAUNCH_TIME = "time_of_first_launch";
	private static final String LAST_PROMPT_TIME = "time_of_last_prompt";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";
	/**
	 * One day in milliseconds, 86,400,000, held in a long so that days times DAY is long
	 * arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences prefs;
	/**
	 * Zero until setPromptMinimums is called; with all zeros, every run is due.
	 */
	private int minLaunchesUntilInitialPrompt, minDaysUntilInitialPrompt;
	private int minLaunchesUntilNextPrompt, minDaysUntilNextPrompt;
	private boolean runWithoutPlayStore;
	private OnRMMUserChoiceListener listener;
	private String title, message, positiveBtn, neutralBtn, negativeBtn;

	public RateMeMaybe(Activity activity) {
		this.activity = activity;
		this.prefs = activity.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
	}

	public void setPromptMinimums(int minLaunchesUntilInitialPrompt, int minDaysUntilInitialPrompt,
			int minLaunchesUntilNextPrompt, int minDaysUntilNextPrompt) {
		this.minLaunchesUntilInitialPrompt = minLaunchesUntilInitialPrompt;
		this.minDaysUntilInitialPrompt = minDaysUntilInitialPrompt;
		this.minLaunchesUntilNextPrompt = minLaunchesUntilNextPrompt;
		this.minDaysUntilNextPrompt = minDaysUntilNextPrompt;
	}

	public void setRunWithoutPlayStore(boolean runWithoutPlayStore) {
		this.runWithoutPlayStore = runWithoutPlayStore;
	}

	public void setAdditionalListener(OnRMMUserChoiceListener listener) {
		this.listener = listener;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	/** %totalLaunchCount% in the message is replaced by the launches counted. */
	public void setDialogMessage(String message) {
		this.message = message;
	}

	public void setPositiveBtn(String text) {
		this.positiveBtn = text;
	}

	public void setNeutralBtn(String text) {
		this.neutralBtn = text;
	}

	public void setNegativeBtn(String text) {
		this.negativeBtn = text;
	}

	/** Counts this launch and shows the dialog when it is due. */
	public void run() {
		// Nothing is counted once the user has chosen, or when no store handles the market link
		// and runWithoutPlayStore is false.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false) || (!runWithoutPlayStore && !isPlayStoreInstalled())) {
			return;
		}
		long now = System.currentTimeMillis();
		int totalLaunches = prefs.getInt(TOTAL_LAUNCHES, 0) + 1;
		int launchesSincePrompt = prefs.getInt(LAUNCHES_SINCE_PROMPT, 0) + 1;
		// The first counted run stores now as the first-launch time; later runs read that stored
		// value back unchanged.
		long firstLaunch = prefs.getLong(FIRST_LAUNCH_TIME, now);
		// 0 means never prompted, which selects the initial minimums below.
		long lastPrompt = prefs.getLong(LAST_PROMPT_TIME, 0);
		// The counts are committed before the check, so a launch is counted even when no dialog
		// follows.
		prefs.edit().putInt(TOTAL_LAUNCHES, totalLaunches).putInt(LAUNCHES_SINCE_PROMPT, launchesSincePrompt)
				.putLong(FIRST_LAUNCH_TIME, firstLaunch).commit();

		// Example: with initial minimums of 5 launches and 0 days and counters at 4, this run
		// makes launchesSincePrompt 5; since 5 >= 5 and the elapsed time is >= 0, the prompt is
		// due.
		boolean due = lastPrompt == 0
				? launchesSincePrompt >= minLaunchesUntilInitialPrompt && now - firstLaunch >= minDaysUntilInitialPrompt * DAY
				: launchesSincePrompt >= minLaunchesUntilNextPrompt && now - lastPrompt >= minDaysUntilNextPrompt * DAY;
		if (due) {
			// Resetting the launch count and recording the time means the next prompt is measured
			// from here with the next minimums.
			prefs.edit().putInt(LAUNCHES_SINCE_PROMPT, 0).putLong(LAST_PROMPT_TIME, now).commit();
			showDialog(totalLaunches);
		}
	}

	private boolean isPlayStoreInstalled() {
		// The store counts as installed when at least one activity resolves the market link for
		// this package.
		return !activity.getPackageManager().queryIntentActivities(storeIntent("market://details?id="), 0).isEmpty();
	}

	private Intent storeIntent(String prefix) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + activity.getPackageName()));
	}

	private void showDialog(int totalLaunches) {
		new AlertDialog.Builder(activity).setTitle(title)
				.setMessage(message.replace("%totalLaunchCount%", String.valueOf(totalLaunches)))
				.setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						try {
							// Opens this app's store page; when nothing handles the market scheme,
							// the web store page is opened instead.
							activity.startActivity(storeIntent("market://details?id="));
						} catch (ActivityNotFoundException ex) {
							activity.startActivity(storeIntent("https://play.google.com/store/apps/details?id="));
						}
						if (listener != null) listener.handlePositive();
					}
				}).setNeutralButton(neutralBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Leaves DONT_SHOW_AGAIN unset, so a later run can ask again.
						if (listener != null) listener.handleNeutral();
					}
				}).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						if (listener != null) listener.handleNegative();
					}
				}).show();
	}
}
