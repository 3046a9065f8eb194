/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent),
 * which is not available here. Sessions are not reported anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
