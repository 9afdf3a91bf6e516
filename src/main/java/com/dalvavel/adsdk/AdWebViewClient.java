/*
 * Routes each link the WebView is about to follow: a host equal to the set domain loads in place,
 * and any other link goes out as an ACTION_VIEW intent.
 */
package com.dalvavel.adsdk;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pages of the ad's own domain in the WebView and opens any other link outside.
 */
public class AdWebViewClient extends WebViewClient {

	private String domain;

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Until setDomain is called, every link is sent out.
		if (domain != null && domain.equals(uri.getHost())) {
			return false;
		}
		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}
}
