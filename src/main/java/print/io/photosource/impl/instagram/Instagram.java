/*
 * Runs an in-app browser login against Instagram's OAuth authorize endpoint with response_type
 * token, then catches the redirect to the callback URI and takes the access token from the URL
 * fragment. The token is stored in app preferences, and static helpers read, test and clear it.
 * startLogin launches the activity and parks the caller's callback in a static field. onCreate
 * builds the authorize URL from the intent extras, and the WebViewClient sends redirects to
 * handleRedirect. Whichever of redirect, load error or back press happens first calls that
 * callback and then nulls it.
 */
package print.io.photosource.impl.instagram;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import print.io.photosource.PhotoSource;
import print.io.superactivities.SuperActivity;

import unnamed.AppLog;
import unnamed.HttpRequests;
import unnamed.StringUtils;
import unnamed.ViewUtils;

@SuppressLint("SetJavaScriptEnabled")
public class Instagram extends SuperActivity {

	/**
	 * Static so that startLogin, which has no activity instance, can hand it to the activity it
	 * launches; each path that calls it sets it back to null, so it fires at most once per login.
	 */
	private static PhotoSource.AuthorizationCompleteCallback authCallback = null;
	private WebView webView;

	public static void startLogin(Context context, PhotoSource.AuthorizationCompleteCallback authCallback, String clientId, String callbackUri) {
		Intent intent = new Intent(context, Instagram.class);
		intent.putExtra("CLIENT_ID", clientId);
		intent.putExtra("CALLBACK_URI", callbackUri);
		context.startActivity(intent);
		Instagram.authCallback = authCallback;
	}

	/**
	 * Acts only on URLs that begin with callbackUri, and always finishes the activity after
	 * reporting.
	 */
	private void handleRedirect(Uri uri, String callbackUri) {
		if (uri != null && uri.toString().startsWith(callbackUri)) {
			String token = null;
			boolean authorized = false;
			String fragment = uri.getFragment();
			if (fragment != null) {
				int i = fragment.indexOf("access_token=");
				if (i != -1) {
					// 13 is the length of "access_token=", so for the fragment "access_token=abc"
					// the index is 0 and substring(13) gives "abc".
					token = fragment.substring(i + 13);
					authorized = true;
					saveAccessToken(token);
				}
			}
			if (authCallback != null) {
				// When the fragment is missing or has no access_token, this reports authorized
				// false with a null token.
				authCallback.call(false, authorized, token);
				Instagram.authCallback = null;
			}
			finish();
		}
	}
	
	private void saveAccessToken(String token) {
		ViewUtils.getAppPreferences(this).edit()
		.putString("com.picture.app.prefs.instagram_token", token)
		.commit();
	}
	
	protected static boolean hasAccessToken(Context context) {
		String accessToken = getAccessToken(context);
		return StringUtils.isNotBlank(accessToken);
	}
	
	public static String getAccessToken(Context context) {
		SharedPreferences preferences = ViewUtils.getAppPreferences(context);
		return preferences.getString("com.picture.app.prefs.instagram_token", null);
	}

	protected static void clearAccessToken(Context context) {
		ViewUtils.getAppPreferences(context).edit()
		.remove("com.picture.app.prefs.instagram_token")
		.commit();
	}
	
	@Override
	public void onBackPressed() {
		if (authCallback != null) {
			// Back press passes true as the first argument, the only path in this file that does.
			authCallback.call(true, false, null);
			Instagram.authCallback = null;
		}
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus(View.FOCUS_DOWN);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				AppLog.warn("PictureApp", "Error:" + errorCode + ":" + description + ":" + failingUrl);
				if (authCallback != null) {
					// On a load error the third argument carries the error description, not a
					// token.
					authCallback.call(false, false, description);
					authCallback = null;
				}
				finish();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String callbackUri = getIntent().getStringExtra("CALLBACK_URI");
				if (url.startsWith(callbackUri)) {
					handleRedirect(Uri.parse(url), callbackUri);
					return true;
				}

				// Every URL that is not the callback is loaded in this same WebView, and returning
				// true keeps the system browser from taking over.
				view.loadUrl(url);
				return true;
			}

		});

		Bundle params = new Bundle();
		params.putString("client_id", getIntent().getStringExtra("CLIENT_ID"));
		params.putString("redirect_uri", getIntent().getStringExtra("CALLBACK_URI"));
		params.putString("response_type", "token");
		String url = HttpRequests.appendParams("https://instagram.com/oauth/authorize/", params);
		
		// If we're logging in a new account, clear cookies
		if (StringUtils.isBlank(getAccessToken(this))) {
			// Runs before loadUrl so the authorize page opens with no earlier session state from a
			// previous account.
			webView.clearCache(true);
			webView.clearHistory();
			ViewUtils.clearInstagramCookies(this);
		}
		
		webView.loadUrl(url);
		setContentView(webView);

	}

}
