/*
 * Help screen: it opens, in the WebView of the browser layout, the address that
 * CimeTools.getUrlHelp draws from the launching intent's extras.
 */
package com.rensalia.cime;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.rensalia.cime.control.CimeTools;

/**
 * Shows the help page given in the "urlHelp" extra.
 */
public class Help extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);

		WebView browser = (WebView) findViewById(R.id.browser);
		// With a plain WebViewClient set, links the page follows load inside this WebView instead
		// of being handed to another app.
		browser.setWebViewClient(new WebViewClient());
		browser.loadUrl(CimeTools.getUrlHelp(getIntent().getExtras(), this));
	}
}
