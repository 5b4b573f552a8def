/*
 * Caches settings in a process-wide static map and mirrors writes to a named private
 * SharedPreferences file and to the EyeCare content provider through ProviderUtils. The typed
 * getters check the cache first and otherwise query the provider, never the SharedPreferences
 * file, then cache what they read. The setters commit to SharedPreferences and, when syncing,
 * insert into the provider and replace the cache entry. Keys in EyeCareApp.prefNotSync skip the
 * cache on reads, so each read of them goes to the provider.
 */
package com.galverix.eyecare.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Wrapper of shared Preferences
 */
public class SharedPrefWrapper {
	/**
	 * Used for every provider query and insert, not only for opening the preferences file.
	 */
	private Context ctx;
	/**
	 * Static, so all instances share one cache whatever their file name; each value is boxed in
	 * the type of the call that stored it (String, Boolean, Integer, Long, Float or HashSet).
	 */
	public static HashMap<String, Object> cachedSettings = new HashMap<String, Object>();
	public SharedPreferences sharedPref;
	
	public SharedPrefWrapper(Context _ctx, String name) {
		try {
			this.ctx = _ctx;
			// If this throws, the stack trace is printed and sharedPref stays null.
			this.sharedPref = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * To get setting from cached or database
	 */
	public String getString(String key, String defValue) {
		String value = null;
		// A cache hit needs the key to be outside prefNotSync and to have a non-null cached value;
		// a null entry counts as a miss and is fetched again.
		if(!EyeCareApp.prefNotSync.contains(key) && SharedPrefWrapper.cachedSettings != null && SharedPrefWrapper.cachedSettings.containsKey(key) && SharedPrefWrapper.cachedSettings.get(key) != null) {
			LogUtils.d("get cached: " + key + "=" + SharedPrefWrapper.cachedSettings.get(key));
			value = SharedPrefWrapper.cachedSettings.get(key).toString();
		} else {
			// On a miss the provider lookup falls back to defValue itself, and that result,
			// default included, is cached, so later reads keep returning it until a synced put
			// replaces it.
			value = ProviderUtils.getPreference(ctx, key, defValue);
			LogUtils.d("set cached: " + key + "=" + value);
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
		return value;
	}
	
	public Boolean getBoolean(String key, boolean defValue) {
		Boolean value = null;
		if(!EyeCareApp.prefNotSync.contains(key) && SharedPrefWrapper.cachedSettings != null && SharedPrefWrapper.cachedSettings.containsKey(key) && SharedPrefWrapper.cachedSettings.get(key) != null) {
			LogUtils.d("get cached: " + key + "=" + SharedPrefWrapper.cachedSettings.get(key));
			// The cached object is cast directly, so it must have been stored as a Boolean by this
			// getter or by a putBoolean call.
			value = (Boolean) SharedPrefWrapper.cachedSettings.get(key);
		} else {
			String defaultValue = String.valueOf(defValue);
			// Only the exact string "true" gives true; e.g. a stored "TRUE" or "1" gives false,
			// and a missing row gives defValue through its string form.
			value = ProviderUtils.getPreference(ctx, key, defaultValue).equals("true");
			SharedPrefWrapper.cachedSettings.put(key, value);
			LogUtils.d("set cached: " + key + "=" + value);
		}
		return value;
	}
	
	public int getInt(String key, int defValue) {
		int value = 0;
		if(!EyeCareApp.prefNotSync.contains(key) && SharedPrefWrapper.cachedSettings != null && SharedPrefWrapper.cachedSettings.containsKey(key) && SharedPrefWrapper.cachedSettings.get(key) != null) {
			// Calling toString before parsing accepts either an Integer or a numeric String cached
			// under this key.
			value = Integer.parseInt(SharedPrefWrapper.cachedSettings.get(key).toString());
		} else {
			String defaultValue = String.valueOf(defValue);
			// The default travels as text, e.g. 5 becomes "5" and parses back to 5; a non-numeric
			// stored value throws NumberFormatException out of this method.
			value = Integer.parseInt(ProviderUtils.getPreference(ctx, key, defaultValue));
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
		return value;
	}
	
	public long getLong(String key, long defValue) {
		long value = 0;
		if(!EyeCareApp.prefNotSync.contains(key) && SharedPrefWrapper.cachedSettings != null && SharedPrefWrapper.cachedSettings.containsKey(key) && SharedPrefWrapper.cachedSettings.get(key) != null) {
			value = Long.parseLong(SharedPrefWrapper.cachedSettings.get(key).toString());
		} else {
			String defaultValue = String.valueOf(defValue);
			value = Long.parseLong(ProviderUtils.getPreference(ctx, key, defaultValue));
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
		return value;
	}
	
	public float getFloat(String key, float defValue) {
		float value = 0;
		if(!EyeCareApp.prefNotSync.contains(key) && SharedPrefWrapper.cachedSettings != null && SharedPrefWrapper.cachedSettings.containsKey(key) && SharedPrefWrapper.cachedSettings.get(key) != null) {
			value = Float.parseFloat(SharedPrefWrapper.cachedSettings.get(key).toString());
		} else {
			String defaultValue = String.valueOf(defValue);
			value = Float.parseFloat(ProviderUtils.getPreference(ctx, key, defaultValue));
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
		return value;
	}
	
	/**
	 * Save a setting; also to cache and database when useCachedAndSync is set
	 */
	public void putString(String key, String value, boolean useCachedAndSync) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString(key, value);
		// commit writes synchronously, so SharedPreferences holds the value before the provider
		// insert and the cache update run.
		prefEditor.commit();
		// Without the flag the value lands only in SharedPreferences, which the getters never
		// read, so they keep returning the cached or provider value.
		if(useCachedAndSync) {
			ProviderUtils.setPreference(ctx, key, value);
			SharedPrefWrapper.cachedSettings.remove(key);
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putString(key, value);
		prefEditor.commit();
		ProviderUtils.setPreference(ctx, key, value);
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	public void putStringSet(String key, HashSet<String> value, boolean useCachedAndSync) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putStringSet(key, value);
		prefEditor.commit();
		if(useCachedAndSync) {
			// The provider stores the set's toString text, e.g. "[a, b]", while the cache keeps
			// the HashSet itself, so getString on a cache hit returns the same text.
			ProviderUtils.setPreference(ctx, key, value.toString());
			SharedPrefWrapper.cachedSettings.remove(key);
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
	}
	
	public void putStringSet(String key, HashSet<String> value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putStringSet(key, value);
		prefEditor.commit();
		ProviderUtils.setPreference(ctx, key, value.toString());
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	/**
	 * Save a setting; also to cache and database when useCachedAndSync is set
	 */
	public void putInt(String key, int value, boolean useCachedAndSync) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt(key, value);
		prefEditor.commit();
		if(useCachedAndSync) {
			ProviderUtils.setPreference(ctx, key, String.valueOf(value));
			SharedPrefWrapper.cachedSettings.remove(key);
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putInt(key, value);
		prefEditor.commit();	
		ProviderUtils.setPreference(ctx, key, String.valueOf(value));
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	/**
	 * There is no form with a flag, so a long is always synced to the provider and the cache.
	 */
	public void putLong(String key, long value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putLong(key, value);
		prefEditor.commit();
		ProviderUtils.setPreference(ctx, key, String.valueOf(value));
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	public void putFloat(String key, float value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putFloat(key, value);
		prefEditor.commit();
		ProviderUtils.setPreference(ctx, key, String.valueOf(value));
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	public void putBoolean(String key, boolean value, boolean useCachedAndSync) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(key, value);
		prefEditor.commit();
		if(useCachedAndSync) {
			ProviderUtils.setPreference(ctx, key, String.valueOf(value));
			SharedPrefWrapper.cachedSettings.remove(key);
			SharedPrefWrapper.cachedSettings.put(key, value);
		}
	}
	
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		prefEditor.putBoolean(key, value);
		prefEditor.commit();
		ProviderUtils.setPreference(ctx, key, String.valueOf(value));
		SharedPrefWrapper.cachedSettings.remove(key);
		SharedPrefWrapper.cachedSettings.put(key, value);
	}
	
	/**
	 * Writes made through this editor bypass both the provider and the cache.
	 */
	public SharedPreferences.Editor getEditor() {
		return sharedPref.edit();
	}
	
}
