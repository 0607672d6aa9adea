/*
 * Base activity for the SDK's screens. It can build a configurable sliding side menu, keep the
 * chosen country and currency in app preferences, and count outstanding work to drive one shared
 * progress dialog. Background threads call acquire and release. These update pendingProgressCount
 * and show or hide the dialog on the UI thread while the activity is resumed; while it is paused
 * they only adjust the count, and onResume brings the dialog in line. UI work requested through
 * runWhenResumed while paused waits in pendingRunnables until onPostResume. loadCountryAndCurrency
 * blocks its caller for up to 20 seconds while a batch of API requests fills in any missing
 * country or currency.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.CurrenciesResponse;
import print.io.beans.response.UserInfoResponse;
import print.io.imageloader.MyImageView;
import print.io.photosource.PhotoSource;
import print.io.piopublic.Screen;
import print.io.piopublic.SideMenuButton;
import print.io.piopublic.SideMenuInfoButton;

import unnamed.AnalyticsEvent;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.CartController;
import unnamed.ShoppingCartStorage;
import unnamed.ConfigSerializer;
import unnamed.ConfirmDialogs;
import unnamed.CrashReporter;
import unnamed.DialogUtils;
import unnamed.ImageLoader;
import unnamed.KeepAliveLock;
import unnamed.ProductSearchAdapter;
import unnamed.ProgressDialog;
import unnamed.ResponseCallback;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ValueHolder;
import unnamed.ViewUtils;

public class ActivitySideMenu extends SlidingFragmentActivity implements OnClickListener, KeepAliveLock {
	private Currency currency;
	private Country country;
	/**
	 * Number of acquire calls not yet matched by release; the dialog should be visible while this
	 * is above zero. The show and hide runnables also use this object as their lock.
	 */
	private AtomicInteger pendingProgressCount = new AtomicInteger(0);
	/**
	 * True from onCreate/onResume until onPause, onStop, finish or onBackPressed. acquire, release
	 * and runWhenResumed read it to choose between doing UI work now and deferring it.
	 */
	private boolean resumed;
	/**
	 * Runnables handed to runWhenResumed while paused, run in insertion order by onPostResume.
	 * Access is guarded by locking the list itself.
	 */
	private List<Runnable> pendingRunnables = new LinkedList<>();
	/**
	 * Products the side-menu search filters; while null, typing in the search bar does not switch
	 * to the results list. It is dropped whenever the country or currency changes.
	 */
	private List<Product> products;
	/**
	 * The watchers are created once and reused, because removeTextChangedListener only detaches
	 * the same instance that was added.
	 */
	private TextWatcher searchWatcher;
	private TextWatcher clearSearchWatcher;
	private ImageView clearButton;
	private EditText searchInput;
	/**
	 * searchBar is the field inside the menu; searchInput is the field above the results list that
	 * takes over after the first typed character.
	 */
	private EditText searchBar;
	private ListView resultsList;
	private SlidingMenu.OnClosedListener sideMenuClosedListener;
	private ProgressDialog progressDialog;
	/**
	 * Both runnables are created at the end of onCreate, so acquire and release depend on onCreate
	 * having run.
	 */
	private Runnable showProgressRunnable;
	private Runnable hideProgressRunnable;
	protected LayoutInflater inflater;
	private final TaggedLogger logger = new TaggedLogger(getClass(), ActivitySideMenu.class);

	/**
	 * Makes the button toggle the source's authorization. When the source is already authorized,
	 * the button asks for confirmation and then logs out. When it is not, the button starts login
	 * and shows the outcome once the activity is in the foreground.
	 */
	private void bindPhotoSourceButton(final TextView button, final PhotoSource photoSource) {
		updatePhotoSourceButton(button, photoSource);

		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (photoSource.isAuthorized(ActivitySideMenu.this)) {
					DialogUtils.showConfirmDialog(ActivitySideMenu.this, getString(R.string.logout_photo_source, photoSource.getName(ActivitySideMenu.this)), new ConfirmDialogs.Callback() {
						@Override
						public void onResult(BaseHelpDialog dialog, boolean confirmed) {
							if (confirmed) {
								final String eventLabel = String.format("Side Menu - Photosource - %s - Logout", photoSource.getName(ActivitySideMenu.this));
								Analytics.sendEvent(ActivitySideMenu.this, new AnalyticsEvent("Side Menu Buttons", eventLabel, eventLabel, 0L));

								photoSource.logout(ActivitySideMenu.this);
								// Relabels the button right away so it offers login again.
								updatePhotoSourceButton(button, photoSource);
							}
						}
					});
				} else {
					final String eventLabel = String.format("Side Menu - Photosource - %s - Login", photoSource.getName(ActivitySideMenu.this));
					Analytics.sendEvent(ActivitySideMenu.this, new AnalyticsEvent("Side Menu Buttons", eventLabel, eventLabel, 0L));

					photoSource.login(ActivitySideMenu.this, new PhotoSource.AuthorizationCompleteCallback() {
						@Override
						public void call(boolean cancelled, final boolean loggedIn, final String errorMessage) {
							// A cancelled login changes nothing and shows no message.
							if (!cancelled) {
								// The login callback may arrive off the main thread, so the button
								// update is posted to the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										updatePhotoSourceButton(button, photoSource);

										Runnable showDialog = new Runnable() {
											public void run() {
												if (loggedIn) {
													DialogUtils.showMessage(ActivitySideMenu.this, getString(R.string.successful_login_to_photo_source, photoSource.getName(ActivitySideMenu.this)));
												} else if (StringUtils.isNotEmpty(errorMessage)) {
													DialogUtils.showMessage(ActivitySideMenu.this, errorMessage);
												}
											}
										};

										// If the login flow left this activity paused, the message
										// waits for onPostResume rather than opening a dialog over
										// a background activity.
										runWhenResumed(showDialog);
									}
								});
							}
						}
					});
				}
			}
		});
	}

	private void updatePhotoSourceButton(TextView button, PhotoSource photoSource) {
		// The label offers the opposite of the current state: logout when authorized, login
		// otherwise. The source's icon goes on the left.
		button.setText(photoSource.isAuthorized(this) ? R.string.logout : R.string.login);
		button.setCompoundDrawablesWithIntrinsicBounds(photoSource.getSideMenuIcon(this), null, null, null);
	}

	private Country getSavedCountry() {
		// Reads the JSON that setCountry writes under "COUNTRY"; getSavedCurrency below does the
		// same with "CURRENCY".
		return Country.fromJson(getPreferences().getString("COUNTRY", ""));
	}

	private Currency getSavedCurrency() {
		return Currency.fromJson(getPreferences().getString("CURRENCY", ""));
	}

	/**
	 * Called when the country or currency changes. It drops the API client's requests, removes the
	 * stored time of the last cart price update and stops the cart task, so no prices from the old
	 * setting remain.
	 */
	private void clearCachedPrices() {
		ApiClient.clearRequests();
		ViewUtils.getAppPreferences(ActivitySideMenu.this).edit().remove("LAST_SHOPPING_CART_PRICES_UPDATE_TIME").commit();
		CartController.stopTask();
	}

	/**
	 * Does nothing unless the real side menu was built. The view work is posted to the UI thread
	 * because this can run from the request batch's callback.
	 */
	private void refreshCountryAndCurrencyViews() {
		if (shouldShowSideMenu() && getPIOConfig().isSideMenuEnabled()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (ActivitySideMenu.this.currency != null) {
						((TextView) findViewById(R.id.text_view_change_currency)).setText(ActivitySideMenu.this.currency.getFormat().replace("{1}", ""));
					}

					if (ActivitySideMenu.this.country != null) {
						// The flag is loaded at a quarter of the screen width, e.g. 270 px on a
						// 1080 px wide screen.
						int width = ViewUtils.getScreenWidth(ActivitySideMenu.this) / 4;
						MyImageView flagImage = (MyImageView) findViewById(R.id.image_view_country);
						ImageLoader.load(ActivitySideMenu.this, ActivitySideMenu.this.country.getFlagUrl(), flagImage, R.drawable.placeholder_flag, width, null);
					}
				}
			});
		}
	}

	/**
	 * Fills a grid of at most six login buttons, in up to three rows, with the photo sources
	 * marked visible in the side menu. Sources beyond the sixth are ignored. Each row uses its
	 * children at index 0 and 3. It runs from both onCreate and onResume, and each run rebinds the
	 * click listeners.
	 */
	private void populatePhotoSourceButtons() {
		if (shouldShowSideMenu() && getPIOConfig().isSideMenuEnabled() && !getPIOConfig().isPhotoSourcesHiddenInSideMenu()) {
			List<PhotoSource> photoSources = new ArrayList<>();

			if (getPIOConfig().getPhotoSources() != null) {
				for (PhotoSource src : getPIOConfig().getPhotoSources()) {
					if (src.isVisibleInSideMenu()) {
						photoSources.add(src);
					}
				}
			}

			// With no visible sources the accounts section keeps whatever visibility the layout
			// gives it.
			if (!photoSources.isEmpty()) {
				findViewById(R.id.linearlayout_accounts).setVisibility(View.VISIBLE);

				LinearLayout row1 = (LinearLayout) findViewById(R.id.layout_row_1);
				LinearLayout row2 = (LinearLayout) findViewById(R.id.layout_row_2);
				LinearLayout row3 = (LinearLayout) findViewById(R.id.layout_row_3);

				// Falls through so that every button up to the last visible one gets bound
				switch (Math.min(photoSources.size(), 6)) {
				case 6:
					TextView last = (TextView) row3.getChildAt(3);
					bindPhotoSourceButton(last, photoSources.get(5));
				case 5:
					TextView col2 = (TextView) row3.getChildAt(0);
					bindPhotoSourceButton(col2, photoSources.get(4));
					row3.setVisibility(View.VISIBLE);
				case 4:
					TextView col22 = (TextView) row2.getChildAt(3);
					bindPhotoSourceButton(col22, photoSources.get(3));
				case 3:
					TextView col1 = (TextView) row2.getChildAt(0);
					bindPhotoSourceButton(col1, photoSources.get(2));
					row2.setVisibility(View.VISIBLE);
				case 2:
					TextView col21 = (TextView) row1.getChildAt(3);
					bindPhotoSourceButton(col21, photoSources.get(1));
				case 1:
					TextView col11 = (TextView) row1.getChildAt(0);
					bindPhotoSourceButton(col11, photoSources.get(0));
					row1.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Lazily created listener that hides the soft keyboard for both search fields whenever the
	 * menu closes.
	 */
	private SlidingMenu.OnClosedListener getSideMenuClosedListener() {
		if (sideMenuClosedListener == null) {
			sideMenuClosedListener = new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					ViewUtils.hideSoftInput(ActivitySideMenu.this, searchBar, searchInput);
				}
			};
		}

		return sideMenuClosedListener;
	}

	/**
	 * Watches the menu's search bar. On the first character, when products are loaded, it swaps
	 * the menu content for the results list and moves that character into searchInput, where the
	 * clear watcher filters it.
	 */
	private TextWatcher getSearchTextWatcher() {
		if (searchWatcher == null) {
			searchWatcher = new TextWatcher() {
				public void afterTextChanged(Editable s) {
					// Only a length of exactly 1 triggers the switch, so later characters and a
					// cleared bar are ignored here.
					if (products != null && s.length() == 1) {
						findViewById(R.id.scroll_view_side_menu).setVisibility(View.GONE);
						findViewById(R.id.layout_for_listview).setVisibility(View.VISIBLE);
						clearButton.setImageResource(R.drawable.icon_x);

						// The adapter is created once and kept, even after products are later
						// cleared.
						if (resultsList.getAdapter() == null) {
							resultsList.setAdapter(new ProductSearchAdapter(ActivitySideMenu.this, products));
						}

						// searchInput is emptied before the clear watcher is attached; attaching
						// it first would make this empty text immediately undo the switch.
						searchInput.setText("");
						searchInput.addTextChangedListener(getClearSearchTextWatcher());
						// Appending after the watcher is attached makes its onTextChanged filter
						// the list by the typed character.
						searchInput.append(s.toString());
						searchInput.requestFocus();
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			};
		}

		return searchWatcher;
	}

	/**
	 * Filters the results on every change to searchInput. When the text becomes empty, it restores
	 * the menu, detaches itself and empties searchBar. Emptying searchBar reaches the search
	 * watcher with length 0, which ignores it.
	 */
	private TextWatcher getClearSearchTextWatcher() {
		if (clearSearchWatcher == null) {
			clearSearchWatcher = new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (s.length() == 0) {
						clearButton.setImageResource(R.drawable.icon_search);
						searchInput.removeTextChangedListener(clearSearchWatcher);
						findViewById(R.id.scroll_view_side_menu).setVisibility(View.VISIBLE);
						findViewById(R.id.layout_for_listview).setVisibility(View.GONE);
						searchBar.setText("");
					}
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (resultsList != null && resultsList.getAdapter() != null) {
						((ProductSearchAdapter) resultsList.getAdapter()).getFilter().filter(s);
					}
				}
			};
		}

		return clearSearchWatcher;
	}

	/**
	 * The in-memory cart held by ShoppingCartStorage.
	 */
	protected ShoppingCart getShoppingCart() {
		return ShoppingCartStorage.getCart(this);
	}

	/**
	 * Compares the stored copy of the cart with the in-memory one and sends a local
	 * "PIO_SDK_EVENTS" broadcast of type "CART_CHANGED" only when their content differs. The
	 * current cart is then saved and becomes the baseline for the next comparison. Saving before
	 * comparing would make the two always match.
	 */
	protected void syncCartChanges() {
		ShoppingCart savedCart = ShoppingCartStorage.loadCart(this);
		ShoppingCart cart = getShoppingCart();
		boolean cartIsChanged = !ShoppingCart.haveSameContent(savedCart, cart);

		if (cartIsChanged) {
			Intent it = new Intent("PIO_SDK_EVENTS");
			it.putExtra("TYPE", "CART_CHANGED");
			LocalBroadcastManager.getInstance(this).sendBroadcast(it);
		}

		ShoppingCartStorage.saveCurrentCart(this);
	}

	/**
	 * Called when the user cancels the progress dialog; by default it closes the activity.
	 */
	protected void onProgressCancelled() {
		finish();
	}

	/**
	 * Expects a fully qualified activity class name and takes the package as the text before the
	 * last dot, e.g. "com.example.app.MainActivity" gives "com.example.app". CLEAR_TOP returns to
	 * an existing instance and removes the activities above it. Without a configured name it
	 * throws.
	 */
	protected void exitToHostApp() {
		String hostAppActivity = getPIOConfig().getHostAppActivity();

		if (hostAppActivity != null) {
			Intent it = new Intent();
			it.setComponent(new ComponentName(hostAppActivity.substring(0, hostAppActivity.lastIndexOf(".")), hostAppActivity));
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		} else {
			throw new RuntimeException("HostAppActivity not set. Set host app activity using getConfig().setHostAppActivity() method to be able to use EXIT button.");
		}
	}

	/**
	 * Returns true when both a country and a currency end up set, false on failure, timeout or
	 * interrupt. For each value it decides whether the full list must be fetched: config code
	 * empty and nothing saved (user info is also fetched to supply the code); config code set but
	 * nothing saved; or the saved code differs from the config code. For example, config "US" with
	 * saved "CA" fetches countries only, while config empty with saved "CA" fetches nothing. When
	 * nothing is needed it just refreshes the views.
	 */
	protected boolean loadCountryAndCurrency() {
		currency = getSavedCurrency();
		country = getSavedCountry();

		final String countryCode = getPIOConfig().getCountryCode();
		boolean needToLoadCountry = StringUtils.isEmpty(countryCode) && country == null;
		// User info supplies the codes when neither the config nor the saved values have them
		boolean getUserInfo = needToLoadCountry;

		// Reached with a non-empty config code, so compare it with the saved one; a saved code
		// differing only in case counts as equal.
		if (!needToLoadCountry && country == null) {
			needToLoadCountry = true;
		} else if (!needToLoadCountry && !country.getCode().equalsIgnoreCase(countryCode)) {
			needToLoadCountry = true;
		}

		final String currencyCode = getPIOConfig().getCurrencyCode();
		boolean needToLoadCurrency = StringUtils.isEmpty(currencyCode) && currency == null;
		getUserInfo = getUserInfo || needToLoadCurrency;

		if (!needToLoadCurrency && currency == null) {
			needToLoadCurrency = true;
		} else if (!needToLoadCurrency && !currency.getCode().equalsIgnoreCase(currencyCode)) {
			needToLoadCurrency = true;
		}

		final boolean localGetUserInfo = getUserInfo;

		if (!needToLoadCountry && !needToLoadCurrency) {
			refreshCountryAndCurrencyViews();
			return true;
		}

		// The holders let the anonymous callbacks hand their results to onFinish and to the return
		// value below.
		final ValueHolder<Boolean> loaded = new ValueHolder<>(false);
		final ValueHolder<List<Currency>> currencies = new ValueHolder<>();
		final ValueHolder<List<Country>> countries = new ValueHolder<>();
		final ValueHolder<UserInfoResponse> userInfo = new ValueHolder<>();
		// A single count: whichever comes first of onFinish, onCancel or any request failure
		// releases the waiting caller. A failure does not run onFinish, so loaded stays false.
		final CountDownLatch latch = new CountDownLatch(1);

		final ApiRequestBatch batch = new ApiRequestBatch(this) {
			@Override
			public void onFinish() {
				// Codes are resolved again here. The config code wins; the user-info code is used
				// only when the config is empty and nothing was saved. The country code from user
				// info goes through StringUtils.toCountryCode, while the currency code is used as
				// returned.
				String loadedCountryCode = getPIOConfig().getCountryCode();

				if (StringUtils.isEmpty(loadedCountryCode) && ActivitySideMenu.this.country == null && userInfo.value != null) {
					loadedCountryCode = StringUtils.toCountryCode(userInfo.value.getCountryCode());
				}

				// Only a code that differs from the current country is looked up. setCountry
				// ignores a null result, leaving the old value.
				if (StringUtils.isNotEmpty(loadedCountryCode) && (ActivitySideMenu.this.country == null || !ActivitySideMenu.this.country.getCode().equalsIgnoreCase(loadedCountryCode))) {
					Country c = Country.findByCode(countries.value, loadedCountryCode);
					setCountry(c);
				}

				String loadedCurrencyCode = getPIOConfig().getCurrencyCode();

				if (StringUtils.isEmpty(loadedCurrencyCode) && ActivitySideMenu.this.currency == null && userInfo.value != null) {
					loadedCurrencyCode = userInfo.value.getCurrencyCode();
				}

				if (StringUtils.isNotEmpty(loadedCurrencyCode) && (ActivitySideMenu.this.currency == null || !ActivitySideMenu.this.currency.getCode().equalsIgnoreCase(loadedCurrencyCode))) {
					Currency c = Currency.findByCode(currencies.value, loadedCurrencyCode);
					setCurrency(c);
				}

				// Both must now be non-null for the load to count as successful.
				loaded.value = ActivitySideMenu.this.currency != null && ActivitySideMenu.this.country != null;

				refreshCountryAndCurrencyViews();
				latch.countDown();
			};

			@Override
			public void onCancel() {
				latch.countDown();
			};
		};

		// Requests are added only for the data the checks above found missing.
		if (localGetUserInfo) {
			ApiClient.getUserInfo(batch, this, new ResponseCallback<UserInfoResponse>() {
				@Override
				public void onResponse(UserInfoResponse response) {
					userInfo.value = response;
				}

				@Override
				public void onFailure() {
					// Each response callback shuts the batch down on failure, as does the
					// timeout and interrupt path below.
					batch.shutdown();
					latch.countDown();
				}
			});
		}

		if (needToLoadCountry) {
			ApiClient.getAllCountries(batch, this, new ResponseCallback<CountriesResponse>() {
				@Override
				public void onResponse(CountriesResponse response) {
					countries.value = response.getCountries();
				}

				@Override
				public void onFailure() {
					batch.shutdown();
					latch.countDown();
				}
			});
		}

		if (needToLoadCurrency) {
			ApiClient.getAllCurrencies(batch, this, new ResponseCallback<CurrenciesResponse>() {
				@Override
				public void onResponse(CurrenciesResponse response) {
					currencies.value = response.getCurrencies();
				}

				@Override
				public void onFailure() {
					batch.shutdown();
					latch.countDown();
				}
			});
		}

		batch.start();

		try {
			// The caller waits at most 20 seconds; on expiry the batch is shut down and false is
			// returned.
			if (!latch.await(20, TimeUnit.SECONDS)) {
				logger.info("Loading currency and country timed out.");
				batch.shutdown();
				return false;
			}
		} catch (InterruptedException e) {
			logger.info("Loading currency and country interrupted.");
			batch.shutdown();
			e.printStackTrace();
			return false;
		}

		return loaded.value;
	}

	/**
	 * Sets the item count on the action-bar badge and the side-menu badge. Both hide when the cart
	 * is empty. The action-bar badge is only shown while the cart icon is visible; otherwise it
	 * keeps its previous state. Either badge is skipped if its view is missing from the current
	 * layout.
	 */
	protected void updateCartBadges() {
		ImageView cartImage = (ImageView) findViewById(R.id.imageview_cart);
		TextView actionBarBadge = (TextView) findViewById(R.id.textview_overlay_num_items);
		TextView sideMenuBadge = (TextView) findViewById(R.id.textview_overlay_num_items_side_menu);
		int itemsInCart = getShoppingCart().getItems().size();

		if (cartImage != null && actionBarBadge != null) {
			if (itemsInCart == 0) {
				actionBarBadge.setVisibility(View.GONE);
			} else {
				if (cartImage.getVisibility() == View.VISIBLE) {
					actionBarBadge.setText(Integer.toString(itemsInCart));
					actionBarBadge.setVisibility(View.VISIBLE);
				}
			}
		}

		if (sideMenuBadge != null) {
			if (itemsInCart == 0) {
				sideMenuBadge.setVisibility(View.GONE);
			} else {
				sideMenuBadge.setText(Integer.toString(itemsInCart));
				sideMenuBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * While resumed, runs the runnable inline on the main thread or posts it from any other
	 * thread. While paused, it queues the runnable for onPostResume.
	 */
	public void runWhenResumed(Runnable runnable) {
		if (resumed) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				runnable.run();
			} else {
				runOnUiThread(runnable);
			}
		} else {
			synchronized (pendingRunnables) {
				pendingRunnables.add(runnable);
			}
		}
	}

	@Override
	public void release(final KeepAliveLock.Callback callback) {
		synchronized (this) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				if (resumed) {
					Runnable r = hideProgressRunnable;

					if (callback != null) {
						r = new Runnable() {
							public void run() {
								hideProgressRunnable.run();
								callback.onResult(pendingProgressCount.get() != 0);
							};
						};
					}

					runOnUiThread(r);
				} else {
					// This path decrements without the clamp hideProgressRunnable applies;
					// onResume treats any count of zero or below as nothing pending.
					pendingProgressCount.decrementAndGet();

					if (callback != null) {
						callback.onResult(pendingProgressCount.get() != 0);
					}
				}
			} else {
				hideProgressRunnable.run();

				if (callback != null) {
					callback.onResult(pendingProgressCount.get() != 0);
				}
			}
		}
	}

	/**
	 * A null country does nothing and returns false. Otherwise the country is saved to preferences
	 * and config, the config is persisted, and the field is set. A change is judged against the
	 * saved code, ignoring case: saved "US" and new "us" is no change. With nothing saved, any
	 * non-empty code counts as a change. On a change, cached prices and search products are
	 * dropped.
	 */
	protected boolean setCountry(Country country) {
		boolean countryChanged = false;

		if (country != null) {
			Country savedCountry = getSavedCountry();
			String code = country.getCode();
			String savedCode = savedCountry != null ? savedCountry.getCode() : "";
			countryChanged = !code.equalsIgnoreCase(savedCode);

			getPreferences().edit().putString("COUNTRY", country.toJson()).commit();
			getPIOConfig().setCountryCode(country.getCode());
			applyConfigAsync();
			this.country = country;
		}

		if (countryChanged) {
			clearCachedPrices();
			clearSearchProducts();
		}

		return countryChanged;
	}

	/**
	 * Same contract as setCountry, applied to currency. A changed currency also starts refreshing
	 * the cart's prices, so checkout shows them in the new currency.
	 */
	protected boolean setCurrency(Currency currency) {
		boolean currencyChanged = false;

		if (currency != null) {
			Currency savedCurrency = getSavedCurrency();
			String code = currency.getCode();
			String savedCode = savedCurrency != null ? savedCurrency.getCode() : "";
			currencyChanged = !code.equalsIgnoreCase(savedCode);

			getPreferences().edit().putString("CURRENCY", currency.toJson()).commit();
			getPIOConfig().setCurrencyCode(currency.getCode());
			applyConfigAsync();
			this.currency = currency;
		}

		if (currencyChanged) {
			clearCachedPrices();
			clearSearchProducts();
			// Started after clearCachedPrices stopped it, so the cart task restarts and refetches
			// prices in the new currency.
			CartController.startTask(this);
		}

		return currencyChanged;
	}

	protected void setProducts(List<Product> products) {
		this.products = products;
	}

	/**
	 * Returns false here, which gives a dummy, non-sliding menu. Subclasses return true to get the
	 * real menu; every menu-building and refresh step checks this first.
	 */
	protected boolean shouldShowSideMenu() {
		return false;
	}

	/**
	 * Null means the config's status-bar setting decides. A non-null value returned by a subclass
	 * overrides the config.
	 */
	public Boolean getStatusBarOverride() {
		return null;
	}

	protected void clearSearchProducts() {
		products = null;
	}

	/**
	 * The screen class depends on the configured screen version. SINGLE_TOP|CLEAR_TOP reuse an
	 * existing products screen. Mode 1 selects all products here; openFeaturedProductsScreen
	 * passes 2.
	 */
	protected void openProductsScreen() {
		Intent intent = new Intent(this, Screen.PRODUCTS.getScreenClass(getPIOConfig().getScreenVersion()));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("PRODUCTS_MODE", 1);
		startActivity(intent);
	}

	@Override
	public void finish() {
		// Cleared before finishing so later acquire/release calls stop showing the dialog on a
		// closing activity.
		resumed = false;
		super.finish();
	}

	protected void openFeaturedProductsScreen() {
		Intent intent = new Intent(this, Screen.PRODUCTS.getScreenClass(getPIOConfig().getScreenVersion()));
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("PRODUCTS_MODE", 2);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// These are the request codes used by onClickChangeCountry and onClickChangeCurrency. A
		// successful pick toggles the sliding menu these options are part of.
		if ((requestCode == 49156 || requestCode == 49155) && resultCode == RESULT_OK) {
			this.toggle();
		}
	}

	@Override
	public void onBackPressed() {
		resumed = false;
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Both menu icons, left and right, toggle the same menu.
		if (id == R.id.layout_back_button) {
			onBackPressed();
		} else if (id == R.id.imageview_menu) {
			onClickMenu(view);
		} else if (id == R.id.imageview_menu_right) {
			onClickMenu(view);
		}
	}

	/**
	 * Each onClick handler below is public and takes one View, the form a layout's onClick
	 * attribute needs, and most first record an analytics event under "Side Menu Buttons".
	 */
	public void onClickAboutPartner(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - About", "Side Menu Info - About", 0L));
		startActivity(new Intent(this, ActivityAbout.class));
	}

	public void onClickChangeCountry(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Change Country", "Change Country", 0L));
		startActivityForResult(new Intent(this, ActivityCountry.class), 49156);
	}

	public void onClickChangeCurrency(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Change Currency", "Change Currency", 0L));
		startActivityForResult(new Intent(this, ActivityCurrency.class), 49155);
	}

	public void onClickChangeLanguage(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Change Language", "Change Language", 0L));
		DialogUtils.showMessage(this, getString(R.string.coming_soon));
	}

	/**
	 * Emptying searchInput fires the clear watcher, which restores the menu content, before the
	 * watcher is detached here. The null check is on searchBar only, since onResume assigns
	 * searchInput only when searchBar exists.
	 */
	public void onClickClearText(View view) {
		if (searchBar != null) {
			searchBar.setText("");
			searchInput.setText("");
			searchInput.removeTextChangedListener(getClearSearchTextWatcher());
		}
	}

	/**
	 * Closes the menu, then opens a chooser for a mailto intent addressed to the configured
	 * support email.
	 */
	public void onClickEmailSupport(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Email Support", "Side Menu - Email Support", 0L));
		toggle();
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", getPIOConfig().getSupportEmail(), null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support));
		startActivity(Intent.createChooser(emailIntent, getString(R.string.email_support)));
	}

	public void onClickExitSDK(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Exit", "Side Menu - Exit", 0L));
		exitToHostApp();
	}

	public void onClickFeaturedProducts(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Featured Products", "Side Menu - Featured Products", 0L));
		toggle();
		openFeaturedProductsScreen();
	}

	public void onClickGeneralHelp(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Help", "Side Menu - Help", 0L));
		toggle();
		startActivity(new Intent(this, ActivityHelp.class));
	}

	public void onClickHelp(View view) {
		DialogUtils.showHelp(this, getString(R.string.help_text));
	}

	public void onClickHowItWorks(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - How it Works", "Side Menu Info - How it Works", 0L));
		startActivity(new Intent(this, ActivityHowItWorks.class));
	}

	public void onClickLike(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Like Us on Facebook", "Side Menu Info - Like Us on Facebook", 0L));
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPIOConfig().getFacebookPageUrl())));
	}

	public void onClickMenu(View view) {
		// When the side menu is disabled, the menu icon does nothing.
		if (getPIOConfig().isSideMenuEnabled()) {
			Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Open/Close Button", "Side Menu Open/Close Button", 0L));
			toggle();
		}
	}

	public void onClickOrderStatus(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Order Status", "Side Menu Info - Order Status", 0L));
		startActivity(new Intent(this, ActivityOrderStatus.class));
	}

	public void onClickPastOrders(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Past Orders", "Side Menu Info - Past Orders", 0L));
		startActivity(new Intent(this, ActivityPastOrders.class));
	}

	public void onClickPricingChart(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Pricing Chart", "Side Menu Info - Pricing Chart", 0L));
		DialogUtils.showMessage(this, getString(R.string.coming_soon));
	}

	public void onClickProducts(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Products", "Side Menu - Products", 0L));
		toggle();
		openProductsScreen();
	}

	public void onClickRateOurApp(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Rate App", "Side Menu Info - Rate App", 0L));

		// Nothing happens without a configured rate URL. If no app can open it, the exception is
		// only printed.
		if (StringUtils.isNotEmpty(getPIOConfig().getGooglePlayRateUrl())) {
			final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getPIOConfig().getGooglePlayRateUrl()));

			try {
				startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	public void onClickShareApp(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu Info - Share App", "Side Menu Info - Share App", 0L));

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text));
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_using)));
	}

	public void onClickShoppingCart(View view) {
		Intent it = new Intent(this, ActivityShoppingCart.class);
		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		// Must follow startActivity to apply the slide-in/slide-out animation to that transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickShoppingCartSideMenuButton(View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - View Cart", "Side Menu - View Cart", 0L));
		toggle();
		onClickShoppingCart(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The config is restored and the theme set before super.onCreate, because a theme only
		// affects views created after it is applied.
		PIO.getRestoredPIOConfig(this);
		boolean showStatusBar = getStatusBarOverride() != null ? getStatusBarOverride() : !getPIOConfig().isHideStatusBar();
		setTheme(showStatusBar ? R.style.ThemePrintIO : R.style.ThemePrintIONoStatusBar);

		super.onCreate(savedInstanceState);
		// Set early so acquire calls made during creation can show the dialog at once.
		resumed = true;

		if (StringUtils.isNotEmpty(getPIOConfig().getFacebookAppId())) {
			// The class lookup lets the app run without the social SDK on the classpath;
			// initialization is skipped when it is absent.
			try {
				Class.forName("com.facebook.FacebookSdk");
				FacebookSdk.sdkInitialize(getApplicationContext());
			} catch (ClassNotFoundException e) {
			}
		}

		progressDialog = new ProgressDialog(this, !showStatusBar);
		progressDialog.setCancelable(true);
		// Cancelling the dialog, e.g. with back, goes to onProgressCancelled, which finishes the
		// activity by default.
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface paramDialogInterface) {
				ActivitySideMenu.this.onProgressCancelled();
			};
		});

		currency = getSavedCurrency();
		country = getSavedCountry();
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (shouldShowSideMenu() && getPIOConfig().isSideMenuEnabled()) {
			setBehindContentView(R.layout.side_menu);

			List<SideMenuButton> topButtons = getPIOConfig().getSideMenuButtonsTop();

			// Top buttons are inflated in the configured order, each followed by a separator line.
			// Any value without a case adds nothing.
			if (topButtons != null) {
				LinearLayout topButtonsLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_top_buttons);

				for (SideMenuButton i : topButtons) {
					switch (i) {
					case SEARCH_BAR:
						inflater.inflate(R.layout.side_menu_button_search, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case EXIT:
						inflater.inflate(R.layout.side_menu_button_exit_sdk, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case PRODUCTS:
						inflater.inflate(R.layout.side_menu_button_products, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case FEATURED_PRODUCTS:
						inflater.inflate(R.layout.side_menu_button_featured_products, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case EMAIL_SUPPORT:
						inflater.inflate(R.layout.side_menu_button_email_support, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case HELP:
						inflater.inflate(R.layout.side_menu_button_help, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;

					case VIEW_CART:
						inflater.inflate(R.layout.side_menu_button_view_cart, topButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, topButtonsLinearLayout, true);
						break;
					}
				}
			}

			findViewById(R.id.layout_change_country).setClickable(getPIOConfig().isChangeableCountry());
			findViewById(R.id.layout_change_currency).setClickable(getPIOConfig().isChangeableCurrency());

			// The options section is hidden only when neither country nor currency may be changed.
			if (!getPIOConfig().isChangeableCountry() && !getPIOConfig().isChangeableCurrency()) {
				findViewById(R.id.layout_side_menu_options).setVisibility(View.GONE);
			}

			populatePhotoSourceButtons();

			List<SideMenuInfoButton> infoButtons = getPIOConfig().getSideMenuInfoButtons();

			if (infoButtons != null) {
				final LinearLayout infoButtonsLinearLayout = (LinearLayout) findViewById(R.id.linearlayout_info_buttons);
				// An empty info-button list hides the section; a null list leaves it as laid out.
				ViewUtils.setVisibleOrGone(infoButtons.size() != 0, infoButtonsLinearLayout);

				for (SideMenuInfoButton i : infoButtons) {
					switch (i) {
					case PRICING_CHART:
						inflater.inflate(R.layout.side_menu_info_button_pricing_chart, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case SHARE_APP:
						inflater.inflate(R.layout.side_menu_info_button_share_app, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case LIKE_US_FB:
						inflater.inflate(R.layout.side_menu_info_button_like_us_fb, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case RATE_APP:
						inflater.inflate(R.layout.side_menu_info_button_rate_app, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case ABOUT:
						inflater.inflate(R.layout.side_menu_info_button_about, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case HOW_IT_WORKS:
						inflater.inflate(R.layout.side_menu_info_button_how_it_works, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case PAST_ORDERS:
						inflater.inflate(R.layout.side_menu_info_button_past_orders, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					case ORDER_STATUS:
						inflater.inflate(R.layout.side_menu_info_button_order_status, infoButtonsLinearLayout, true);
						inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLinearLayout, true);
						break;
					}
				}
			}

			boolean showSdkVersion = !getPIOConfig().isVersionHiddenInSideMenu();
			ViewUtils.setVisibleOrGone(showSdkVersion, findViewById(R.id.linearlayout_version));
			((TextView) findViewById(R.id.textview_version)).setText(getString(R.string.version, "3.1.21"));

			getSlidingMenu().setBehindOffset(100);
			getSlidingMenu().setMode(getPIOConfig().isRightSideMenu() ? SlidingMenu.RIGHT : SlidingMenu.LEFT);
		} else {
			// Without a side menu, a dummy view is installed and all sliding and touch gestures
			// are turned off, so the menu cannot be dragged open.
			setBehindContentView(R.layout.side_menu_dummy);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
			getSlidingMenu().setSlidingEnabled(false);
			setSlidingActionBarEnabled(false);
		}

		// Shows the dialog only while resumed but always counts the hold, so a hold taken while
		// paused is still shown by onResume. The lock makes the check and the count change atomic
		// with the hide runnable.
		showProgressRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (pendingProgressCount) {
					if (resumed && !progressDialog.isShowing()) {
						progressDialog.show();
					}

					pendingProgressCount.incrementAndGet();
				}
			}
		};

		// Dismisses only when the last hold is released. Example: two acquires give 2; the first
		// release leaves 1 and the dialog stays; the second gives 0 and dismisses. An extra
		// release gives -1, which is reset to 0 and logged.
		hideProgressRunnable = new Runnable() {
			@Override
			public void run() {
				synchronized (pendingProgressCount) {
					if (pendingProgressCount.decrementAndGet() <= 0) {
						if (resumed) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}

						if (pendingProgressCount.get() < 0) {
							pendingProgressCount.set(0);
							logger.debug("Progress dialog is dismissed more times than it was shown.");
						}
					}
				}
			}
		};
	}

	@Override
	protected void onPause() {
		logger.info("onPause @" + Integer.toHexString(hashCode()));
		// Cleared before super.onPause so work arriving from here on is deferred.
		resumed = false;
		super.onPause();

		if (searchBar != null) {
			// onResume adds the same watcher instance each time, so removing it here keeps it from
			// being registered twice.
			searchBar.removeTextChangedListener(getSearchTextWatcher());
		}

		if (getPIOConfig().isLiveApplication()) {
			AppEventsLogger.deactivateApp(this);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The unlocked isEmpty check is only a shortcut; the list is locked before it is drained.
		// Each runnable is removed after it runs.
		if (!pendingRunnables.isEmpty()) {
			synchronized (pendingRunnables) {
				for (Iterator<Runnable> it = pendingRunnables.iterator(); it.hasNext();) {
					it.next().run();
					it.remove();
				}
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {

		logger.info("onResume @" + Integer.toHexString(hashCode()));
		PIO.getRestoredPIOConfig(this);

		// Bring the progress dialog in line with the requests still pending
		synchronized (pendingProgressCount) {
			if (pendingProgressCount.get() <= 0 && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} else if (pendingProgressCount.get() > 0 && !progressDialog.isShowing()) {
				progressDialog.show();
			}
		}
		
		// The extra is removed once used, so later resumes of the same intent do not close the
		// menu again. showContent(false) shows the content without animation.
		if (getIntent().getBooleanExtra("CLOSE_SIDE_MENU", false)) {
			getIntent().removeExtra("CLOSE_SIDE_MENU");
			showContent(false);
		}

		super.onResume();

		// Set after super.onResume; until then, acquire/release from other threads only adjust the
		// count.
		resumed = true;

		View helpLayout = findViewById(R.id.layout_help);

		// A header color of 0 means none was set, and the layout's own colors stay.
		if (getPIOConfig().getHeaderColor() != 0) {
			View titlebarLayout = findViewById(R.id.layout_titlebar);

			if (titlebarLayout != null) {
				titlebarLayout.setBackgroundColor(getPIOConfig().getHeaderColor());
			}

			if (helpLayout != null) {
				GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { getPIOConfig().getHeaderColor(), getPIOConfig().getHeaderColor() });
				gdDefault.setCornerRadius(4f);

				// setBackground exists from API 16; older versions use the deprecated
				// setBackgroundDrawable.
				if (VERSION.SDK_INT >= 16) {
					helpLayout.setBackground(gdDefault);
				} else {
					helpLayout.setBackgroundDrawable(gdDefault);
				}
			}
		}

		ViewUtils.setVisibleOrGone(getPIOConfig().isShowHelp(), helpLayout, findViewById(R.id.imageview_question_mark), findViewById(R.id.imageview_info));

		if (getPIOConfig().isLiveApplication() && StringUtils.isNotEmpty(getPIOConfig().getFacebookAppId())) {
			try {
				Class.forName("com.facebook.appevents.AppEventsLogger");
				AppEventsLogger.activateApp(this, getPIOConfig().getFacebookAppId());
			} catch (ClassNotFoundException e) {
			}
		}

		populatePhotoSourceButtons();

		// If another screen saved a different currency or country while this one was away, the
		// search products are dropped before the fields are reloaded from preferences.
		boolean clearSearch = currency != null && !currency.getCode().equalsIgnoreCase(getSavedCurrency().getCode());
		clearSearch = clearSearch || (this.country != null && !country.getCode().equalsIgnoreCase(getSavedCountry().getCode()));

		if (clearSearch) {
			clearSearchProducts();
		}

		currency = getSavedCurrency();
		country = getSavedCountry();

		updateCartBadges();

		if (shouldShowSideMenu() && getPIOConfig().isSideMenuEnabled()) {
			resultsList = (ListView) findViewById(R.id.list_view_side_menu);
			resultsList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					// Selecting a result clears any app-supplied product, persists the config and
					// opens the product by id. It then empties searchInput, which returns the menu
					// to its normal content, and hides the keyboard.
					Product product = (Product) resultsList.getAdapter().getItem(position);

					if (product != null) {
						getPIOConfig().setProductFromApp(null);
						applyConfigAsync();

						Intent data = new Intent();
						data.putExtra("PRODUCT_ID", product.getId());
						PIOActivity.startProductActivity(ActivitySideMenu.this, data);
						searchInput.setText("");
						ViewUtils.hideSoftInput(ActivitySideMenu.this, searchInput);
					}
				}
			});

			searchBar = (EditText) findViewById(R.id.edittext_search_side_menu_button);
			clearButton = (ImageView) findViewById(R.id.imageview_clear_side_menu_button);

			if (searchBar != null) {
				searchBar.setOnTouchListener(new OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View paramView, MotionEvent event) {
						// Only the press-down is recorded, so one touch gives one event. Returning
						// false lets the field handle the touch normally, taking focus and opening
						// the keyboard.
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							Analytics.sendEvent(ActivitySideMenu.this, new AnalyticsEvent("Side Menu Buttons", "Side Menu - Search Bar", "Side Menu - Search Bar", 0L));
						}

						return false;
					}
				});

				searchBar.addTextChangedListener(getSearchTextWatcher());
				searchInput = (EditText) findViewById(R.id.edittext_search1);
				getSlidingMenu().setOnClosedListener(getSideMenuClosedListener());
			}
		}
	}

	@Override
	protected void onStart() {
		logger.info("onStart @" + Integer.toHexString(hashCode()));
		// Installed on start and removed in onStop, so the crash reporter is only active while the
		// activity is visible.
		CrashReporter.install(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		resumed = false;
		logger.info("onStop @" + Integer.toHexString(hashCode()));
		CrashReporter.uninstall();
		super.onStop();
	}

	/**
	 * Takes one hold on the progress dialog. Off the main thread while resumed, the show is posted
	 * to the UI thread. While paused, only the count rises and onResume shows the dialog. On the
	 * main thread the show runs directly and itself checks resumed.
	 */
	@Override
	public void acquire() {
		synchronized (this) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				if (resumed) {
					runOnUiThread(showProgressRunnable);
				} else {
					pendingProgressCount.incrementAndGet();
				}
			} else {
				showProgressRunnable.run();
			}
		}
	}

	@Override
	public void release() {
		synchronized (this) {
			release((KeepAliveLock.Callback) null);
		}
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	@Override
	public void setContentView(int layoutResID) {
		// The menu icons exist only after super.setContentView inflates the layout; either may be
		// missing, so each is checked before the gear image is set.
		super.setContentView(layoutResID);

		if (getPIOConfig().isMenuIconGear()) {
			ImageView menuImage = (ImageView) findViewById(R.id.imageview_menu);
			ImageView menuRightImage = (ImageView) findViewById(R.id.imageview_menu_right);

			if (menuImage != null) {
				menuImage.setImageResource(R.drawable.btn_menu_gear);
			}

			if (menuRightImage != null) {
				menuRightImage.setImageResource(R.drawable.btn_menu_gear);
			}
		}
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	public Country getCountry() {
		return country;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getLanguage2() {
		// Falls back to the device's default language code when none is saved.
		return getPreferences().getString("LANGUAGE", Locale.getDefault().getLanguage());
	}

	protected SharedPreferences getPreferences() {
		return ViewUtils.getAppPreferences(this);
	}

	protected PIOConfig getPIOConfig() {
		// Each call goes back to PIO.getRestoredPIOConfig rather than keeping the config in a
		// field.
		return PIO.getRestoredPIOConfig(this);
	}

	/**
	 * The config is read when the runnable runs, so changes made before then, such as a new
	 * country code, are the ones saved.
	 */
	protected void applyConfigAsync() {
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				ConfigSerializer.saveConfig(ActivitySideMenu.this, getPIOConfig());
			}
		});
	}
}
