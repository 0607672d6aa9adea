/*
 * Sends Google Analytics hits for screen views and events over the HTTP measurement protocol. The
 * public static entry points lazily create a singleton whose fields are filled once from the
 * Context: package name, installer, a persisted client id, the user agent and the screen size.
 * Each hit goes to two tracking ids: a fixed one and the one from PIO's config. Each hit is posted
 * on its own background thread. Hits are sent only when the config marks the app as live or
 * live-testing.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import print.io.PIO;

public class Analytics {
	/**
	 * Created once by getInstance and never cleared; its non-null state is what lets the static
	 * senders skip the extra thread.
	 */
	private static Analytics instance;

	private String userAgent;
	private String appName;
	private String installerPackage;
	private String clientId;
	private String screenResolution;

	private Analytics() {
		// private constructor
	}

	private static String buildUserAgent(String product, String version, String androidVersion, String language, String model, String buildId) {
		return String.format("%s/%s (Linux; U; Android %s; %s; %s Build/%s)", product, version, androidVersion, language, model, buildId);
	}

	/**
	 * The first call builds the singleton on a worker thread, because that reads and may write the
	 * client-id file. Later calls go straight to the instance, whose postHit starts its own thread
	 * anyway.
	 */
	public static void sendEvent(final Context context, final AnalyticsEvent event) {
		if (instance != null)
			getInstance(context).sendEvent(event);
		else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					getInstance(context).sendEvent(event);
				}
			};
			ViewUtils.startThread(task);
		}
	}

	public static void sendScreen(final Context context, final String screen) {
		if (instance != null)
			getInstance(context).sendScreen(screen);
		else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					getInstance(context).sendScreen(screen);
				}
			};
			ViewUtils.startThread(task);
		}
	}

	private void sendEvent(AnalyticsEvent event) {
		dispatchEvent("event", event);
	}

	private void sendScreen(String screen) {
		dispatchScreen("screenview", screen);
	}

	private void dispatchEvent(String type, AnalyticsEvent event) {
		// Both calls share the same type and payload, so every event is reported once per tracking
		// id; postHit drops a call whose id is empty.
		postHit("UA-00000000-0", type, null, event);
		postHit(PIO.getConfig().getGoogleAnalyticsTrackId(), type, null, event);
	}

	private void dispatchScreen(String type, String screen) {
		postHit("UA-00000000-0", type, screen, null);
		postHit(PIO.getConfig().getGoogleAnalyticsTrackId(), type, screen, null);
	}

	/**
	 * Returns without any network work for an empty tracking id or a non-live configuration;
	 * otherwise it POSTs the form-encoded parameters in a new thread. The response code and body
	 * are read only to complete the exchange, and I/O errors are printed without being retried.
	 */
	private void postHit(final String trackId, final String type, final String screen, final AnalyticsEvent event) {
		if (StringUtils.isEmpty(trackId))
			return;

		if (!PIO.getConfig().isLiveApplication() && !PIO.getConfig().isLiveTestingApplication())
			return;

		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL("http://www.google-analytics.com/collect").openConnection();
					conn.setRequestProperty("User-Agent", userAgent);
					conn.setDoOutput(true);
					conn.connect();

					DataOutputStream out = new DataOutputStream(conn.getOutputStream());
					out.writeBytes(buildHitParams(trackId, type, screen, event));
					out.flush();
					out.close();

					conn.getResponseCode();
					InputStream in = conn.getInputStream();
					String responseText = StreamUtil.readString(in);
					if (StringUtils.isBlank(responseText)) {

					}
					if (in != null)
						in.close();

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}

	/**
	 * Encodes the hit through Uri.Builder's query escaping, then drops the first character of the
	 * built string so only the key=value pairs remain as the POST body. For a screenview the "cd"
	 * parameter carries the screen name. For an event, the category, action, label and value are
	 * added when an event is present.
	 */
	private String buildHitParams(String trackId, String type, String screen, AnalyticsEvent event) {
		Uri.Builder builder = Uri.parse("").buildUpon()
				.appendQueryParameter("v", "1")
				.appendQueryParameter("tid", trackId)
				.appendQueryParameter("cid", clientId)
				.appendQueryParameter("t", type)
				.appendQueryParameter("an", appName)
				.appendQueryParameter("av", "3.1.21")
				.appendQueryParameter("aid", appName)
				.appendQueryParameter("aiid", installerPackage);

		if (type.equals("screenview")) {
			builder.appendQueryParameter("cd", screen);

		} else if (type.equals("event") && event != null) {
			builder.appendQueryParameter("ec", event.getCategory())
					.appendQueryParameter("ea", event.getAction())
					.appendQueryParameter("el", event.getLabel())
					.appendQueryParameter("ev", Long.toString(event.getValue()));
		}

		builder.appendQueryParameter("ul", Locale.getDefault().toString()).appendQueryParameter("sr", screenResolution);

		return builder.build().toString().substring(1);
	}

	/**
	 * The inner check runs inside the outer lock, so only one thread initialises the fields, and
	 * no caller gets the instance before every field is set.
	 */
	private static Analytics getInstance(Context context) {
		synchronized (Analytics.class) {
			if (instance == null) {
				synchronized (Analytics.class) {
					if (instance == null) {
						instance = new Analytics();

						instance.appName = context.getPackageName();
						instance.installerPackage = context.getPackageManager().getInstallerPackageName(instance.appName);
						instance.clientId = loadClientId(context);
						instance.userAgent = buildUserAgent("GoogleAnalytics", "3.0", Build.VERSION.RELEASE, Locale.getDefault().toString(),
								Build.MODEL, Build.ID);

						DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
						// Height is written first, so a portrait 1080-by-1920 display reports
						// "1920x1080".
						instance.screenResolution = String.format("%dx%d", displayMetrics.heightPixels, displayMetrics.widthPixels);
					}
				}
			}

			return instance;
		}
	}

	/**
	 * Writes the id as the whole private file, replacing any earlier content. It returns false on
	 * any I/O failure so that the caller can fall back.
	 */
	private static boolean storeClientId(Context context, String clientId) {
		try {
			AppLog.verbose("PIOGoogleAnalytics", "Storing clientId.");
			FileOutputStream out = context.openFileOutput("gaClientId", Context.MODE_PRIVATE);
			out.write(clientId.getBytes());
			out.close();
			return true;

		} catch (FileNotFoundException e) {
			AppLog.error("PIOGoogleAnalytics", "Error creating clientId file.");
			return false;

		} catch (IOException e) {
			AppLog.error("PIOGoogleAnalytics", "Error writing to clientId file.");
			return false;
		}
	}

	/**
	 * Reads at most 128 bytes. If bytes remain after that, or nothing was read, the file is
	 * treated as bad and deleted. A missing file, a bad file or a read error all end in
	 * createClientId, so this method never returns null.
	 */
	private static String loadClientId(Context context) {
		String clientId = null;
		try {
			FileInputStream fin = context.openFileInput("gaClientId");

			byte[] buffer = new byte[128];
			int length = fin.read(buffer, 0, buffer.length);

			if (fin.available() > 0) {
				AppLog.error("PIOGoogleAnalytics", "clientId file seems corrupted, deleting it.");
				fin.close();
				context.deleteFile("gaClientId");
				clientId = null;

			} else if (length <= 0) {
				AppLog.error("PIOGoogleAnalytics", "clientId file seems empty, deleting it.");
				fin.close();
				context.deleteFile("gaClientId");
				clientId = null;

			} else {
				clientId = new String(buffer, 0, length);
				try {
					fin.close();
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					AppLog.error("PIOGoogleAnalytics", "Error reading clientId file, deleting it.");
					context.deleteFile("gaClientId");
				}
			}
		} catch (FileNotFoundException e) {
			clientId = null;
		} catch (IOException e) {
			AppLog.error("PIOGoogleAnalytics", "Error reading clientId file, deleting it.");
			context.deleteFile("gaClientId");
			clientId = null;
		}

		if (clientId == null) {
			clientId = createClientId(context); // Generate a random installation UUID

		}

		return clientId;
	}

	private static String createClientId(Context context) {
		// The value is a random UUID in lower case. If it cannot be stored, "0" is used, so every
		// later start will try to create and store a new id.
		String clientId = StringUtils.toLower(UUID.randomUUID().toString());
		if (!storeClientId(context, clientId))
			clientId = "0";

		return clientId;
	}

}
