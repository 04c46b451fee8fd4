/*
 * Loads the support page from the API's base URL into a WebView and ties an analytics session to
 * the activity's visible lifetime.
 */
package com.torlavel.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlavel.android.R;
import com.torlavel.android.api.TorlaVel;
import com.flurry.android.FlurryAgent;

/**
 * Shows the web API's support page.
 */
public class SupportActivity extends Activity {

	public static final String TAG = "SupportActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);

		WebView engine = (WebView) findViewById(R.id.support_web_engine);
		// links open in this view rather than in a browser
		engine.setWebViewClient(new WebViewClient());
		// getBaseUrl() is read here, so the page follows the same server setting as the API calls.
		engine.loadUrl(TorlaVel.getBaseUrl() + "/support");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each onStartSession here is matched by onEndSession in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		FlurryAgent.onPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
