/*
 * Stand-in for the analytics tracker (an outside service that is not rebuilt here): it sends nothing
 * and logs each call.
 */
package com.google.android.apps.analytics;

import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void trackPageView(String page) {
		Log.d("Tracker", "page " + page);
	}

	public void trackEvent(String category, String action, String label) {
		Log.d("Tracker", "event " + category + " " + action + " " + label);
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		Log.d("Tracker", "var " + index + " " + name + "=" + value + " " + scope);
		return true;
	}
}
