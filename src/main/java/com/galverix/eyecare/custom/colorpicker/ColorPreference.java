/*
 * Lets the user pick a colour preference from a fixed row of swatches. A tap saves that colour
 * through onPersist and closes the dialog at once, so the dialog has no OK button. The default
 * comes from a colour string in the preference XML.
 */
package com.galverix.eyecare.custom.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.galverix.eyecare.custom.IntDialogPreference;

/**
 * An int colour preference: its dialog shows one swatch a colour, and a tap on one keeps it.
 */
public class ColorPreference extends IntDialogPreference {
	/**
	 * The swatch colours, in the order they appear.
	 */
	private static final int[] COLORS = { 0xFF33B5E5, 0xFFFFB300, 0xFFFF6F00, 0xFFD32F2F, 0xFF5D4037, 0xFF424242 };

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With no OK button, tapping a swatch is the only way to save.
		setPositiveButtonText(null);
	}

	public int getValue() {
		return value;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Takes what Color.parseColor takes, e.g. "#RRGGBB"; an unparseable default throws
		// IllegalArgumentException.
		return Color.parseColor(a.getString(index));
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout swatches = new LinearLayout(getContext());
		// 48 dp in pixels, e.g. 96 at density 2.0.
		int size = (int) (48 * getContext().getResources().getDisplayMetrics().density);
		for (final int color : COLORS) {
			View swatch = new View(getContext());
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPersist(color);
					getDialog().dismiss();
				}
			});
			// Weight 1 lets the swatches share the row's width equally.
			swatches.addView(swatch, new LinearLayout.LayoutParams(size, size, 1));
		}
		return swatches;
	}
}
