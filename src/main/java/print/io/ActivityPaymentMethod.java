/*
 * Runs the checkout screen. It shows the price summary, lets the user pick a shipping option and a
 * billing country, and takes a credit card or sends the user to PayPal; it then uploads the cart
 * and places the order. onCreate binds the views and starts the PayPal service. onResume calls
 * loadData, which fetches countries and, for a single-item order, shipping prices in one batch;
 * showLoadedData then fills the spinners and totals. A purchase goes from onClickPlaceOrder
 * through an optional currency conversion to submitPayment, then to uploadImagesAndOrder on a
 * worker thread, startPlacingOrder, placeOrderRequest and proceedAfterPayment, which opens the
 * completed screen or opens PayPal and verifies the returned payment id. Results that arrive while
 * the activity is paused are parked in pendingPlaceOrder or pendingUploadError and replayed in
 * onResume.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.CountryCode;
import print.io.beans.Currency;
import print.io.beans.CurrencyCode;
import print.io.beans.ShipInfo;
import print.io.beans.State;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.PayPalPaymentResult;
import print.io.beans.productvariants.PayPalResponse;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.ConvertedCurrencyResponse;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.PaymentValidationResponse;
import print.io.beans.response.PlaceOrderResponse;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.piopublic.PaymentOptionType;
import print.io.piopublic.Screen;

import unnamed.ResponseCallback;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.AnalyticsEvent;
import unnamed.Analytics;
import unnamed.BaseHelpDialog;
import unnamed.BraintreeInfo;
import unnamed.CartController;
import unnamed.CartUploadTask;
import unnamed.ContentHeightAdjuster;
import unnamed.ConfirmDialogs;
import unnamed.CountryListAdapter;
import unnamed.CountryPickerDialog;
import unnamed.CrashReporter;
import unnamed.DialogUtils;
import unnamed.MonthSpinnerAdapter;
import unnamed.FormatUtils;
import unnamed.ResultDialogs;
import unnamed.ShipOptionAdapter;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.ViewUtils;
import unnamed.YearSpinnerAdapter;

/**
 * Contains logic needed to get payment from user.<br>
 * Allows users to select a shipping method and a billing country.<br>
 */
@SuppressLint("HandlerLeak")
public class ActivityPaymentMethod extends ActivitySideMenu {

	private static final TaggedLogger LOG = new TaggedLogger(ActivityPaymentMethod.class);
	/**
	 * Every amount sent with the payment or to PayPal uses this currency; when the order currency
	 * differs, onClickPlaceOrder converts the total into it first.
	 */
	private static final CurrencyCode defaultCurrency = CurrencyCode.USD;

	/**
	 * Read from the launching intent's SHIP_INFO extra in onCreate; updatePriceSummary writes the
	 * shipping price, formatted total, discount and coupon code back into it, and
	 * navigateToOrderCompleted forwards it to the completed screen.
	 */
	private ShipInfo shipInfo;
	/**
	 * shipToAddress comes from shipInfo; billingAddress is built from the form in
	 * onClickPlaceOrder, or copied from shipToAddress for a zero total.
	 */
	private Address shipToAddress, billingAddress;
	/**
	 * Built by submitPayment or onClickPlaceOrderZeroTotal and read on the upload worker thread
	 * when the Order is created; on the card path it stays null if either expiry spinner has no
	 * selection.
	 */
	private Payment payment;

	/**
	 * Assigned on the upload worker thread once the cart upload returns order items;
	 * placeOrderRequest sends it and proceedAfterPayment reads its payment total for PayPal.
	 */
	private Order order;
	/**
	 * List taken from CartController in onCreate; only the first item's ship carrier method id is
	 * changed here, and the list size decides whether shipping prices are fetched and shown.
	 */
	private List<OrderItem> orderItems;

	/**
	 * Order total in the default currency; -1 means not yet computed, which makes
	 * showEquivalentAmountDialog leave out the amount line.
	 */
	private double convertedTotal = -1;
	/**
	 * Server id of the placed order; payment validation fails at once while it is null.
	 */
	private String orderId;

	/**
	 * selectedCountry starts as getCountry() and follows the billing spinner; billingCountry is
	 * what the picker chose, and it decides which billing fields are required.
	 */
	private Country selectedCountry;
	private Country billingCountry;
	private Currency orderCurrency;
	/**
	 * Filled by the batch request; the batch's onFinish treats null as a failed fetch.
	 */
	private List<Country> countries;
	/**
	 * Fetched only for a single-item order; setupShippingOptions reads just the first entry.
	 */
	private List<ShipItem> shipItems;
	/**
	 * Loaded after the data arrives; used to turn a typed US or Canadian state name into its code.
	 */
	private List<State> states;
	/**
	 * Set by the PayPal and credit card click handlers; showPaymentOptions sets it to null for a
	 * zero total, and proceedAfterPayment then handles it like a finished card order.
	 */
	private PaymentOptionType paymentOptionType;
	/**
	 * billingEditTexts is the set reset to the valid colour before each validation;
	 * billingFormViews is the set passed to hideKeyboard.
	 */
	private EditText[] billingEditTexts;
	private View[] billingFormViews;

	/**
	 * Groups the countries and shipping price requests; it is released before a new batch starts
	 * and again in onPause.
	 */
	private ApiRequestBatch batchRequest;
	/**
	 * dataFetched stops loadData from fetching again until onNewIntent clears it; nonUsNoticeShown
	 * is only ever set to true; the two pending flags carry work from a paused activity into
	 * onResume.
	 */
	private boolean dataFetched, uploadCancelled, nonUsNoticeShown, useShippingAsBilling,
			pendingPlaceOrder, pendingUploadError;
	/**
	 * Normal card number background, restored on every edit and on a valid number.
	 */
	private int editTextBackgroundColor;

	private EditText fullNameEdit, cardNumberEdit, cvcEdit;
	private View cardNumberLayout, paymentFinalizedView, creditCardOption, billingCountryContainer,
			payPalOption, creditCardDataContainer;
	private EditText billingFirstName, billingLastName, billingStreet1, billingStreet2,
			billingZipCode, billingCity, billingState;
	private Button useShippingAddressButton;
	private TextView continueUploadText, itemsPriceText, selectPaymentMethodText,
			shippingPriceText, taxPriceText, couponSavingsText, billingCountryText, orderTotalText,
			progressTextView;
	private ProgressBar progressBar;
	private Spinner shippingMethodSpinner, expirationYearSpinner, expirationMonthSpinner, billingCountrySpinner;
	private View progressDialogLayout;
	private LinearLayout yesNoLayout;
	/**
	 * Created in showPaymentOptions only when credit cards are offered and an encryption key is
	 * set; submitPayment encrypts the card number, expiry and CVC with it.
	 */
	private BraintreeInfo cardEncryptor;
	private ScrollView optionsScrollView;

	/**
	 * Places the order right away when the activity is resumed, otherwise
	 * defers it until onResume().
	 */
	private void startPlacingOrder() {
		// runOnUiThread is needed because the upload worker thread calls this, and
		// placeOrderRequest and the progress text touch views.
		if (isActivityResumed()) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressTextView.setText(getString(R.string.placing_order));
					placeOrderRequest();
				}
			});
		} else {
			// onResume clears this flag and calls startPlacingOrder again, so the order is sent
			// once the screen is visible.
			pendingPlaceOrder = true;
		}
	}

	private void onUploadFailed() {
		// The cart task is cancelled first, so the next try in uploadImagesAndOrder finds no task
		// and starts a fresh CartUploadTask.
		cancelUpload();
		if (isActivityResumed()) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialogLayout.setVisibility(View.GONE);
					DialogUtils.showError(ActivityPaymentMethod.this, getString(R.string.error_uploading_product));
				}
			});
		} else {
			// Replayed by onResume, which calls onUploadFailed again to show the error.
			pendingUploadError = true;
		}
	}

	private void placeOrderRequest() {
		ApiClient.placeOrder(order, this, new ResponseCallback<PlaceOrderResponse>(false) {
			@Override
			public void onResponse(final PlaceOrderResponse response) {
				// On success the order already exists on the server; the id is stored before
				// proceedAfterPayment, because PayPal verification and the completed screen both
				// need it.
				if (!response.isHadError()) {
					if (isActivityResumed()) {
						orderId = response.getId();
						proceedAfterPayment();
					} else {
						// When the activity is not in front, storing the id and the next step are
						// both deferred with runWhenResumed.
						runWhenResumed(new Runnable() {
							public void run() {
								orderId = response.getId();
								proceedAfterPayment();
							}
						});
					}
				} else {
					progressDialogLayout.setVisibility(View.GONE);
					// Only the first server error is shown to the user; the whole list goes to the
					// crash report.
					DialogUtils.showError(ActivityPaymentMethod.this, response.getErrors().get(0).getErrorMessage());
					CrashReporter.sendOrderFailureReport(ActivityPaymentMethod.this, response.getErrors());
				}
			}
			@Override
			public void onFailure() {
				progressDialogLayout.setVisibility(View.GONE);
				DialogUtils.showError(ActivityPaymentMethod.this, getString(R.string.error_ordering_product));
			}
			@Override
			protected boolean shouldRetry() {
				return true;
			}
			@Override
			public void onNetworkError() {
				// The overlay is hidden so the form can be used again after the error.
				handleNetworkError();
				progressDialogLayout.setVisibility(View.GONE);
				DialogUtils.showError(ActivityPaymentMethod.this, getString(R.string.error_ordering_product));
			}
		});
	}

	private void setupShippingOptions() {
		// Shipping choices are offered only when there is exactly one ship item. The spinner
		// starts at the option whose id matches the first order item's current carrier method id.
		if (shipItems.size() == 1) {
			final List<ShipOption> shipOptions = shipItems.get(0).getShipOptions();
			if (!shipOptions.isEmpty()) {
				findViewById(R.id.layout_shipping_method_type).setVisibility(View.VISIBLE);
				shippingMethodSpinner.setAdapter(new ShipOptionAdapter(this, shipOptions));
				int index = shipOptions.indexOf(ShipOption.findById(shipOptions, orderItems.get(0).getShipCarrierMethodId()));
				shippingMethodSpinner.setSelection(index);
				shippingMethodSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						ShipOption item = (ShipOption) parent.getAdapter().getItem(position);
						// Each pick goes through the coupon check in applyShippingOption before
						// any price changes.
						applyShippingOption(item);
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			}
		}
	}

	private void setupBillingCountries() {
		// bindViews disables this spinner, so its selection changes only through selectCountry and
		// not by direct touch.
		final CountryListAdapter countryAdapter = new CountryListAdapter(this, countries);
		billingCountrySpinner.setAdapter(countryAdapter);
		billingCountrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectedCountry = (Country) parent.getAdapter().getItem(position);
				// The non-US notice shows at most once from here, because nonUsNoticeShown is
				// never set back to false.
				if (!CountryCode.US.equalsCode(selectedCountry.getCode()) && !nonUsNoticeShown) {
					nonUsNoticeShown = true;
					showEquivalentAmountDialog(null);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// getSelectedItem reflects setSelection at once, so billingCountry starts as the ship-to
		// country when that country is in the list.
		selectCountry(selectedCountry);
		billingCountry = (Country) billingCountrySpinner.getSelectedItem();
		billingCountryText.setText(billingCountry.getName());
	}

	private void proceedAfterPayment() {
		if (paymentOptionType != null) {
			// A card payment travels inside the order and needs no further step; PayPal is charged
			// only after the order exists, and its result is checked in onActivityResult.
			switch (paymentOptionType) {
				case PAY_PAL:
					String partnerName;
					// Uses a fixed fallback merchant name when no partner name is configured.
					if (StringUtils.isBlank(getPIOConfig().getPartnerName())) {
						partnerName = "Example Store";
					} else {
						partnerName = getPIOConfig().getPartnerName();
					}
					// The amount is the order's payment total, which holds convertedTotal, and the
					// currency is always the default one.
					startPayPalCheckout(order.getPayment().getTotal() + "", defaultCurrency.getCode(), partnerName, shipInfo.getShipToAddress().getEmail());
					break;
				case CREDIT_CARD:
					progressDialogLayout.setVisibility(View.GONE);
					navigateToOrderCompleted();
					break;
			}
		} else {
			progressDialogLayout.setVisibility(View.GONE);
			navigateToOrderCompleted();
		}
	}

	private void onPayPalCancelled() {
		DialogUtils.showError(this, getString(R.string.cancelled_pay_pal));
		progressDialogLayout.setVisibility(View.GONE);
	}

	private void onPaymentVerified() {
		progressDialogLayout.setVisibility(View.GONE);
		paymentFinalizedView.setVisibility(View.GONE);
		navigateToOrderCompleted();
	}

	private void onPaymentVerificationFailed() {
		progressDialogLayout.setVisibility(View.GONE);
		paymentFinalizedView.setVisibility(View.GONE);
		// Dismissing the error goes through onBackPressed, which may collapse the card form
		// instead of leaving the screen.
		DialogUtils.showError(this, getString(R.string.payment_verification_error_message), new ResultDialogs.ResultListener() {
			@Override
			public void onDismissed(boolean cancelled) {
				onBackPressed();
			}
		});
	}

	private void navigateToOrderCompleted() {
		// Clears the promo code and any leftover cart task and reports RESULT_OK to the caller,
		// then replaces this screen with the completed screen, passing the order id and shipInfo.
		LOG.info("Order ID: " + orderId);
		getPIOConfig().setPromoCode(null);
		CartController.cancelTask();
		setResult(RESULT_OK);
		Intent intent = new Intent(ActivityPaymentMethod.this, ActivityOrderCompleted.class);
		intent.putExtra("ORDER_ID", orderId);
		intent.putExtra("SHIP_INFO", shipInfo);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void startPayPalService() {
		// Started in onCreate and stopped in onDestroy, so the PayPal service lasts as long as
		// this activity; live or sandbox follows the app config, and card payments inside PayPal
		// are turned off.
		Intent intent = new Intent(this, PayPalService.class);
		PayPalConfiguration config = new PayPalConfiguration();
		String environment = getPIOConfig().isLiveApplication() ? "live" : "sandbox";
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config.environment(environment).clientId(getPIOConfig().getPayPalClientId()).acceptCreditCards(false));
		startService(intent);
	}

	private void stopPayPalService() {
		stopService(new Intent(this, PayPalService.class));
	}

	private void updatePriceSummary() {
		// Worked example: items 20, shipping 5 and discount 10 give a total of 15 and savings of
		// 10; with a discount of 30 the total clamps to 0 and the shown savings are 25.
		double shippingAndHandling = shipInfo.getShippingPrice();
		double orderTotal = 0;
		double totalPrice = getShoppingCart().getTotal();
		double totalDiscount = getShoppingCart().getDiscountAmount();
		orderTotal += shippingAndHandling;
		orderTotal += totalPrice;
		// When the discount covers the whole order, the shown savings are the subtotal
		double shownDiscount = orderTotal;
		orderTotal = Math.max(0, orderTotal - totalDiscount);
		if (orderTotal != 0) {
			shownDiscount = totalDiscount;
		}

		Currency currency = getCurrency();
		itemsPriceText.setText(FormatUtils.formatPrice(currency, totalPrice));
		shippingPriceText.setText(FormatUtils.formatPrice(currency, shippingAndHandling));
		// Tax is always shown as zero.
		taxPriceText.setText(FormatUtils.formatPrice(currency, 0.0));

		if (totalDiscount != 0) {
			couponSavingsText.setText("-" + FormatUtils.formatPrice(currency, shownDiscount));
			findViewById(R.id.layout_coupon_savings).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_coupon_savings).setVisibility(View.GONE);
		}

		orderTotalText.setText(FormatUtils.formatPrice(currency, orderTotal));

		// shipInfo keeps the formatted total string, which showEquivalentAmountDialog prints next
		// to the converted dollar amount.
		shipInfo.setTotal(FormatUtils.formatPrice(currency, orderTotal));
		shipInfo.setDiscount(shownDiscount);
		shipInfo.setCouponCode(getShoppingCart().getCouponCode());
	}

	private void showToast(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
	}

	private void highlightInvalidField(View view) {
		// Swaps the background without losing the field's padding, then moves focus there so the
		// user sees which field failed.
		ViewUtils.setBackgroundResourceKeepPadding(view, R.drawable.edit_text_invalid);
		view.requestFocus();
	}

	private void showEquivalentAmountDialog(ResultDialogs.ResultListener listener) {
		String message = getString(R.string.equivalent_amount);
		// The "total = $converted" part is added only once convertedTotal has been computed;
		// before that only the plain notice is shown.
		if (convertedTotal != -1) {
			message += shipInfo.getTotal() + " = " + "$" + convertedTotal;
		}
		DialogUtils.showMessage(this, message, getString(R.string.info), listener);
	}

	private void verifyPayment(String paymentId) {
		progressDialogLayout.setVisibility(View.GONE);
		progressTextView.setText(getString(R.string.verifying_payment));
		// Allows up to three validation calls: each failure or network error calls again with one
		// fewer retry, and reaching zero counts as a failed verification.
		validatePaymentWithRetries(paymentId, 3);
	}

	private void validatePaymentWithRetries(final String paymentId, final int retries) {
		// A missing order id or PayPal payment id fails at once, with no server call.
		if (orderId == null || paymentId == null || retries <= 0) {
			onPaymentVerificationFailed();
			return;
		}
		// paymentFinalizedView stays visible during the check; both outcome handlers hide it.
		paymentFinalizedView.setVisibility(View.VISIBLE);
		ApiClient.getPaymentValidation(orderId, paymentId, this, new ResponseCallback<PaymentValidationResponse>() {
			@Override
			public void onResponse(PaymentValidationResponse response) {
				// A server answer is final: an invalid result is not retried, only failed calls
				// are.
				if (response.isValid()) {
					onPaymentVerified();
				} else {
					onPaymentVerificationFailed();
				}
			}
			@Override
			public void onFailure() {
				validatePaymentWithRetries(paymentId, retries - 1);
			}
			@Override
			public void onNetworkError() {
				handleNetworkError();
				validatePaymentWithRetries(paymentId, retries - 1);
			}
		});
	}

	private void startPayPalCheckout(String totalAmount, String currencyCode, String partnerName, String buyerEmail) {
		// new BigDecimal from the string keeps the decimal text exactly as given;
		// PAYMENT_INTENT_SALE asks PayPal for an immediate charge.
		PayPalPayment payment = new PayPalPayment(new BigDecimal(totalAmount), currencyCode, partnerName, PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		// 161 is the request code that onActivityResult matches for the PayPal result.
		startActivityForResult(intent, 161);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void applyShippingOption(final ShipOption option) {
		final String couponCode = getShoppingCart().getCouponCode();
		if (StringUtils.isNotBlank(couponCode)) {
			// The user has a coupon applied so we need to check with server if this coupon applies
			// to the selected shipping method (perhaps the coupon applies to Standard Shipping only and user selected Express)
			Order order = null;
			try {
				// Builds a small order with only the ship-to country code, the currency, the
				// current items and the coupon, which is what the price estimate needs.
				JSONObject shipToAddressJson = new JSONObject();
				shipToAddressJson.put("CountryCode", getCountry().getCode());
				Address shipToAddress = new Address(shipToAddressJson);
				JSONObject paymentJson = new JSONObject();
				paymentJson.put("CurrencyCode", getCurrency().getCode());
				Payment payment = new Payment(paymentJson);
				JSONArray orderItemsJsonArray = new JSONArray(orderItems);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Items", orderItemsJsonArray);
				order = new Order(shipToAddress, null, orderItems, payment, false, "", couponCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (order != null) {
				ApiClient.getPriceEstimate(order, this, new ResponseCallback<PriceEstimateResponse>() {
					@Override
					public void onResponse(PriceEstimateResponse response) {
						// Three outcomes: a free-shipping coupon with a non-Standard option asks
						// the user to drop the coupon; any other coupon that applies updates the
						// discount; a coupon that no longer applies is removed.
						if (response.isHadCouponApply()) {
							if ("FreeShipping".equalsIgnoreCase(response.getCouponInfo().getCouponType()) && !"Standard".equalsIgnoreCase(option.getName())) {
								DialogUtils.showConfirmDialog(ActivityPaymentMethod.this, new ConfirmDialogs.Callback() {
									@Override
									public void onResult(BaseHelpDialog dialog, boolean confirmed) {
										// Confirming drops the coupon and promo code before
										// switching. Declining resets the spinner to the option
										// still stored on the first order item, so prices stay
										// unchanged.
										if (confirmed) {
											getShoppingCart().setDiscountAmount(0);
											getShoppingCart().setCouponCode(null);
											syncCartChanges();
											getPIOConfig().setPromoCode(null);
											applyConfigAsync();
											setShippingOption(option);
										} else {
											List<ShipOption> shipOptions = shipItems.get(0).getShipOptions();
											int selectedIndex = shipOptions.indexOf(ShipOption.findById(shipOptions, orderItems.get(0).getShipCarrierMethodId()));
											shippingMethodSpinner.setSelection(selectedIndex);
										}
									}
								});
								// Returns so setShippingOption waits for the user's answer to the
								// dialog.
								return;
							} else {
								// Stores the server's savings for this shipping choice so
								// updatePriceSummary shows them.
								getShoppingCart().setDiscountAmount(response.getCouponSavings().getPrice());
								syncCartChanges();
							}
						} else {
							getShoppingCart().setDiscountAmount(0);
							getShoppingCart().setCouponCode(null);
							syncCartChanges();
							getPIOConfig().setPromoCode(null);
							applyConfigAsync();
						}
						setShippingOption(option);
					}
				});
			} else {
				setShippingOption(option);
			}
		} else {
			setShippingOption(option);
		}
	}

	private void toggleViewVisibility(View view) {
		// Collapsing the card form disables its inputs and brings back the billing country row,
		// the almost-done text and the button row; expanding does the reverse. The scroll to the
		// top is posted so it runs after the layout change.
		boolean alreadyShowing = view.getVisibility() == View.VISIBLE;
		view.setAnimation(AnimationUtils.loadAnimation(this, alreadyShowing ? R.anim.fade_out_credit_card : R.anim.fade_in_credit_card));
		view.setVisibility(alreadyShowing ? View.GONE : View.VISIBLE);
		ViewUtils.setEnabledAll(!alreadyShowing, fullNameEdit, cardNumberEdit, cvcEdit, expirationMonthSpinner, expirationYearSpinner);
		ViewUtils.setVisibleOrGone(alreadyShowing, billingCountryContainer, findViewById(R.id.layout_almost_done), findViewById(R.id.layout_buttons));
		if (alreadyShowing) {
			optionsScrollView.post(new Runnable() {
				public void run() {
					optionsScrollView.scrollTo(0, 0);
				}
			});
		}
	}

	private void selectCountry(Country country) {
		// Matches by country code, not by object, and does nothing before the spinner and adapter
		// exist or when no entry has that code.
		if (billingCountrySpinner != null) {
			CountryListAdapter countryAdapter = (CountryListAdapter) billingCountrySpinner.getAdapter();
			if (countryAdapter != null) {
				for (int i = 0; i < countryAdapter.getCount(); i++) {
					Country currentCountry = (Country) countryAdapter.getItem(i);
					if (currentCountry.getCode().equals(country.getCode())) {
						billingCountrySpinner.setSelection(i);
						break;
					}
				}
			}
		}
	}

	private void setShippingOption(final ShipOption option) {
		// Writes the choice into the first order item so the placed order uses it, then refreshes
		// the totals and payment options, which can switch between the zero-total and paid
		// layouts.
		orderItems.get(0).setShipCarrierMethodId(option.getId());
		shipInfo.setShippingPrice(option.getPrice().getPrice());
		updatePriceSummary();
		showPaymentOptions();
	}

	private void loadData() {
		// Skips fetching once data has arrived; onNewIntent clears dataFetched to allow a new
		// fetch.
		if (dataFetched) {
			return;
		}

		// The work runs on a new thread; release() is called on both exit paths, the early failure
		// and the normal end.
		ViewUtils.startThread(new Runnable() {
			public void run() {
				acquire();

				// Any earlier batch is released before a new one is created in its place.
				ViewUtils.releaseQuietly(batchRequest);
				if (!loadCountryAndCurrency()) {
					release();
					// When country and currency cannot be loaded, the error dialog is shown only
					// if the screen is in front.
					if (isActivityResumed()) {
						DialogUtils.showErrorDialog(ActivityPaymentMethod.this);
					}
					return;
				}
				selectedCountry = getCountry();
				orderCurrency = getCurrency();

				batchRequest = new ApiRequestBatch(ActivityPaymentMethod.this) {
					@Override
					public void onFinish() {
						// Success needs the countries list and, for a single-item order, the
						// shipping prices; otherwise it only logs, dataFetched stays false, and
						// the next onResume tries again.
						if (countries == null || (orderItems.size() == 1 && shipItems == null)) {
							LOG.error("Something was not fetched by batch API call.");
						} else {
							LOG.info("Data fetched successfully.");
							dataFetched = true;
							showLoadedData();
						}
					}
					@Override
					public void onCancel() {
						// A cancelled batch closes the screen.
						ActivityPaymentMethod.this.finish();
					}
				};

				ApiClient.getAllCountries(batchRequest, ActivityPaymentMethod.this, new ResponseCallback<CountriesResponse>() {
					@Override
					public void onResponse(CountriesResponse response) {
						countries = response.getCountries();
					}
				});

				if (orderItems.size() == 1) {
					ApiClient.getShippingPrices(ShippingPricesRequest.create(getShoppingCart().getItems(), shipInfo.getShipToAddress(), getCurrency().getCode(), getLanguage2()),
							batchRequest, ActivityPaymentMethod.this, new ResponseCallback<ShippingPricesResponse>() {
						@Override
						public void onResponse(ShippingPricesResponse response) {
							shipItems = response.getResult();
						}
					});
				}

				batchRequest.start();
				release();
			}
		});
	}

	private void showLoadedData() {
		Analytics.sendScreen(this, "Select Payment Method");
		// Countries are set up before the totals, so billingCountry exists before any later
		// billing validation.
		setupBillingCountries();
		if (orderItems.size() == 1) {
			setupShippingOptions();
		}
		updatePriceSummary();
		// If the upload overlay is already up, it swaps the spinner for the continue-upload
		// question with yes and no buttons.
		if (progressDialogLayout.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
			continueUploadText.setVisibility(View.VISIBLE);
			yesNoLayout.setVisibility(View.VISIBLE);
		}
		loadStates();
	}

	private void loadStates() {
		states = State.loadStates(this);
	}

	private double getOrderTotal() {
		// Same clamp as updatePriceSummary: items plus shipping minus discount, never below zero;
		// for example 20 + 5 − 30 gives 0.
		double orderTotal = Math.max(0, getShoppingCart().getTotal() + shipInfo.getShippingPrice() - getShoppingCart().getDiscountAmount());
		return orderTotal;
	}

	/**
	 * Shows the payment options that apply to the current order total.
	 */
	private void showPaymentOptions() {
		// Called from onCreate before data loads and again after each shipping change. With both
		// methods configured the user chooses; with PayPal alone only its button shows; with card
		// alone the card form opens at once unless it is already shown.
		double price = getOrderTotal();
		if (price == 0) {
			paymentOptionType = null;
			if (creditCardDataContainer.isShown()) {
				toggleViewVisibility(creditCardDataContainer);
			}
			ViewUtils.setVisibleOrGone(false,
					billingCountryContainer, selectPaymentMethodText, payPalOption, creditCardOption);
			ViewUtils.setVisibleOrGone(true,
					findViewById(R.id.layout_place_order_zero_total));
		} else {
			ViewUtils.setVisibleOrGone(false,
					findViewById(R.id.layout_place_order_zero_total));
			billingCountryContainer.setVisibility(View.VISIBLE);
			List<PaymentOptionType> paymentOptions = getPIOConfig().getPaymentOptions();
			if (ViewUtils.isNotEmpty(paymentOptions)) {
				if (paymentOptions.contains(PaymentOptionType.CREDIT_CARD) && getPIOConfig().getBraintreeEncryptionKey() != null) {
					cardEncryptor = new BraintreeInfo(getPIOConfig().getBraintreeEncryptionKey());
				}
				if (paymentOptions.contains(PaymentOptionType.CREDIT_CARD) && paymentOptions.contains(PaymentOptionType.PAY_PAL)) {
					selectPaymentMethodText.setVisibility(View.VISIBLE);
					payPalOption.setVisibility(View.VISIBLE);
					creditCardOption.setVisibility(View.VISIBLE);
				} else if (paymentOptions.contains(PaymentOptionType.PAY_PAL)) {
					payPalOption.setVisibility(View.VISIBLE);
				} else if (paymentOptions.contains(PaymentOptionType.CREDIT_CARD) && !creditCardDataContainer.isShown()) {
					onClickCreditCard(null);
				}
			}
		}
	}

	private void hideKeyboard() {
		ViewUtils.hideSoftInput(this, billingFormViews);
	}

	private void bindViews() {
		// The vendor logo shows only when one is configured for the payment screen.
		ImageView vendorLogo = (ImageView) findViewById(R.id.imageview_vendor_logo);
		Integer paymentLogo = getPIOConfig().getVendorLogoOnScreen(Screen.PAYMENT);
		if (paymentLogo != null) {
			vendorLogo.setImageResource(paymentLogo);
			vendorLogo.setVisibility(View.VISIBLE);
		}
		selectPaymentMethodText = (TextView) findViewById(R.id.textview_select_payment_method);
		payPalOption = findViewById(R.id.linearlayout_paypal);
		creditCardOption = findViewById(R.id.linearlayout_credit_card);
		creditCardDataContainer = findViewById(R.id.layout_credit_card_data_container);
		useShippingAddressButton = (Button) findViewById(R.id.button_use_shipping_address);
		billingFirstName = (EditText) findViewById(R.id.edittext_billing_first_name);
		billingLastName = (EditText) findViewById(R.id.edittext_billing_last_name);
		billingStreet1 = (EditText) findViewById(R.id.edittext_billing_street_1);
		billingStreet2 = (EditText) findViewById(R.id.edittext_billing_street_2);
		billingZipCode = (EditText) findViewById(R.id.edittext_billing_zip_code);
		billingCity = (EditText) findViewById(R.id.edittext_billing_city);
		billingState = (EditText) findViewById(R.id.edittext_billing_state);
		billingCountryText = (TextView) findViewById(R.id.textview_billing_country);
		billingEditTexts = new EditText[]{ billingFirstName, billingLastName, billingStreet1, billingStreet2, billingZipCode, billingCity, billingState };
		billingFormViews = new View[]{ cvcEdit, cardNumberEdit, paymentFinalizedView, billingFirstName, billingLastName, billingStreet1, billingStreet2, billingZipCode, billingCity, billingState };
		billingState.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next, unspecified or Enter on the state field, the last text input, closes the
				// keyboard and opens the country picker.
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					v.clearFocus();
					hideKeyboard();
					billingCountryText.performClick();
					return true;
				}
				return false;
			}
		});
		billingCountryText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogUtils.showCountryPicker(ActivityPaymentMethod.this, new CountryPickerDialog.CountrySelectionListener() {
					@Override
					public void onCountrySelected(Country selectedCountry, boolean exiting) {
						// A pick updates billingCountry, the label and the disabled spinner; a
						// non-US pick here shows the notice every time, since this path does not
						// check nonUsNoticeShown.
						if (selectedCountry != null) {
							billingCountry = selectedCountry;
							billingCountryText.setText(selectedCountry.getName());
							selectCountry(billingCountry);
							if (!CountryCode.US.equalsCode(selectedCountry.getCode())) {
								nonUsNoticeShown = true;
								showEquivalentAmountDialog(null);
							}
						}
					}
				});
			}
		});
		paymentFinalizedView = findViewById(R.id.payment_finalized_message);
		progressDialogLayout = (RelativeLayout) findViewById(R.id.dialog_product_upload_progress);
		progressTextView = (TextView) progressDialogLayout.findViewById(R.id.textview_text);
		progressBar = (ProgressBar) progressDialogLayout.findViewById(R.id.progressbar_check_out);
		continueUploadText = (TextView) findViewById(R.id.textview_continue_with_upload);
		yesNoLayout = (LinearLayout) findViewById(R.id.layout_yes_no);
		optionsScrollView = (ScrollView) findViewById(R.id.scrollview_payment_options);
		billingCountryContainer = findViewById(R.id.container_billing_country);
		billingCountrySpinner = (Spinner) findViewById(R.id.spinner_billing_country);
		// Disabled so the country changes only through the picker dialog.
		billingCountrySpinner.setEnabled(false);
		((ProgressBar) findViewById(R.id.progressbar_check_out)).setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_anim_multicolor));
		shippingMethodSpinner = (Spinner) findViewById(R.id.spinner_shipping_method_type);
		itemsPriceText = (TextView) findViewById(R.id.textview_items_price);
		shippingPriceText = (TextView) findViewById(R.id.textview_shipping_and_handling_price);
		taxPriceText = (TextView) findViewById(R.id.textview_tax_price);
		couponSavingsText = (TextView) findViewById(R.id.textview_coupon_savings);
		orderTotalText = (TextView) findViewById(R.id.textview_order_total_price);
		fullNameEdit = (EditText) findViewById(R.id.edittext_full_name);
		cardNumberLayout = findViewById(R.id.layout_card_number);
		cardNumberEdit = (EditText) findViewById(R.id.edittext_card_number);
		cvcEdit = (EditText) findViewById(R.id.edittext_cvc);
		expirationMonthSpinner = (Spinner) findViewById(R.id.spinner_expiration_month);
		expirationMonthSpinner.setAdapter(new MonthSpinnerAdapter(this));
		expirationYearSpinner = (Spinner) findViewById(R.id.spinner_expiration_year);
		expirationYearSpinner.setAdapter(new YearSpinnerAdapter(this));
		OnTouchListener onTouchListener = new OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching an expiry spinner hides the keyboard; returning false still lets the
				// spinner open.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hideKeyboard();
				}
				return false;
			}
		};

		expirationMonthSpinner.setOnTouchListener(onTouchListener);
		expirationYearSpinner.setOnTouchListener(onTouchListener);
		cardNumberEdit.addTextChangedListener(new TextWatcher() {
			Runnable validateCardRunnable = new Runnable() {
				@Override
				public void run() {
					// Needs at least 12 digits before judging. More than 19 digits or a failed
					// Luhn check marks the field invalid; otherwise it shows the check mark and
					// rewrites the text with dashes between the digit groups.
					String ccNumberPlainText = cardNumberEdit.getText().toString().replaceAll("[^\\d]", "");
					if (StringUtils.isNotEmpty(ccNumberPlainText) && ccNumberPlainText.length() >= 12) {
						if (!isValidLuhn(ccNumberPlainText) || ccNumberPlainText.length() > 19) {
							ViewUtils.setBackgroundResourceKeepPadding(cardNumberLayout, R.drawable.edit_text_invalid);
							findViewById(R.id.imageview_check).setVisibility(View.GONE);
						} else {
							String ccNumberFormattedString = (new io.card.payment.CreditCard(ccNumberPlainText, 0, 0, "", "")).getFormattedCardNumber();
							findViewById(R.id.imageview_check).setVisibility(View.VISIBLE);
							cardNumberLayout.setBackgroundColor(editTextBackgroundColor);
							// Sets the text only when it differs; setText triggers
							// afterTextChanged, and that second pass finds the same text and
							// stops.
							if (!cardNumberEdit.getText().toString().equals(ccNumberFormattedString.replace(" ", "-"))) {
								cardNumberEdit.setText(ccNumberFormattedString.replace(" ", "-"));
							}
						}
					}
				}
				/**
				 * Luhn algorithm to check for valid credit card numbers.
				 * Doubles (starting from the right most number) every other
				 * digit and, if that digit has more than one number in it,
				 * adds those numbers together.
				 */
				boolean isValidLuhn(String cardNumber) {
					int sum = 0;
					// Worked example for 4242: from the right 2, then 4 doubled to 8, then 2, then
					// 8 again, for a sum of 20, which is valid. A doubled 7 gives 14, which
					// becomes 4 + 1 = 5.
					for (int i = cardNumber.length() - 1, double_me = 0; i >= 0; i--, double_me = double_me != 0 ? 0 : 1) {
						int tempDigit = Integer.parseInt(cardNumber.substring(i, i + 1));
						if (double_me != 0) {
							tempDigit *= 2;
							if (tempDigit > 9) {
								tempDigit = tempDigit % 10 + 1;
							}
						}
						sum += tempDigit;
					}
					return (sum % 10 == 0);
				}
			};
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit clears an earlier invalid background right away, before the delayed
				// check runs.
				cardNumberLayout.setBackgroundColor(editTextBackgroundColor);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String ccNumberFormattedString = s.toString().replaceAll("[^\\d]", "");
				// Removing the pending check first means only the last edit within 500 ms is
				// checked; an empty field is reset at once.
				cardNumberEdit.removeCallbacks(validateCardRunnable);
				if (StringUtils.isEmpty(ccNumberFormattedString)) {
					findViewById(R.id.imageview_check).setVisibility(View.GONE);
					cardNumberLayout.setBackgroundColor(editTextBackgroundColor);
				} else {
					cardNumberEdit.postDelayed(validateCardRunnable, 500);
				}
			}
		});
	}

	private boolean validateBillingFields() {
		// Checks the fields in form order and stops at the first problem with a toast and focus on
		// that field. Zip code and state are required only for US billing; street 2 is never
		// checked.
		ViewUtils.setBackgroundColorAll(getResources().getColor(R.color.edit_text_valid_data), billingEditTexts);
		if (StringUtils.isBlank(billingFirstName.getText().toString())) {
			showToast(R.string.first_name_empty);
			highlightInvalidField(billingFirstName);
			return false;
		}
		if (StringUtils.isBlank(billingLastName.getText().toString())) {
			showToast(R.string.last_name_empty);
			highlightInvalidField(billingLastName);
			return false;
		}
		if (StringUtils.isBlank(billingStreet1.getText().toString())) {
			showToast(R.string.street_empty);
			highlightInvalidField(billingStreet1);
			return false;
		}
		if (StringUtils.isBlank(billingZipCode.getText().toString()) && CountryCode.US.equalsCode(billingCountry.getCode())) {
			showToast(R.string.zip_code_empty);
			highlightInvalidField(billingZipCode);
			return false;
		}
		if (StringUtils.isBlank(billingCity.getText().toString())) {
			showToast(R.string.city_empty);
			highlightInvalidField(billingCity);
			return false;
		}
		// For the US or Canada, a state typed as its full name is replaced by its code before the
		// empty check; names must match exactly, including case.
		if (CountryCode.US.equalsCode(billingCountry.getCode()) || CountryCode.CA.equalsCode(billingCountry.getCode())) {
			if (states != null) {
				for (State state : states) {
					if (billingState.getText().toString().equals(state.getName())) {
						String stateCode = state.getCode();
						billingState.setText(stateCode);
						break;
					}
				}
			}
		}
		if (StringUtils.isBlank(billingState.getText().toString()) && CountryCode.US.equalsCode(billingCountry.getCode())) {
			showToast(R.string.state_empty);
			highlightInvalidField(billingState);
			return false;
		}

		hideKeyboard();
		return true;
	}

	private void submitPayment() {
		// PayPal sends no card data, only convertedTotal in the default currency; the card path
		// encrypts the number with spaces and dashes removed, an MM/YY expiry and the CVC.
		payment = null;
		switch (paymentOptionType) {
			case PAY_PAL: {
				payment = new Payment(null, null, null, null, convertedTotal, defaultCurrency.getCode());
				break;
			}
			case CREDIT_CARD: {
				String creditCardNumber = cardNumberEdit.getText().toString();
				String expirationMonth = (String) expirationMonthSpinner.getSelectedItem();
				String expirationYear = (String) expirationYearSpinner.getSelectedItem();
				if (expirationYear != null) {
					// A year longer than two characters keeps everything after its first two, to
					// form the MM/YY string.
					expirationYear = expirationYear.length() > 2 ? expirationYear.substring(2) : expirationYear;
					if (expirationMonth != null) {
						String expirationDate = expirationMonth + "/" + expirationYear;
						String CVC = cvcEdit.getText().toString();
						creditCardNumber = cardEncryptor.encrypt(creditCardNumber.replaceAll("[\\s-]+", ""));
						expirationDate = cardEncryptor.encrypt(expirationDate);
						CVC = cardEncryptor.encrypt(CVC);
						payment = new Payment(null, creditCardNumber, expirationDate, CVC, convertedTotal, defaultCurrency.getCode());
					}
				}
				break;
			}
		}
		// A PayPal payment that is exactly zero after conversion is refused before any upload.
		if (convertedTotal == 0.0 && PaymentOptionType.PAY_PAL == paymentOptionType) {
			DialogUtils.showError(this, getString(R.string.dialog_zero_dollar_payment));
		} else {
			progressDialogLayout.setVisibility(View.VISIBLE);
			uploadImagesAndOrder();
		}
	}

	private void cancelUpload() {
		// The cart task is kept by CartController and not by this activity, so cancelling goes
		// through it.
		CartController.cancelTask();
	}

	private void uploadImagesAndOrder() {
		// uploadCancelled blocks new attempts until onClickPlaceOrder or onClickYes sets it back
		// to false.
		if (uploadCancelled) {
			return;
		}

		// Starts a cart upload only when CartController holds no task, so a retry reuses a task
		// that is running or already finished.
		if (CartController.getTask() == null) {
			CartController.executeTask(new CartUploadTask(getApplicationContext(), getShoppingCart().getItems(), orderItems));
		}

		// Waiting runs on a new thread because uploadTask.get() blocks until the upload ends.
		ViewUtils.startThread(new Runnable() {
			@Override
			public void run() {
				try {
					final CartUploadTask uploadTask = CartController.getTask();
					if (uploadCancelled || uploadTask != null) {
						// A running task gets progress text and a listener; a finished one goes
						// straight to reading its result.
						if (!uploadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
							runOnUiThread(new Runnable() {
								public void run() {
									// Layers show as one-based: with 0 completed out of 3 the text
									// reads 1 of 3.
									progressTextView.setText(getString(R.string.uploading_images, uploadTask.getCompletedLayers() + 1, uploadTask.getTotalLayers()));
								}
							});
							uploadTask.setListener(new CartUploadTask.UploadListener() {
								@Override
								public void onUploadComplete() {
									syncCartChanges();
								}
								@Override
								public void onProgress(final int currentLayer, final int totalLayers) {
								if (isActivityResumed()) {
									runOnUiThread(new Runnable() {
										public void run() {
											progressTextView.setText(getString(R.string.uploading_images, currentLayer + 1, totalLayers));
										}
									});
								}
								}
								@Override
								public void onFinished() {
									syncCartChanges();
								}
							});
						}
						// null from the task counts as a failed upload; any exception, including
						// one thrown by get(), also ends in onUploadFailed.
						List<OrderItem> orderItems = uploadTask.get();
						if (orderItems != null) {
							boolean paypal = PaymentOptionType.PAY_PAL == paymentOptionType;
							// The order is built here so it carries the uploaded items, with the
							// currency code and a fixed SDK version string added as metadata.
							order = new Order(shipToAddress, billingAddress, orderItems, payment, paypal, "", getShoppingCart().getCouponCode());
							order.addMetaData("Currency", getCurrency().getCode());
							order.addMetaData("SDKVersion", "3.1.21");
							startPlacingOrder();
						} else {
							onUploadFailed();
						}
					} else {
						onUploadFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					onUploadFailed();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PIOActivity.REQUEST_PRODUCT_FLOW) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (requestCode == 161) {
			switch (resultCode) {
				case RESULT_OK:
					// The PayPal payment id from the confirmation is checked against the order id;
					// a confirmation without a response id leads to a failed verification.
					PaymentConfirmation confirmation = intent.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirmation != null) {
						PayPalResponse payPalResponse = (new PayPalPaymentResult(confirmation.toJSONObject()).getResponse());
						String paymentId = null;
						if (payPalResponse != null) {
							paymentId = payPalResponse.getId();
						}
						verifyPayment(paymentId);
					}
					String message;
					// The same result is also checked for a card.io scan extra; when present it
					// fills the card number, expiry spinners and CVC and logs a summary. The
					// spinners are matched by adapter item id against the scanned month and year.
					if (intent != null && intent.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT)) {
						io.card.payment.CreditCard result = intent.getParcelableExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT);
						message = "Card Number: " + result.getRedactedCardNumber() + "\n";
						cardNumberEdit.setText(result.getRedactedCardNumber());
						if (result.isExpiryValid()) {
							message += "Expiration Date: " + result.expiryMonth + "/" + result.expiryYear + "\n";
							SpinnerAdapter yearAdapter = expirationYearSpinner.getAdapter();
							for (int i = 0; i < yearAdapter.getCount(); i++) {
								if (yearAdapter.getItemId(i) == result.expiryYear) {
									expirationYearSpinner.setSelection(i);
								}
							}
							SpinnerAdapter monthAdapter = expirationMonthSpinner.getAdapter();
							for (int i = 0; i < monthAdapter.getCount(); i++) {
								if (monthAdapter.getItemId(i) == result.expiryMonth) {
									expirationMonthSpinner.setSelection(i);
								}
							}
						}
						if (result.cvv != null) {
							message += "CVV has " + result.cvv.length() + " digits.\n";
							cvcEdit.setText(result.cvv);
						}
						if (result.zip != null) {
							message += "Zip: " + result.zip + "\n";
						}
					} else {
						message = "Scan was canceled.";
					}
					LOG.info("onActivityResult - Paypal: " + message);
					break;
				case RESULT_CANCELED:
					onPayPalCancelled();
					break;
				case PaymentActivity.RESULT_EXTRAS_INVALID:
					// Shows the error text PayPal placed in the result intent.
					DialogUtils.showError(this, intent.getStringExtra("com.paypal.android.ERROR_MESSAGE"));
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		hideKeyboard();
		// With a nonzero total, when the configured options cover every PaymentOptionType and the
		// card option row is hidden, back collapses the card form instead of leaving.
		double pay = getOrderTotal();
		if (pay != 0) {
			List<PaymentOptionType> paymentOptions = getPIOConfig().getPaymentOptions();
			if (ViewUtils.isNotEmpty(paymentOptions) && paymentOptions.size() == PaymentOptionType.values().length && !creditCardOption.isShown()) {
				toggleViewVisibility(creditCardDataContainer);
				return;
			}
		}

		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	public void onClickCreditCard(View view) {
		// Opens the card form, after the one-time non-US notice is dismissed when it applies; the
		// almost-done text is hidden in both cases.
		Analytics.sendEvent(this, new AnalyticsEvent("Payment Method", "Payment Method Credit Card", "Payment Method Credit Card", 0));
		paymentOptionType = PaymentOptionType.CREDIT_CARD;
		if (!CountryCode.US.equalsCode(selectedCountry.getCode()) && !nonUsNoticeShown) {
			nonUsNoticeShown = true;
			showEquivalentAmountDialog(new ResultDialogs.ResultListener() {
				public void onDismissed(boolean cancelled) {
					toggleViewVisibility(creditCardDataContainer);
					((LinearLayout)findViewById(R.id.layout_almost_done)).setVisibility(View.GONE);
				}
			});
		} else {
			toggleViewVisibility(creditCardDataContainer);
			((LinearLayout)findViewById(R.id.layout_almost_done)).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClickHelp(View view) {
		hideKeyboard();
		// The help text depends on whether PayPal is the current choice.
		int helpStringResId = PaymentOptionType.PAY_PAL == paymentOptionType ? R.string.pop_up_payment : R.string.pop_up_payment_page;
		DialogUtils.showHelp(this, getString(helpStringResId));
	}

	public void onClickNo(View view) {
		// Declining the continue-upload question hides the overlay, restores its spinner for next
		// time and cancels the cart upload.
		progressDialogLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		continueUploadText.setVisibility(View.GONE);
		yesNoLayout.setVisibility(View.GONE);
		cancelUpload();
	}

	public void onClickOk(View view) {
		// Keeps the overlay open and the upload running, showing only the progress spinner again.
		progressBar.setVisibility(View.VISIBLE);
		continueUploadText.setVisibility(View.GONE);
		yesNoLayout.setVisibility(View.GONE);
	}

	public void onClickPaypal(final View view) {
		Analytics.sendEvent(this, new AnalyticsEvent("Payment Method", "Payment Method PayPal", "Payment Method PayPal", 0));
		// PayPal has no form to fill, so after the optional notice it goes straight to
		// onClickPlaceOrder.
		paymentOptionType = PaymentOptionType.PAY_PAL;
		if (!CountryCode.US.equalsCode(selectedCountry.getCode()) && !nonUsNoticeShown) {
			nonUsNoticeShown = true;
			showEquivalentAmountDialog(new ResultDialogs.ResultListener() {
				public void onDismissed(boolean cancelled) {
					onClickPlaceOrder(view);
				}
			});
		} else {
			onClickPlaceOrder(view);
		}
	}

	public void onClickPlaceOrder(View view) {
		// Clearing uploadCancelled lets uploadImagesAndOrder run again; the expiry values are
		// parsed before the payment type is checked.
		uploadCancelled = false;

		int expMonth = Integer.parseInt((String) expirationMonthSpinner.getSelectedItem());
		int expYear = Integer.parseInt((String) expirationYearSpinner.getSelectedItem());
		if (paymentOptionType == PaymentOptionType.CREDIT_CARD && (fullNameEdit.getText() == null || StringUtils.isBlank(fullNameEdit.getText().toString()))) {
			DialogUtils.showError(this, getString(R.string.enter_fullname));
		} else if (paymentOptionType == PaymentOptionType.CREDIT_CARD && (cvcEdit.getText() == null || StringUtils.isBlank(cvcEdit.getText().toString()))) {
			DialogUtils.showError(this, getString(R.string.enter_cvc));
		} else if (paymentOptionType == PaymentOptionType.CREDIT_CARD && Calendar.getInstance().get(Calendar.YEAR) == expYear && (Calendar.getInstance().get(Calendar.MONTH) + 1) > expMonth) {
			DialogUtils.showError(this, getString(R.string.exp_month_not_valid));
		} else if (paymentOptionType != PaymentOptionType.CREDIT_CARD || validateBillingFields()) {
			String firstName = billingFirstName.getText().toString();
			String lastName = billingLastName.getText().toString();
			String street1 = billingStreet1.getText().toString();
			String street2 = billingStreet2.getText().toString();
			String city = billingCity.getText().toString();
			String state = billingState.getText().toString();
			String country = billingCountry.getCode();
			String zipCode = billingZipCode.getText().toString();
			// The business flag, phone and email come from the ship-to address only when that
			// address was copied into the form.
			boolean businessAddress = useShippingAsBilling ? shipToAddress.isBusinessAddress() : false;
			String phone = useShippingAsBilling ? shipToAddress.getPhone() : "";
			String email = useShippingAsBilling ? shipToAddress.getEmail() : "";
			billingAddress = new Address(firstName, lastName, street1, street2, city, state, country, zipCode, businessAddress, phone, email);
			// A total in any other currency is converted by the server first; submitPayment runs
			// only from the response callback.
			if (!defaultCurrency.equalsCode(orderCurrency.getCode())) {
				ApiClient.convertCurrency(orderCurrency.getCode(), defaultCurrency.getCode(), String.valueOf(getOrderTotal()), this, new ResponseCallback<ConvertedCurrencyResponse>() {
					@Override
					public void onResponse(ConvertedCurrencyResponse response) {
						convertedTotal = response.getPrice();
						submitPayment();
					}
				});
			} else {
				convertedTotal = getOrderTotal();
				submitPayment();
			}
		}
	}

    public void onClickPlaceOrderCreditCard(final View view) {
        // Applies the same one-time non-US notice before placing a card order.
        if (!CountryCode.US.equalsCode(selectedCountry.getCode()) && !nonUsNoticeShown) {
            nonUsNoticeShown = true;
            showEquivalentAmountDialog(new ResultDialogs.ResultListener() {
                public void onDismissed(boolean cancelled) {
                    onClickPlaceOrder(view);
                }
            });
        } else {
            onClickPlaceOrder(view);
        }
    }

	public void onClickPlaceOrderZeroTotal(View view) {
		// The isShown guard ignores a second tap while the overlay is up; billing is a copy of the
		// ship-to address, and the payment carries no card data.
		if (!progressDialogLayout.isShown()) {
			progressDialogLayout.setVisibility(View.VISIBLE);
			convertedTotal = getOrderTotal();
			payment = new Payment(null, null, null, null, convertedTotal, defaultCurrency.getCode());
			billingAddress = ViewUtils.copyParcelable(shipToAddress);
			uploadImagesAndOrder();
		}
	}

	public void onClickUseShippingAddressAsBillingAddress(View view) {
		// The first press fills the form from the ship-to address, and the next clears it. Only
		// the country label changes; billingCountry, used in validation and the address, stays as
		// picked.
		if (!useShippingAsBilling) {
			useShippingAsBilling = true;
			billingFirstName.setText(shipToAddress.getFirstName());
			billingLastName.setText(shipToAddress.getLastName());
			billingStreet1.setText(shipToAddress.getLine1());
			billingStreet2.setText(shipToAddress.getLine2());
			billingZipCode.setText(shipToAddress.getPostalCode());
			billingCity.setText(shipToAddress.getCity());
			billingState.setText(shipToAddress.getState());
			billingCountryText.setText(Country.findByCode(countries, shipToAddress.getCountryCode()).getName());
			useShippingAddressButton.setText(R.string.clear_billing_address);
		} else {
			useShippingAsBilling = false;
			billingFirstName.setText("");
			billingLastName.setText("");
			billingStreet1.setText("");
			billingStreet2.setText("");
			billingZipCode.setText("");
			billingCity.setText("");
			billingState.setText("");
			billingCountryText.setText(billingCountry.getName());
			useShippingAddressButton.setText(R.string.use_shipping_address);
		}

	}

	public void onClickYes(View view) {
		// Accepting hides the question and resumes uploading and placing the order.
		progressBar.setVisibility(View.VISIBLE);
		continueUploadText.setVisibility(View.GONE);
		yesNoLayout.setVisibility(View.GONE);
		uploadCancelled = false;
		uploadImagesAndOrder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// shipInfo and orderItems must be set and the views bound before showPaymentOptions, which
		// reads the totals and payment views; it runs again after data loads.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_method);
		if (getPIOConfig().isHideStatusBar()) {
			ContentHeightAdjuster.attach(this);
		}
		editTextBackgroundColor = getResources().getColor(R.color.bg_edit_text);
		selectedCountry = getCountry();
		orderCurrency = getCurrency();
		Intent intent = getIntent();
		if (intent != null) {
			shipInfo = intent.getParcelableExtra("SHIP_INFO");
			shipToAddress = shipInfo.getShipToAddress();
		}
		orderItems = CartController.orderItems;
		bindViews();
		showPaymentOptions();
		startPayPalService();
	}

	@Override
	protected void onDestroy() {
		stopPayPalService();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Allows the next onResume to fetch data again.
		dataFetched = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Releases the running batch so its callbacks do not act on a paused screen.
		ViewUtils.releaseQuietly(batchRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadData();
		// A pending order comes first; only one deferred action is replayed per resume.
		if (pendingPlaceOrder) {
			pendingPlaceOrder = false;
			startPlacingOrder();
		} else if (pendingUploadError) {
			pendingUploadError = false;
			onUploadFailed();
		}
	}
}
