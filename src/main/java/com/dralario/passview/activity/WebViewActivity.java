/*
 * Shows a titled page in a WebView. The title and URL arrive as the "title" and "url" intent
 * extras, and the back area in the header closes the screen. Scripts are enabled while file access
 * is turned off. On a load error the client swaps in a bundled asset page chosen by the title.
 */
package com.dralario.passview.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralario.netscanner.R;

public class WebViewActivity extends BaseActivity {

	private WebView webView;

	private String pageUrl;

	private TextView titleView;

	private LinearLayout backLayout;

	private String pageTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_contain_title);
		webView = (WebView) findViewById(R.id.webview);
		titleView = (TextView) findViewById(R.id.tv_title);
		pageTitle = getIntent().getStringExtra("title");
		pageUrl = getIntent().getStringExtra("url");
		titleView.setText(pageTitle);
		backLayout = (LinearLayout) findViewById(R.id.layout_back);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setBuiltInZoomControls(false);
		webView.loadUrl(pageUrl);
		webView.setWebViewClient(new FallbackWebViewClient());
	}

	private class FallbackWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The title "用户协议" (user agreement) selects protocol.html; every other title falls
			// back to privacy.html.
			if (pageTitle.equals("用户协议")) {
				view.loadUrl("file:///android_asset/protocol.html");
			} else {
				view.loadUrl("file:///android_asset/privacy.html");
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the link in this same view keeps navigation inside the screen instead of
			// handing it to an outside browser.
			view.loadUrl(url);
			return false;
		}
	}
}
