package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd: there is no ad network here, so a requested ad
 * stays loading, never loads and shows nothing.
 */
public class InterstitialAd {
	private String adUnitId;
	private AdListener adListener;
	private boolean loading;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
