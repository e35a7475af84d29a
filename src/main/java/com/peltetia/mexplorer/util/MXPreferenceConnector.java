/*
 * Keeps the library's settings in one SharedPreferences file, opened in private mode under a fixed
 * name, and offers a read and write pair for each of String, boolean, int, float and long. Every
 * write takes a new editor from getPreferences and calls commit, and every read takes the default
 * returned for a missing key.
 */
package com.peltetia.mexplorer.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in one private preferences file. Writes are committed at once.
 */
public class MXPreferenceConnector {

	/**
	 * Every reader and writer goes through this name, so changing it leaves values stored under
	 * the old name unread.
	 */
	private static final String PREF_NAME = "MEXPLORER_PREFERENCES";

	/**
	 * Private mode keeps the file readable only by this app.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	public static void writeString(Context context, String key, String value) {
		// A null value removes the key, so a later readString returns its default instead of a
		// stored null.
		if (value == null) {
			getEditor(context).remove(key).commit();
		} else {
			getEditor(context).putString(key, value).commit();
		}
	}

	/**
	 * A key must be read with the type it was written with; the typed getters throw
	 * ClassCastException when the stored value is of another type.
	 */
	public static String readString(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static void writeBoolean(Context context, String key, boolean value) {
		getEditor(context).putBoolean(key, value).commit();
	}

	public static boolean readBoolean(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void writeInteger(Context context, String key, int value) {
		getEditor(context).putInt(key, value).commit();
	}

	public static int readInteger(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void writeFloat(Context context, String key, float value) {
		getEditor(context).putFloat(key, value).commit();
	}

	public static float readFloat(Context context, String key, float defValue) {
		return getPreferences(context).getFloat(key, defValue);
	}

	/**
	 * The read side of each pair takes a default that is returned when the key is missing; nothing
	 * is written for it.
	 */
	public static void writeLong(Context context, String key, long value) {
		getEditor(context).putLong(key, value).commit();
	}

	public static long readLong(Context context, String key, long defValue) {
		return getPreferences(context).getLong(key, defValue);
	}
}
