/*
 * Signs in to Picasa by asking Android's AccountManager for an OAuth2 token for a Google account
 * on the device, scoped to the Picasa web data feed. The token and the chosen account name are
 * kept in app preferences, and the source counts as authorized when the token is non-blank. Login
 * has three outcomes. With no Google accounts it fails at once. If the saved account is still on
 * the device, it requests a token for it directly. Otherwise it shows a chooser, saves the pick
 * and then requests a token. One shared AccountManager callback handles a token result, a
 * follow-up intent, or a failure.
 */
package print.io.photosource.impl.picasa;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.ArrayList;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.DefaultPhotoSource;

import unnamed.PicasaNavigator;
import unnamed.StringUtils;
import unnamed.ViewUtils;

public class PicasaPhotoSource extends DefaultPhotoSource {

	private static final long serialVersionUID = 1223370272293048174L;
	
	/**
	 * Returns null when no token has been saved.
	 */
	public static String getAccessToken(Context context) {
		return ViewUtils.getAppPreferences(context).getString("com.picture.app.prefs.picasa_google_auth_token", null);
	}

	/**
	 * Remembers which Google account was picked, so later logins skip the chooser.
	 */
	private static String getAccountName(Context context) {
		return ViewUtils.getAppPreferences(context).getString("com.picture.app.prefs.picasa_google_account_name", null);
	}

	public static void saveAccessToken(Context context, String accessToken) {
		ViewUtils.getAppPreferences(context).edit()
		.putString("com.picture.app.prefs.picasa_google_auth_token", accessToken)
		.commit();
	}

	private static void saveAccountName(Context context, String accountName) {
		ViewUtils.getAppPreferences(context).edit()
		.putString("com.picture.app.prefs.picasa_google_account_name", accountName)
		.commit();
	}

	@Override
	public PhotoSourceNavigator<PicasaPhotoSource> createPhotoSourceNavigator(PhotoSourceNavigatorHolder holder) {
		return new PicasaNavigator(this, holder);
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.picasa);
	}
	
	@Override
	public Drawable getSelectImagesIcon(Context context) {
		return context.getResources().getDrawable(R.drawable.icon_picasa_60);
	}
	
	@Override
	public int getServiceId() {
		return 20;
	}
	
	@Override
	public Drawable getSideMenuIcon(Context context) {
		if (isAuthorized(context)) {
			return context.getResources().getDrawable(R.drawable.icon_picasa_white);
		} else {
			return context.getResources().getDrawable(R.drawable.icon_picasa_transparent);
		}
	}

	@Override
	public boolean isAuthorized(Context context) {
		return StringUtils.isNotBlank(getAccessToken(context));
	}

	@Override
	public boolean isVisibleInSideMenu() {
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void login(final Activity activity, final PhotoSource.AuthorizationCompleteCallback callback) {
		final AccountManager accountManager = AccountManager.get(activity);
		final Account[] accounts = accountManager.getAccountsByType("com.google");

		final AccountManagerCallback<Bundle> accountCallback = new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					// getResult throws if the request was cancelled or failed, and the catch below
					// treats that as a failed login.
					Bundle info = future.getResult();
					String name = info.getString(AccountManager.KEY_ACCOUNT_NAME);
					String token = info.getString(AccountManager.KEY_AUTHTOKEN);
					Intent intent = (Intent) info.getParcelable(AccountManager.KEY_INTENT);
					if (name != null && token != null) {
						// The token is saved, but the callback gets the account name as its third
						// argument, not the token.
						saveAccessToken(activity, token);
						if (callback != null) {
							callback.call(false, true, name);
						}
					} else if (intent != null) {
						// AccountManager needs the user to act first, for example to grant access.
						// The intent is started as a new task, and the callback is not called on
						// this path.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} else {
						// Clearing the saved name makes the next login show the account chooser
						// again.
						saveAccountName(activity, null);
						if (callback != null) {
							callback.call(false, false, name);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					saveAccountName(activity, null);
					if (callback != null) {
						callback.call(false, false, null);
					}
				}
			}
		};
		
		// With no Google accounts on the device, login fails at once without showing any UI.
		if (accounts.length == 0) {
			
			if (callback != null) {
				callback.call(false, false, null);
			}
			
		} else {
			
			String accountName = getAccountName(activity);
			boolean usedSavedAccount = false;
			ArrayList<String> accountNamesList = new ArrayList<String>(accounts.length);
			// For accounts [a, b] with "b" saved, "a" is added and then the loop breaks on "b" to
			// request its token, so the partial list goes unused.
			for (Account account : accounts) {
				if (accountName != null && accountName.equals(account.name)) {
					// The null handler means accountCallback runs on the main thread.
					accountManager.getAuthToken(account, "oauth2:https://picasaweb.google.com/data/", null, true, accountCallback, null);
					usedSavedAccount = true;
					break;
				} else {
					accountNamesList.add(account.name);
				}
			}
			
			if (!usedSavedAccount) {
				// When no saved account matched, the list holds every account name in device
				// order, so the dialog's which index points straight into accounts.
				CharSequence[] accountNames = accountNamesList.toArray(new CharSequence[accounts.length]);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Select Account");
				// -1 starts the chooser with no item preselected.
				builder.setSingleChoiceItems(accountNames, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The choice is saved before the token request, so it is remembered even
						// if that request fails, unless the failure branch clears it.
						saveAccountName(activity, accounts[which].name);
						accountManager.getAuthToken(accounts[which], "oauth2:https://picasaweb.google.com/data/", null, true, accountCallback, null);
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		
	}

	@Override
	public void logout(Activity activity) {
		// Removes both the account name and the token, so isAuthorized turns false and the next
		// login shows the chooser.
		SharedPreferences preferences = ViewUtils.getAppPreferences(activity);
		preferences.edit().remove("com.picture.app.prefs.picasa_google_account_name").commit();
		preferences.edit().remove("com.picture.app.prefs.picasa_google_auth_token").commit();
	}

}
