/*
 * Static helpers for the Flickr API. Each data loader only fills a Bundle of method parameters and
 * passes it to call, which adds the format parameters, builds the URL, and signs and sends it on a
 * worker thread using the token pair that saveAccessToken stored. get returns a body only for
 * status 200, so a callback sees null for any failure. The login steps share state through
 * closures: the request token pair flows from login into showAuthorizeDialog, where a one-element
 * flag keeps the dialog from reporting more than once. Network results reach callbacks on worker
 * threads, while cancels and page errors report on the UI thread.
 */
package print.io.photosource.impl.flickr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import print.io.R;
import print.io.photosource.PhotoSource;

import unnamed.HttpRequests;
import unnamed.OAuthSigner;
import unnamed.StringUtils;
import unnamed.ViewUtils;

/**
 * Flickr's REST API, signed with OAuth 1.0a. Login gets a request token, lets the user authorize
 * it in a WebView and trades it for an access token kept in the app preferences. Every call runs
 * on its own thread and always ends in its callback.
 */
public class Flickr {

	private static final String REST_URL = "https://api.flickr.com/services/rest";
	/**
	 * Base of the request_token, authorize and access_token endpoints, whose names are appended to
	 * it.
	 */
	private static final String OAUTH_URL = "https://www.flickr.com/services/oauth/";
	/**
	 * Flickr redirects here after the user authorizes; the WebView catches this URI and never
	 * loads it.
	 */
	private static final String CALLBACK_URI = "sdk-flickr://oauth";

	/**
	 * Keys of the stored access token pair; hasAccessToken checks only the token, and
	 * clearAccessToken removes both keys.
	 */
	private static final String PREFS_TOKEN = "com.picture.app.prefs.flickr_token";
	private static final String PREFS_TOKEN_SECRET = "com.picture.app.prefs.flickr_token_secret";

	public static boolean hasAccessToken(Context context) {
		// Only the token decides whether the user is logged in; the stored secret is not checked.
		return StringUtils.isNotBlank(ViewUtils.getAppPreferences(context).getString(PREFS_TOKEN, null));
	}

	public static void clearAccessToken(Context context) {
		// commit writes synchronously, so a hasAccessToken call that follows sees the token gone.
		ViewUtils.getAppPreferences(context).edit().remove(PREFS_TOKEN).remove(PREFS_TOKEN_SECRET).commit();
	}

	private static void saveAccessToken(Context context, String token, String tokenSecret) {
		// commit blocks until the write is done; in the login flow this runs on a worker thread,
		// not the UI thread.
		ViewUtils.getAppPreferences(context).edit().putString(PREFS_TOKEN, token).putString(PREFS_TOKEN_SECRET, tokenSecret).commit();
	}

	/**
	 * The user's own photosets, one page.
	 */
	public static void loadPhotosets(int page, int perPage, Context context, HttpRequests.ResultCallback callback, String consumerKey, String consumerSecret) {
		Bundle params = new Bundle();
		params.putString("method", "flickr.photosets.getList");
		params.putString("page", String.valueOf(page));
		params.putString("per_page", String.valueOf(perPage));
		call(context, params, callback, consumerKey, consumerSecret);
	}

	/**
	 * One page of a photoset's photos, with videos excluded by the media parameter.
	 */
	public static void loadPhotosetPhotos(String photosetId, int page, int perPage, Context context, HttpRequests.ResultCallback callback, String consumerKey, String consumerSecret) {
		Bundle params = new Bundle();
		params.putString("method", "flickr.photosets.getPhotos");
		params.putString("photoset_id", photosetId);
		// Same extras as loadPhotos, so photos from sets and from the stream carry the same
		// fields.
		params.putString("extras", "original_format,url_o");
		params.putString("media", "photos");
		params.putString("page", String.valueOf(page));
		params.putString("per_page", String.valueOf(perPage));
		call(context, params, callback, consumerKey, consumerSecret);
	}

	/**
	 * The user's photostream, one page.
	 */
	public static void loadPhotos(int page, int perPage, Context context, HttpRequests.ResultCallback callback, String consumerKey, String consumerSecret) {
		Bundle params = new Bundle();
		params.putString("method", "flickr.people.getPhotos");
		// The literal "me" is used, so no user id has to be stored after login.
		params.putString("user_id", "me");
		params.putString("extras", "original_format,url_o");
		params.putString("content_type", "1");
		params.putString("page", String.valueOf(page));
		params.putString("per_page", String.valueOf(perPage));
		call(context, params, callback, consumerKey, consumerSecret);
	}

	private static void call(final Context context, Bundle params, final HttpRequests.ResultCallback callback, final String consumerKey, final String consumerSecret) {
		// Every request gets the same format parameters here, so loaders need not set them; the
		// caller's Bundle is changed in place.
		params.putString("format", "json");
		params.putString("nojsoncallback", "1");
		// The URL is built before the thread starts, so the Bundle is never read from the worker
		// thread.
		final String url = HttpRequests.appendParams(REST_URL, params);
		new Thread() {
			@Override
			public void run() {
				// The token is read when the request runs, not when the loader was called, so a
				// login or logout in between takes effect.
				String token = ViewUtils.getAppPreferences(context).getString(PREFS_TOKEN, null);
				String tokenSecret = ViewUtils.getAppPreferences(context).getString(PREFS_TOKEN_SECRET, null);
				String body = get(url, new OAuthSigner(consumerKey, consumerSecret, token, tokenSecret));
				// Success means only that body is not null, that is, a 200 answer that could be
				// read; the callback runs on this worker thread.
				callback.onResult(body != null, body);
			}
		}.start();
	}

	/**
	 * Signed GET; returns the body of a 200 answer, otherwise null.
	 */
	private static String get(String url, OAuthSigner signer) {
		try {
			HttpGet get = new HttpGet(url);
			// Signing comes after the full URL is built, because an OAuth 1.0a signature covers
			// the query parameters.
			signer.sign(get, null);
			HttpResponse response = HttpRequests.getClient().execute(get);
			// The body is read even for an answer that is not 200, which consumes the entity
			// before the status is checked.
			String body = EntityUtils.toString(response.getEntity());
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads "a=1&b=2" answers of the OAuth endpoints.
	 */
	private static String getParam(String body, String name) {
		// Prefixing "?" lets Uri parse the form-encoded body as a query:
		// "oauth_token=a&oauth_token_secret=b" gives "a" for oauth_token. A null body or a missing
		// name gives null.
		return body == null ? null : Uri.parse("?" + body).getQueryParameter(name);
	}

	/**
	 * Returns at once; the outcome arrives later through the callback, which can run on a worker
	 * thread or on the UI thread.
	 */
	public static void login(final Activity activity, final PhotoSource.AuthorizationCompleteCallback callback, final String consumerKey, final String consumerSecret) {
		new Thread() {
			@Override
			public void run() {
				Bundle params = new Bundle();
				// The callback URI goes with the request-token request, so the later redirect
				// targets the URI that the WebView intercepts.
				params.putString("oauth_callback", CALLBACK_URI);
				// Signed with the consumer key and secret only, since no token exists yet.
				String body = get(HttpRequests.appendParams(OAUTH_URL + "request_token", params), new OAuthSigner(consumerKey, consumerSecret, null, null));
				final String requestToken = getParam(body, "oauth_token");
				final String requestTokenSecret = getParam(body, "oauth_token_secret");
				// A failed request, or an answer without a token, reports failure from this worker
				// thread and stops before any UI is shown.
				if (StringUtils.isBlank(requestToken)) {
					callback.call(false, false, activity.getString(R.string.flickr_login_failed));
					return;
				}
				// The dialog and WebView must be created on the UI thread, so the next step is
				// posted there with the request token pair.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAuthorizeDialog(activity, callback, consumerKey, consumerSecret, requestToken, requestTokenSecret);
					}
				});
			}
		}.start();
	}

	/**
	 * Must run on the UI thread; it reports at most one result, guarded by the reported flag.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private static void showAuthorizeDialog(final Activity activity, final PhotoSource.AuthorizationCompleteCallback callback, final String consumerKey,
			final String consumerSecret, final String requestToken, final String requestTokenSecret) {
		final Dialog dialog = new Dialog(activity);
		// An array so the anonymous listeners can set it; all its readers and writers run on the
		// UI thread, so it needs no locking.
		final boolean[] reported = new boolean[1];
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other URL, including links inside the authorize page, loads in this same
				// WebView rather than an outside browser.
				if (!url.startsWith(CALLBACK_URI)) {
					view.loadUrl(url);
					return true;
				}
				// Marked as reported before anything else, so a later page error or cancel cannot
				// send a second result.
				reported[0] = true;
				dialog.dismiss();
				// The verifier is read here on the UI thread; trading it for the access token is a
				// network call, so that runs on a new worker.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				new Thread() {
					@Override
					public void run() {
						Bundle params = new Bundle();
						params.putString("oauth_verifier", verifier);
						// Signed with the request token pair, which this step needs in addition to
						// the verifier.
						String body = get(HttpRequests.appendParams(OAUTH_URL + "access_token", params), new OAuthSigner(consumerKey, consumerSecret, requestToken, requestTokenSecret));
						String token = getParam(body, "oauth_token");
						// Only the token decides success; the secret is saved as returned, even if
						// it is missing.
						if (StringUtils.isNotBlank(token)) {
							saveAccessToken(activity, token, getParam(body, "oauth_token_secret"));
							// The access token is the success message, just as the Facebook source
							// reports its token.
							callback.call(false, true, token);
						} else {
							callback.call(false, false, activity.getString(R.string.flickr_login_failed));
						}
					}
				}.start();
				// Returning true keeps the WebView from trying to load the callback URI itself.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only the first error is reported, and none at all once the redirect was handled;
				// the WebView's description becomes the failure message.
				if (!reported[0]) {
					reported[0] = true;
					dialog.dismiss();
					callback.call(false, false, description);
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// A cancel after an error or after the redirect was reported stays silent.
				if (!reported[0]) {
					reported[0] = true;
					// cancelled is true, so the caller can tell that the user closed the dialog
					// rather than that the login failed.
					callback.call(true, false, null);
				}
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		// The request token is encoded into the query, and perms=read asks only for read access.
		webView.loadUrl(OAUTH_URL + "authorize?perms=read&oauth_token=" + Uri.encode(requestToken));
	}
}
