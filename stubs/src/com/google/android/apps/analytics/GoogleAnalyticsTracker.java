// Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker (old Google Analytics SDK, not served): the calls
// MSApplication makes, with no effect.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context ctx) {
	}

	public void setAnonymizeIp(boolean anonymizeIp) {
	}

	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
