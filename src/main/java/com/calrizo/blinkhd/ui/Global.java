/*
 * Reads the portal token from the app config, or returns null when the given context is null.
 */
package com.calrizo.blinkhd.ui;

import android.content.Context;

import com.jalbebex.HubbleApplication;

public class Global {
	public static String getApiKey(Context ctx) {
		if(ctx != null) {
	        return HubbleApplication.AppConfig.getString("string_PortalToken", null);	
		} else {
			return null;
		}
	}
}
