/*
 * Builds a WebView in code and watches each page it starts to load. It finishes with the session
 * as soon as a URL carries an access_token; until then the user keeps browsing.
 */
package com.syvitix.androidgvnu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the extra "url"; when it hands back a session, finishes with RESULT_OK and
 * the extras access_token, secret and user_id.
 */
public class ValidationActivity extends VKActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The session comes in the fragment of the page the server redirects to.
				Uri uri = Uri.parse(url.replace('#', '?'));
				// Example: x#access_token=T&secret=S&user_id=5 becomes
				// x?access_token=T&secret=S&user_id=5, so the values read as query parameters.
				// Pages without a token are ignored.
				if (uri.getQueryParameter("access_token") == null)
					return;
				Intent result = new Intent();
				result.putExtra("access_token", uri.getQueryParameter("access_token"));
				result.putExtra("secret", uri.getQueryParameter("secret"));
				// user_id is handed back as an int.
				result.putExtra("user_id", Integer.parseInt(uri.getQueryParameter("user_id")));
				setResult(RESULT_OK, result);
				finish();
			}
		});
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
