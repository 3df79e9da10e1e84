/*
 * Reads device and app details on each call from Build, the Context and the default Locale. Only
 * the first session flag is fixed, at construction.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device and the app. Whether this is the device's first session is read once,
 * when the service starts, and remembered in SharedPreferences for later sessions.
 */
public class SystemInfo {

	private static final String PREFERENCES = "com.dorvilor.systeminfo";
	private static final String HAD_SESSION = "had_session";

	private final Context context;
	private final boolean firstSession;

	public SystemInfo(Context context) {
		this.context = context;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The flag is written right after it is read, so only the first SystemInfo built on an
		// install sees true; later ones, even in the same process, see false.
		this.firstSession = !preferences.getBoolean(HAD_SESSION, false);
		preferences.edit().putBoolean(HAD_SESSION, true).apply();
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getAndroidOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getOsName() {
		return "Android";
	}

	public String getTabletOrPhone() {
		// Masks out the size bits: LARGE and XLARGE count as Tablet, while SMALL, NORMAL and
		// undefined count as Phone.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone";
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ArtisanDebug.e("App version not found", e);
			// Null when the package manager does not know this package name.
			return null;
		}
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public boolean isFirstSession() {
		return firstSession;
	}
}
