package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served here): no ad ever loads,
 * so nothing calls it.
 */
public abstract class AdListener {
	public void onAdLoaded() {
	}
}
