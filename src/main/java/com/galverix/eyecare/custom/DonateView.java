package com.galverix.eyecare.custom;

import android.content.Context;
import android.widget.RelativeLayout;

import com.galverix.eyecare.R;

/**
 * The donate dialog's content: one radio button a SKU, each with that SKU as its id's entry name.
 */
public class DonateView extends RelativeLayout {
	public DonateView(Context context) {
		super(context);
		inflate(context, R.layout.donate, this);
	}
}
