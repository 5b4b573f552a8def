package com.galverix.eyecare.utils;

import android.graphics.drawable.Drawable;

/**
 * One installed package as CommonUtils.getInstalledApps describes it.
 */
public class PInfo {
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
}
