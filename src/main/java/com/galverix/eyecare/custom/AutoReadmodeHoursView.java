/*
 * Loads the read-mode auto-start window and flag from shared preferences into two 24-hour pickers
 * and a checkbox, and reports whatever the user has set through the getters. Everything happens in
 * init, which both constructors call: it inflates the layout, reads stored values (20:00 to 06:00
 * when nothing is stored), fills the pickers and ties their enabled state to the checkbox.
 * setEnable can later force the checkbox on and remove it from the layout.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.galverix.eyecare.R;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.Constants;

/**
 * Shows the read-mode auto-start hours loaded from the "com.galverix.eyecare.settings" preferences.
 * Nothing is saved here; callers read the getters.
 */
public class AutoReadmodeHoursView extends RelativeLayout {
	private android.widget.TimePicker fromTime;
	private android.widget.TimePicker toTime;
	
	private CheckBox isEnable;

	public AutoReadmodeHoursView(Context context) {
		super(context);
		init(context, true);
	}

	public AutoReadmodeHoursView(Context context, boolean enableCheckBox) {
		super(context);
		init(context, enableCheckBox);
	}
	
	private void init(Context context, boolean enableCheckbox) {
		inflate(context, R.layout.readmode_autostart_hours, this);
		
		isEnable = (CheckBox)findViewById(R.id.check_enable_auto_readmode);
		
		
		SharedPrefWrapper sharedPref = new SharedPrefWrapper(context, Constants.SHARED_PREFERENCE_NAME); 
		
		// With the checkbox turned off it stays invisible but still takes up layout space
		// (INVISIBLE, not GONE), and it is forced to checked so the pickers are enabled and
		// isEnableAutoStart returns true.
		if (!enableCheckbox) {
			isEnable.setVisibility(View.INVISIBLE);
			isEnable.setChecked(true);
		}
		
		int fromHour = sharedPref.getInt(Constants.KEY_READMODE_FROM_HOUR, 20);
		int fromMinute = sharedPref.getInt(Constants.KEY_READMODE_FROM_MINUTE, 0);
		int toHour = sharedPref.getInt(Constants.KEY_READMODE_TO_HOUR, 6);
		int toMinute = sharedPref.getInt(Constants.KEY_READMODE_TO_MINUTE, 0);
		
		// The stored auto-start flag is read only when the checkbox is shown; otherwise the forced
		// check above stands.
		if (enableCheckbox)
			isEnable.setChecked(sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false));
		
		fromTime = (android.widget.TimePicker)findViewById(R.id.fromPicker);
		toTime = (android.widget.TimePicker)findViewById(R.id.toPicker);
		
		fromTime.setIs24HourView(true);
		toTime.setIs24HourView(true);
		
		// The listener is attached only after this point, so the enabled state that results from
		// the setChecked calls above must be copied to the pickers by hand here.
		fromTime.setEnabled(isEnable.isChecked());
		toTime.setEnabled(isEnable.isChecked());
		
		fromTime.setCurrentHour(fromHour);
		fromTime.setCurrentMinute(fromMinute);
		
		toTime.setCurrentHour(toHour);
		toTime.setCurrentMinute(toMinute);
		
		// pickers follow the enable checkbox
		isEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fromTime.setEnabled(isChecked);
				toTime.setEnabled(isChecked);
			}
		});
	}
	
	/**
	 * setChecked runs after the listener is attached, so it also enables both pickers; passing
	 * false changes nothing.
	 */
	public void setEnable(boolean value) {
		if(value) {
			isEnable.setChecked(true);
			isEnable.setVisibility(View.GONE);
			
		}
	}
	
	public boolean isEnableAutoStart() {
		return isEnable.isChecked();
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
