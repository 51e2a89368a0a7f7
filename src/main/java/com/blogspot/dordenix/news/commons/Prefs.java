/*
 * Static readers over the application's default SharedPreferences, keyed either by a Pref
 * constant's getValue() or by a raw key string. Each call fetches the default preferences for the
 * given context and returns the stored value or a fixed default. Pref-keyed strings fall back to
 * "0", raw-key strings to null, booleans to false except in readBooleanOrTrue, and numbers to
 * zero. isPrefExist reports whether a key is stored at all, so callers can tell a stored default
 * from an absent one.
 */
package com.blogspot.dordenix.news.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.news.enums.Pref;

/**
 * Application configuration variables accessory class definition.
 */

public final class Prefs {
	
    private Prefs() {}	
	
	public static String readString(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 // A missing key reads as the text "0", indistinguishable from a stored "0".
		 // SharedPreferences throws ClassCastException if the key holds a non-string value.
		 final String result = prefs.getString(pref.getValue(), "0");
		 return result;
	}
	
	public static String readString(final String pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 // Unlike the Pref overload, a missing raw key yields null.
		 final String result = prefs.getString(pref, null);
		 return result;
	}
		
	public static Boolean readBoolean(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final Boolean result = prefs.getBoolean(pref.getValue(), false);
		 return result;
	}
	
	public static Boolean readBoolean(final String strPref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final Boolean result = prefs.getBoolean(strPref, false);
		 return result;
	}
	public static Boolean readBooleanOrTrue(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 // For settings that count as on until the user turns them off.
		 final Boolean result = prefs.getBoolean(pref.getValue(), true);
		 return result;
	}
	
	public static  float readFloat(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final  float result = prefs.getFloat(pref.getValue(), 0f);						
		 return result;
	}
		
	public static  Long readLong(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final Long result = prefs.getLong(pref.getValue(), 0L);				
		 return result;
	}
		
	public static Integer readInt(final String pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final Integer result = prefs.getInt(pref, 0);
		 return result;
	}
	
	public static Integer readInt(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final Integer result = prefs.getInt(pref.getValue(), 0);
		 return result;
	}	
	public static boolean isPrefExist(final Pref pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final boolean result = prefs.contains(pref.getValue());
		 return result;
	}
	
	public static boolean isPrefExist(final String pref, final Context ctx) {
		 final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		 final boolean result = prefs.contains(pref);
		 return result;
	}
}
