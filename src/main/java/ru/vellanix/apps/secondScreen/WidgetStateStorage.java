/*
 * Keeps per-widget parameters, keyed by a widget id and a parameter name, in two stores. The
 * session methods box values into an in-memory map of maps that lasts only as long as the process.
 * The other methods turn values into strings and keep them in the default shared preferences. The
 * typed getters cast or parse the stored value, and they return null when nothing is stored.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.HashMap;

public enum WidgetStateStorage {

	/** 
	 * Singleton pattern 
	 */
	INSTANCE;
	
	private static final String PREFIX = "WidgetStateStorage";
	
	/*
	 * Storage for everything that will be lost after the application terminates 
	 */
	private HashMap<Long, HashMap<String, Object>> mStates = new HashMap<Long, HashMap<String,Object>>();
	
	public void saveSessionIntParameter(long widgetId, String paramId, int value) {
		saveSessionParameter(widgetId, paramId, value);
	}
	
	public void saveSessionLongParameter(long widgetId, String paramId, long value) {
		saveSessionParameter(widgetId, paramId, value);
	}
	
	public void saveSessionBooleanParameter(long widgetId, String paramId, boolean value) {
		saveSessionParameter(widgetId, paramId, value);
	}
	
	public void saveSessionStringParameter(long widgetId, String paramId, String value) {
		saveSessionParameter(widgetId, paramId, value);
	}
	
	/**
	 * Creates the widget's inner map on first use; saving the same paramId again replaces the
	 * earlier value.
	 */
	private void saveSessionParameter(long widgetId, String paramId, Object value) {
		HashMap<String, Object> parametersMap = mStates.get(widgetId);
		if (parametersMap == null) {
			parametersMap = new HashMap<String, Object>();
			mStates.put(widgetId, parametersMap);
		}
		parametersMap.put(paramId, value);
	}
	
	/**
	 * The cast throws ClassCastException if the value was saved through a different typed setter,
	 * for example saved as an int and read through the Long getter.
	 */
	public Integer getSessionIntParameter(long widgetId, String paramId) {
		return (Integer)getSessionParameter(widgetId, paramId);
	}
	
	public Long getSessionLongParameter(long widgetId, String paramId) {
		return (Long)getSessionParameter(widgetId, paramId);
	}
	
	public Boolean getSessionBooleanParameter(long widgetId, String paramId) {
		return (Boolean)getSessionParameter(widgetId, paramId);
	}
	
	public String getSessionStringParameter(long widgetId, String paramId) {
		return (String)getSessionParameter(widgetId, paramId);
	}
	
	private Object getSessionParameter(long widgetId, String paramId) {
		HashMap<String, Object> parametersMap = mStates.get(widgetId);
		return parametersMap == null ? null : parametersMap.get(paramId);
	}
	
	/**
	 * Taken from the application context on first use and then reused, so only the first call's
	 * Context matters.
	 */
	private SharedPreferences mPrefs;
	
	public void saveIntParameter(Context context, long widgetId, String paramId, int value) {
		saveParameter(context, widgetId, paramId, "" + value);
	}
	
	public void saveLongParameter(Context context, long widgetId, String paramId, long value) {
		saveParameter(context, widgetId, paramId, "" + value);
	}
	
	public void saveBooleanParameter(Context context, long widgetId, String paramId, boolean value) {
		saveParameter(context, widgetId, paramId, "" + value);
	}
	
	public void saveStringParameter(Context context, long widgetId, String paramId, String value) {
		// String concatenation turns a null value into the text "null", which getStringParameter
		// then returns unchanged.
		saveParameter(context, widgetId, paramId, "" + value);
	}
	
	public Integer getIntParameter(Context context, long widgetId, String paramId) {
		String stringValue = getParameter(context, widgetId, paramId);
		// A missing or empty value gives null; any other non-numeric text throws
		// NumberFormatException.
		return TextUtils.isEmpty(stringValue) ? null : Integer.parseInt(stringValue);
	}

	public Long getLongParameter(Context context, long widgetId, String paramId) {
		String stringValue = getParameter(context, widgetId, paramId);
		return TextUtils.isEmpty(stringValue) ? null : Long.parseLong(stringValue);
	}
	
	public Boolean getBooleanParameter(Context context, long widgetId, String paramId) {
		String stringValue = getParameter(context, widgetId, paramId);
		// Boolean.parseBoolean returns false for any text other than "true" (ignoring case), so
		// this getter never throws.
		return TextUtils.isEmpty(stringValue) ? null : Boolean.parseBoolean(stringValue);
	}
	
	public String getStringParameter(Context context, long widgetId, String paramId) {
		return getParameter(context, widgetId, paramId);
	}
	
	public void saveParameter(Context context, long widgetId, String paramId, String value) {
		if (mPrefs == null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		// The key is PREFIX, the widget id and the parameter name joined without separators;
		// widget 12 with "size" gives WidgetStateStorage12size.
		editor.putString(PREFIX + widgetId + paramId, value);
		// commit() writes to disk synchronously on the calling thread.
		editor.commit();
	}
	
	public String getParameter(Context context, long widgetId, String paramId) {
		if (mPrefs == null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		}
		return mPrefs.getString(PREFIX + widgetId + paramId, null);
	}
}
