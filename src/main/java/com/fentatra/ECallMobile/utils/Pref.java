/*
 * Reads and writes string, int and boolean settings through static synchronized methods. A string
 * key that Config.getSecuredKeyValueTypes reports as secured goes through CryptLib: it is
 * encrypted before being written and decrypted after being read, with the key text built from
 * Config.getPrefDynamicEncryptionKey. Every write uses commit, so a setter returns only after the
 * value has been written to disk.
 */
package com.fentatra.ECallMobile.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Static access to the "prefECALL" file, opened in MODE_PRIVATE. Each method opens the file,
 * uses it, and clears the shared field. The class lock ensures two threads never use that field at
 * once.
 */
public class Pref {
	/**
	 * Set by openPref and read straight after it inside the same synchronized method, so any
	 * method using it must call openPref first.
	 */
	private static SharedPreferences preferences;

	public static synchronized void openPref(Context context) {
		preferences = context.getSharedPreferences("prefECALL", Context.MODE_PRIVATE);
	}

	public static synchronized void setStringValue(Context context, String key, String value) {
		// For a secured key, the whole write is handed to setStringValueSecure and this method
		// writes nothing itself.
		if (Config.getSecuredKeyValueTypes(key)) {
			setStringValueSecure(context, key, value);
		} else {
			Pref.openPref(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key, value);
			editor.commit();
			preferences = null;
		}
	}

	private static synchronized void setStringValueSecure(Context context, String key, String value) {
		try {
			CryptLib _crypt = new CryptLib();
			// The key bytes are decoded as UTF-8 text before being passed to CryptLib, matching
			// the decoding in getStringValueSecure.
			value = _crypt.encryptPlainTextWithRandomIV(value, new String(Config.getPrefDynamicEncryptionKey(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("setStringValueSecured:", String.valueOf(value));
		Pref.openPref(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
		preferences = null;
	}

	public static synchronized void setIntValue(Context context, String key, int value) {
		Pref.openPref(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
		preferences = null;
	}

	public static synchronized void setBooleanValue(Context context, String key, boolean value) {
		Pref.openPref(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
		preferences = null;
	}

	public static synchronized String getStringValue(Context context, String key, String default_value) {
		Pref.openPref(context);
		String returnString = preferences.getString(key, default_value);
		preferences = null;

		// For a secured key, getStringValueSecure reads the same entry again, using the text just
		// read as its default. Both reads return the stored text, or default_value when the key is
		// absent, so a missing secured key passes default_value to the decrypt call.
		if (Config.getSecuredKeyValueTypes(key)) {
			returnString = getStringValueSecure(context, key, returnString);
		}
		return returnString;
	}

	private static synchronized String getStringValueSecure(Context context, String key, String default_value) {
		Pref.openPref(context);
		String returnString = preferences.getString(key, default_value);
		preferences = null;

		Log.d("getStringValueSecured:", String.valueOf(returnString));
		try {
			CryptLib _crypt = new CryptLib();
			// Decrypts with the same UTF-8 key text that setStringValueSecure uses, so both must
			// get equal bytes from Config.getPrefDynamicEncryptionKey.
			returnString = _crypt.decryptCipherTextWithRandomIV(returnString, new String(Config.getPrefDynamicEncryptionKey(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnString;
	}

	public static synchronized int getintValue(Context context, String key, int default_value) {
		Pref.openPref(context);
		// Returns default_value when the key is absent; a key stored under another type makes
		// getInt throw ClassCastException.
		int returnVal = preferences.getInt(key, default_value);
		preferences = null;
		return returnVal;
	}

	public static synchronized boolean getBooleanValue(Context context, String key, boolean default_value) {
		Pref.openPref(context);
		boolean returnVal = preferences.getBoolean(key, default_value);
		preferences = null;
		return returnVal;
	}

	/**
	 * Removes every key in the file, secured ones included, and commits synchronously.
	 */
	public static synchronized void clearPref(Context context) {
		Pref.openPref(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
