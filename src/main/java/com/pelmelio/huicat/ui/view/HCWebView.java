package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the factory's "webView" entries; pages and their links open inside it.
 */
public class HCWebView extends WebView {

	public HCWebView(Context context) {
		super(context);
		// Without a client, links would leave this view for an outside browser app.
		setWebViewClient(new WebViewClient());
	}
}
