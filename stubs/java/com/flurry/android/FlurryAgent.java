// Stands in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no Maven registry
// serves. It sends nothing: each call is written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Analytics calls of the screens, logged under the tag "FlurryAgent".
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName() + " key " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "onEvent " + eventId);
	}

	public static void onPageView() {
		Log.i(TAG, "onPageView");
	}
}
