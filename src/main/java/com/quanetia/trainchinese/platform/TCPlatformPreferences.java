/*
 * Wraps Android SharedPreferences with typed getters and a chainable Editor. getDefaultShared
 * builds one static instance over the default preferences on its first call and returns that
 * instance afterwards, ignoring any later context. Writes go through edit(), then the put or
 * remove calls, then commit().
 */
package com.quanetia.trainchinese.platform;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TCPlatformPreferences {
	
	/**
	 * Public and assignable, so other code can replace or reset it; null means not yet created.
	 */
	public static TCPlatformPreferences sharedDefaultPreferences = null;
	
	public static TCPlatformPreferences getDefaultShared(TCPlatformContext context) {
		if(sharedDefaultPreferences == null)
			sharedDefaultPreferences = new TCPlatformPreferences(
				PreferenceManager.getDefaultSharedPreferences(context.getAndroidContext()));
		return sharedDefaultPreferences;
	}
	
	SharedPreferences prefs;
	
	public TCPlatformPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public Editor edit() {
		// Changes made through the returned Editor take effect only after its commit().
		return new Editor(prefs.edit());
	}
	
	public String getString(String key, String defaultValue) {
		// Each getter returns the given default when the key is absent.
		return prefs.getString(key, defaultValue);
	}
	
	public int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return prefs.getLong(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}
	
	public boolean contains(String key) {
		return prefs.contains(key);
	}
	
	public class Editor {
		
		SharedPreferences.Editor editor;
		
		public Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}
		
		public Editor putString(String key, String value) {
			editor.putString(key, value);
			return this;
		}
		
		public Editor putInt(String key, int value) {
			editor.putInt(key, value);
			return this;
		}
		
		public Editor putLong(String key, long value) {
			editor.putLong(key, value);
			return this;
		}
		
		public Editor putBoolean(String key, boolean value) {
			editor.putBoolean(key, value);
			return this;
		}
		
		public Editor remove(String key) {
			editor.remove(key);
			return this;
		}
		
		public void commit() {
			// The boolean result of the underlying commit is not passed on.
			editor.commit();
		}
		
	}
	
}
