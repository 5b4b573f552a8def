/*
 * Edits an int preference with a SeekBar shown in a dialog, saving the bar's position through
 * onPersist only when the dialog closes with OK. The bar's upper end comes from the android:max
 * attribute in the preference XML.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int preference set with a SeekBar from 0 to android:max; the summary shows the value.
 */
public class SeekBarPreference extends IntDialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final int max;
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults to 100 when the XML gives no android:max.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing default gives 0; this value reaches the base class's onSetInitialValue.
		return a.getInt(index, 0);
	}

	@Override
	protected View onCreateDialogView() {
		// A new bar is made each time the dialog opens, starting at the stored value.
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel leaves value as it was.
		if (positiveResult) {
			onPersist(seekBar.getProgress());
		}
	}

	@Override
	public CharSequence getSummary() {
		// onPersist calls notifyChanged, so the summary is redrawn with the new value.
		return String.valueOf(value);
	}
}
