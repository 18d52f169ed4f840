/*
 * Reads app settings from the default SharedPreferences, giving "" or false when a key is unset.
 */
package com.rensalia.cime.model;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	/**
	 * Static, so every instance reads through the one set by the latest construction.
	 */
	private static SharedPreferences preferences = null;
	
	public Preferences(Activity context){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getCalendarId(){
		return preferences.getString("calendarid", "");
	}

	public String getCalendarMode(){
		return preferences.getString("calendarmode", "");
	}

	public boolean isCalendarPut(){
		return preferences.getBoolean("calendarput", false);
	}

	public String getCalendarMinutes(){
		return preferences.getString("calendarminutes", "");
	}

}
