package com.google.android.gms.ads.purchase;

/**
 * Stand-in for Google Mobile Ads' purchase listener; the ads stand-in never calls it.
 */
public interface PlayStorePurchaseListener {
	boolean isValidPurchase(String productId);

	void onInAppPurchaseFinished(InAppPurchaseResult result);
}
