/*
 * Lets the user set one app's usage limit, writing each change to the shared settings the moment
 * it is made, with no save button. initActivity reads the package from the "key" extra, and key()
 * builds every setting name from it, so each app's limits live under their own names. The radio
 * group decides which button is live: the from-to type enables the hours dialog, and any other
 * type enables the minutes dialog. The minutes dialog picks its key from the type saved when it
 * opens, so total-daytime and total-launch-time limits are kept apart.
 */
package com.galverix.eyecare.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.custom.UsageLimitHoursView;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.Constants;

/**
 * The usage limit of one app, the package in the "key" extra: on or off, its type, and its hours
 * or minutes, each saved with sync so that the accessibility service reads them.
 */
public class LimitUsageSettingActivity extends BaseActivity {

	private String appPackage;
	private SharedPrefWrapper sharedPref;
	private Button hoursButton;
	private Button minutesButton;

	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_limit_usage_setting);
		setTitle(getIntent().getStringExtra("title"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be read before any key() call below, since every setting name is prefixed with this
		// package; a missing extra gives names starting with "null-".
		appPackage = getIntent().getStringExtra("key");
		sharedPref = ((EyeCareApp) getApplication()).getSharedPrefWrapper();

		CheckBox enable = (CheckBox) findViewById(R.id.enable_limit_usage);
		// The saved state is set before the listener is attached, so showing the screen writes
		// nothing back.
		enable.setChecked(sharedPref.getBoolean(key(Constants.KEY_ENABLE_USAGE_LIMIT), false));
		enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sharedPref.putBoolean(key(Constants.KEY_ENABLE_USAGE_LIMIT), isChecked, true);
			}
		});

		hoursButton = (Button) findViewById(R.id.limit_hours);
		hoursButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHoursDialog();
			}
		});
		minutesButton = (Button) findViewById(R.id.limit_minutes);
		minutesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMinutesDialog();
			}
		});

		// the radio buttons' ids are named after the limit types; the type shown is saved
		RadioGroup limitType = (RadioGroup) findViewById(R.id.limit_usage_type);
		// The listener is attached before check() below so that the first check fires it: that
		// saves the type and sets both buttons' enabled states for the opening screen.
		limitType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String type = getResources().getResourceEntryName(checkedId);
				sharedPref.putString(key(Constants.KEY_USAGE_LIMIT_TYPE), type, true);
				// Exactly one of the two buttons is enabled at any time.
				hoursButton.setEnabled(Constants.LIMIT_TYPE_FROM_TO.equals(type));
				minutesButton.setEnabled(!Constants.LIMIT_TYPE_FROM_TO.equals(type));
			}
		});
		// With no saved type, from-to is checked, and through the listener it is then saved, so
		// the first visit always stores a type.
		String type = sharedPref.getString(key(Constants.KEY_USAGE_LIMIT_TYPE), null);
		// getIdentifier turns the type name back into the radio button's id, the reverse of
		// getResourceEntryName in the listener.
		limitType.check(getResources().getIdentifier(type == null ? Constants.LIMIT_TYPE_FROM_TO : type, "id",
				getPackageName()));
	}

	/**
	 * Prefixes a setting name with the app's package, e.g. package "a.b" and name "limit" give
	 * "a.b-limit", so the same names serve every app.
	 */
	private String key(String name) {
		return appPackage + "-" + name;
	}

	/**
	 * The total-daytime type uses the daytime limit key; any other saved type, or none, uses the
	 * launch-time key.
	 */
	private String minutesKey() {
		return key(Constants.LIMIT_TYPE_TOTAL_DAYTIME.equals(sharedPref.getString(key(Constants.KEY_USAGE_LIMIT_TYPE), null))
				? Constants.TOTAL_DAYTIME_LIMIT : Constants.TOTAL_LAUNCHTIME_LIMIT);
	}

	private void showHoursDialog() {
		// The view is given the package; its four getters are read only when OK is pressed, and
		// Cancel saves nothing.
		final UsageLimitHoursView messageView = new UsageLimitHoursView(this, appPackage);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.limit_hours);
		builder.setView(messageView);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sharedPref.putInt(key(Constants.FROM_TO_FROM_HOUR), messageView.getFromHour(), true);
				sharedPref.putInt(key(Constants.FROM_TO_FROM_MINUTE), messageView.getFromMinute(), true);
				sharedPref.putInt(key(Constants.FROM_TO_TO_HOUR), messageView.getToHour(), true);
				sharedPref.putInt(key(Constants.FROM_TO_TO_MINUTE), messageView.getToMinute(), true);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void showMinutesDialog() {
		// The key is fixed when the dialog opens, so OK writes to the limit of the type current at
		// that moment.
		final String minutesKey = minutesKey();
		final EditText minutes = new EditText(this);
		minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Shows the stored minutes, or 0 when none are stored.
		minutes.setText(String.valueOf(sharedPref.getInt(minutesKey, 0)));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(R.string.limit_minutes);
		builder.setView(minutes);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The number input type keeps typing to digits, but an empty field or a number
					// too large for an int still throws and is caught below.
					sharedPref.putInt(minutesKey, Integer.parseInt(minutes.getText().toString()), true);
				} catch (NumberFormatException ex) {
					// nothing typed: the limit stays as it was
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	// support back button
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Goes up to this activity's declared parent, and finish then ends this screen.
			NavUtils.navigateUpFromSameTask(this);
			finish();
			return true;
		}
		// Any other item is left to the base class.
		return super.onOptionsItemSelected(item);
	}
}
