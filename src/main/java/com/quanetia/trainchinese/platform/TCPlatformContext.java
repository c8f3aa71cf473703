/*
 * Gives shared code one interface for reaching Android resources, strings, private directories and
 * the language code, whether it is backed by an activity, a service or any other Context. The
 * nested Implementation class holds static helpers that read device and package details through a
 * TCPlatformContext. It also builds a thin wrapper that turns a plain Context into one. The
 * language code and the app version string both come from the same R.string.language_code
 * resource.
 */
package com.quanetia.trainchinese.platform;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.quanetia.trainchinese.ru.R;

import java.io.File;

/**
 * Implementations must return a usable Context from getAndroidContext, since the static helpers
 * below go through it.
 */
public interface TCPlatformContext {

	//PREFERENCES
	public final static int MODE_PRIVATE = Context.MODE_PRIVATE;

	// DICTIONARY
	public static final int MAX_DICTIONARY_SEARCH_RESULTS = 50;

	// PORTAL SWITCHER
	public static final boolean RETRY_SYNCH_WITH_HTTPS = true;



	/**
	 * Returns the Android context associated with the platform context.
	 */
	public Context getAndroidContext();

	public CharSequence getText(int i);

	public String getString(int i, Object ... args);

	public String getString(int i);

	public File getDir(final String key, final int mode);

	/**
	 * Returns language code, like 'en' or 'ru' etc
	 */
	public String getLanguageCode();
	
	
	/**
	 * Static helpers; each takes the context it needs as an argument and keeps no state of its
	 * own.
	 */
	class Implementation {

		/**
		 * Retrieves.. the device class
		 */
		public static String getDeviceClass(TCPlatformContext c) {
			// Joins release, manufacturer and model with semicolons, then swaps every space for a
			// dash, so release 13, manufacturer X and model "Y Z" give "android;13;X;Y-Z".
			return ("android;" + Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + ";" + Build.MODEL).replace(" ","-");
		}

		public static boolean getDeviceIsEmulator() {
			// True only when Build.HARDWARE contains one of the two listed substrings.
			return Build.HARDWARE.contains("golfdish") || Build.HARDWARE.contains("ranchu");
		}

		/**
		 * Returns this app's version
		 */
		public static String getAppVersion(TCPlatformContext c) {
			try {
				Context context = c.getAndroidContext();
				// The language code is appended straight after the version name with no separator,
				// so version "2.5" with code "ru" gives "2.5ru".
				return context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName
						+
						context.getString(R.string.language_code);
			} catch (PackageManager.NameNotFoundException e) {
				// Reached only if the package manager cannot find this app's own package name.
				return "unknown";
			}
		}

		
		/**
		 * Returns an (anonymous) implementation of an TCPlatformContext for working on a given Static Context
		 */
		public static TCPlatformContext platformContextFromContext(final Context context) {
			// A null Context yields null rather than a wrapper, so callers must check the result.
			if (context == null) return null;
			// Each method forwards to the captured context; no values are cached.
			return new TCPlatformContext() {

				@Override
				public Context getAndroidContext() {
					return context;
				}

				@Override
				public CharSequence getText(int i) {
					return context.getText(i);
				}

				@Override
				public String getString(int i, Object... args) {
					return context.getString(i, args);
				}

				@Override
				public String getString(int i) {
					return context.getString(i);
				}

				@Override
				public File getDir(String key, int mode) {
					return context.getDir(key, mode);
				}

				@Override
				public String getLanguageCode() {
					return context.getString(R.string.language_code);
				}
			};
		}

	}
}
