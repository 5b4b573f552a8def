/*
 * Shows one app's usage-limit window in two 24-hour pickers, prefilled from shared preferences
 * under keys that are prefixed with that app's package. The getters return the pickers' current
 * values, which the user may have edited, not the stored ones.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.widget.RelativeLayout;

import com.galverix.eyecare.R;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.Constants;

/**
 * Shows the usage-limit hours of one app, read from "com.galverix.eyecare.settings". Nothing is
 * saved here; callers read the getters.
 */
public class UsageLimitHoursView extends RelativeLayout {
	private android.widget.TimePicker fromTime;
	private android.widget.TimePicker toTime;

	public UsageLimitHoursView(Context context, String appPackage) {
		super(context);
		init(context, appPackage);
	}

	
	private void init(Context context, String appPackage) {
		inflate(context, R.layout.limit_usage_hours, this);
		SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME); 
		// The keys are the package, a dash and the constant, so each app keeps its own four
		// values. The default window, used when nothing is stored for that app, is 23:00 to 06:00.
		int intFromHour = sharedPref.getInt(appPackage + "-" + Constants.FROM_TO_FROM_HOUR, 23);
		int intFromMinute = sharedPref.getInt(appPackage + "-" + Constants.FROM_TO_FROM_MINUTE, 0);
		int intToHour = sharedPref.getInt(appPackage + "-" + Constants.FROM_TO_TO_HOUR, 6);
		int intToMinute = sharedPref.getInt(appPackage + "-" + Constants.FROM_TO_TO_MINUTE, 0);
		
		// Unlike AutoReadmodeHoursView, there is no enable checkbox, so both pickers stay enabled.
		fromTime = (android.widget.TimePicker)findViewById(R.id.fromPicker);
		toTime = (android.widget.TimePicker)findViewById(R.id.toPicker);
		
		fromTime.setIs24HourView(true);
		toTime.setIs24HourView(true);
		
		fromTime.setCurrentHour(intFromHour);
		fromTime.setCurrentMinute(intFromMinute);
		
		toTime.setCurrentHour(intToHour);
		toTime.setCurrentMinute(intToMinute);
	}
	
	public int getFromHour() {
		return fromTime.getCurrentHour();
	}
	
	public int getFromMinute() {
		return fromTime.getCurrentMinute();
	}
	
	public int getToHour() {
		return toTime.getCurrentHour();
	}
	
	public int getToMinute() {
		return toTime.getCurrentMinute();
	}

}
