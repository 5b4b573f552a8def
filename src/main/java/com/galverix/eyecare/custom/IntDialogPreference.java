package com.galverix.eyecare.custom;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A dialog preference that keeps an int: its default is persisted at first, and a value handed to
 * onPersist is kept once the change listener agrees.
 */
public abstract class IntDialogPreference extends DialogPreference implements Persistable {
	protected int value;

	public IntDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		persistInt(value);
	}

	@Override
	public void onPersist(int newValue) {
		if (callChangeListener(newValue)) {
			value = newValue;
			persistInt(newValue);
			notifyChanged();
		}
	}
}
