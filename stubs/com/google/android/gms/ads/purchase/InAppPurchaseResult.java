package com.google.android.gms.ads.purchase;

import android.content.Intent;

/**
 * Stand-in for Google Mobile Ads' in-app purchase result; the ads stand-in never makes one.
 */
public interface InAppPurchaseResult {
	int getResultCode();

	String getProductId();

	Intent getPurchaseData();

	void finishPurchase();
}
