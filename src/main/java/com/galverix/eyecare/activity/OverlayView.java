package com.galverix.eyecare.activity;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The read-mode filter that EyeCareService lays over the whole screen; the service sets its colour
 * and opacity.
 */
public class OverlayView extends FrameLayout {
	public OverlayView(Context context) {
		super(context);
	}
}
