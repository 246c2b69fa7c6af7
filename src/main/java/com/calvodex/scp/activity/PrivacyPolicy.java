/*
 * Shows a privacy-policy page, loaded from a URL string resource, in a WebView with an up button;
 * any action-bar item, including up, goes back.
 */
package com.calvodex.scp.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvodex.scp.R;

public class PrivacyPolicy extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_privacy_policy);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.privacy_policy));
		WebView web_pp = (WebView) findViewById(R.id.web_privacy_policy);
		web_pp.loadUrl(getString(R.string.url_privacy_policy));
		// A WebViewClient keeps followed links inside this WebView.
		web_pp.setWebViewClient(new WebViewClient());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			super.onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
