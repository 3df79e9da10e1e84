/*
 * Static wrappers that log at debug, info, warning and error level under the tag Artisan.
 * Overloads take another tag or, for errors, a Throwable whose stack trace Log adds.
 */
package com.dorvilor.utils;

import android.util.Log;

/**
 * The library's logging, over android.util.Log with one default tag.
 */
public class ArtisanDebug {

	private static final String TAG = "Artisan";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable throwable) {
		Log.e(TAG, msg, throwable);
	}
}
