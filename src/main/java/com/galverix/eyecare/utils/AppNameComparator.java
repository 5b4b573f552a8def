/*
 * Orders ApplicationInfo entries case-insensitively by their name field, by comparing upper-cased
 * copies.
 */
package com.galverix.eyecare.utils;

import android.content.pm.ApplicationInfo;

import java.util.Comparator;

public class AppNameComparator implements Comparator<ApplicationInfo> {

	@Override
	public int compare(ApplicationInfo app1, ApplicationInfo app2) {
		return app1.name.toUpperCase().compareTo(app2.name.toUpperCase());
	}
}
