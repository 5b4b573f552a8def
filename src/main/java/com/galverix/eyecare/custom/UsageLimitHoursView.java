package com.galverix.eyecare.custom;

import android.content.Context;
import android.widget.RelativeLayout;

import com.galverix.eyecare.R;
import com.galverix.eyecare.provider.SharedPrefWrapper;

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
		SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, "com.galverix.eyecare.settings"); 
		// Keys are the package name plus "-", e.g. "a.b-from_hour", so each app has its own hours.
		// The defaults, 23:00 to 06:00, span midnight.
		int intFromHour = sharedPref.getInt(appPackage + "-" + "from_hour", 23);
		int intFromMinute = sharedPref.getInt(appPackage + "-" + "from_minute", 0);
		int intToHour = sharedPref.getInt(appPackage + "-" + "to_hour", 6);
		int intToMinute = sharedPref.getInt(appPackage + "-" + "to_minute", 0);
		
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
