/*
 * Shows a help page from the configured URL in a WebView with JavaScript on, keeps link navigation
 * inside that view, and lets back presses walk its history before leaving with a slide animation.
 */
package print.io;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.Analytics;

@SuppressLint("SetJavaScriptEnabled")
public class ActivityHelp extends ActivitySideMenu {

	private WebView webView;

	@Override
	public void onBackPressed() {
		// The screen closes only when the WebView has no history left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			onClickBack(webView);
		}
	}

	public void onClickBack(View view) {
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this view and returning true keeps links inside the screen.
				view.loadUrl(url);
				return true;
			}

		});

		webView.loadUrl(getPIOConfig().getHelpUrl());
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.sendScreen(this, "Help");
	}

}
