/*
 * A WebView with one setup call for mail display and one load call that always passes UTF-8 and
 * never hands null content to the view.
 */
package com.zalvitec.android.control;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows the HTML body of a mail (the detail screen, and the original message on the compose
 * screen).
 */
public class DubuWebView extends WebView {

	public DubuWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A mail body is shown as a page to read: no scripts, zoomable, fitted to the screen width.
	 */
	public void initSettings() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Pinch zoom stays, but the on-screen zoom buttons are hidden.
		settings.setDisplayZoomControls(false);
		// With the wide viewport off, pages are laid out at the view's width, and overview mode
		// zooms out content that is still wider.
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(true);
		settings.setDefaultTextEncodingName("UTF-8");
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Loads the given text (mimeType "text/html" for a mail body); null shows an empty page.
	 */
	public void loadContent(String content, String mimeType) {
		loadDataWithBaseURL(null, content == null ? "" : content, mimeType, "UTF-8", null);
	}
}
