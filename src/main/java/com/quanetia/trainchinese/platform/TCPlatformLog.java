/*
 * Static pass-throughs to Android's Log at warning and error level, taking a tag, a message and
 * optionally a throwable.
 */
package com.quanetia.trainchinese.platform;

import android.util.Log;

/**
 * The app's log, written to the platform's log.
 */
public class TCPlatformLog {

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable throwable) {
		Log.e(tag, message, throwable);
	}
}
