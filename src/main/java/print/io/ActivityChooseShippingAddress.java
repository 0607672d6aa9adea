/*
 * Lists the saved shipping addresses and turns a tapped one into shipping prices before moving on
 * to checkout. onResume reloads the addresses each time, sends the user to the add-address screen
 * when there are none, and fetches the country list once before the adapter is built. Tapping a
 * row checks the address country against the current one, may switch the country, and then
 * useAddress requests prices on a worker thread. The price batch's onFinish goes to shipment
 * review when several carriers answer, or builds the order items and goes straight to payment when
 * only one does.
 */
package print.io;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.CountriesResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.view.swipe.SwipeItemView;

import unnamed.AddressListAdapter;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.CartController;
import unnamed.ResultDialogs;
import unnamed.ConfirmDialogs;
import unnamed.DialogUtils;
import unnamed.AnalyticsEvent;
import unnamed.FormatUtils;
import unnamed.ResponseCallback;
import unnamed.ViewUtils;

@SuppressLint("NewApi")
public class ActivityChooseShippingAddress extends ActivitySideMenu implements SwipeItemView.ItemListener<Address> {
	/**
	 * Reloaded from storage in every onResume; deletes here also write it back with
	 * Address.saveAddresses.
	 */
	List<Address> addresses;
	/**
	 * Fetched on the first resume and kept, so later resumes reuse it without another request.
	 */
	private List<Country> countries;
	/**
	 * Created lazily by showAddresses once countries are known; it is null until then, so callers
	 * check it.
	 */
	private AddressListAdapter adapter;
	
	/**
	 * The shipping price batch in use; each new tap releases the previous one before replacing it.
	 */
	ApiRequestBatch pricesTask;
	private void useAddress(final Address address) {
		Analytics.sendEvent(this, new AnalyticsEvent("Addresses", "Shipping Address - Use Existing", "Shipping Address - Use Existing", 0L));
		// The request is set up off the UI thread between acquire() and release(); the callback
		// fills the response field, and onFinish reads it.
		ViewUtils.startThread(new Runnable() {
			ShippingPricesResponse response;

			@Override
			public void run() {
				acquire();
				ViewUtils.releaseQuietly(pricesTask);
				
				pricesTask = new ApiRequestBatch(ActivityChooseShippingAddress.this)
				{
					@Override
					public void onFinish()
					{
						// On an error only the first error message is shown, and dismissing it
						// closes this screen.
						if (response.isHadError()) {
							DialogUtils.showMessage(ActivityChooseShippingAddress.this,
									response.getErrors().get(0).getErrorMessage(),
									new ResultDialogs.ResultListener()
									{
										@Override
										public void onDismissed(boolean cancelled)
										{
											ActivityChooseShippingAddress.this.finish();
										}
									});
							
						}
						else {
							List<ShipItem> carriers = response.getResult();
							// With several carriers the user has options to pick, so only the
							// address position in the saved list is passed and the review screen
							// continues from there.
							if (carriers.size() > 1) {
								Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityShipmentReview.class);
								intent.putExtra("CHOSEN_ADDRESS", addresses.indexOf(address));
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
								
							} else {
								// A single carrier needs no review: go straight to payment with its default option.
								List<OrderItem> items = new ArrayList<OrderItem>(getShoppingCart().getItems().size());
								for (CartItem item : getShoppingCart().getItems()) {
									items.add(new OrderItem(
											item.getQuantity(),
											item.getProductVariant().getSku(),
											item.getTemplateName()));
								}
								ShipOption method = ShipOption.findDefaultOption(carriers.get(0).getShipOptions());
								// Only the first order item gets a carrier method id, taken from
								// the default option of the single carrier.
								items.get(0).setShipCarrierMethodId(method.getId());
								
								// The price is looked up by the id just stored, so it belongs to
								// the same method that was set on the order item.
								double shippingPrice = ShipOption.findById(carriers.get(0).getShipOptions(), items.get(0).getShipCarrierMethodId()).getPrice().getPrice();
								ShipInfo info = new ShipInfo();
								
								info.setShipToAddress(address);
								info.setShippingPrice(shippingPrice);
								// For example, a shipping price of 4.99 and a discounted cart
								// total of 20.00 give a total of 24.99, formatted in the current
								// currency.
								info.setTotal(FormatUtils.formatPrice(
										getCurrency(),
										0d + (shippingPrice + getShoppingCart().getTotalWithDiscount())));
								
								// The order items reach the payment screen through this static
								// field, while the address and prices travel in the intent.
								CartController.orderItems = items;
								
								Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityPaymentMethod.class);
								intent.putExtra("SHIP_INFO", info);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
							
						}
					}
					
					@Override
					public void onCancel()
					{
						// A cancelled batch closes the screen rather than leaving it waiting.
						ActivityChooseShippingAddress.this.finish();
					}
				};
				
				
				// The request is built from the whole cart, the chosen address, and the current
				// currency code and language.
				print.io.beans.productvariants.ShippingPricesRequest request = ShippingPricesRequest.create(
						getShoppingCart().getItems(), address,
						getCurrency().getCode(), getLanguage2());
				ApiClient.getShippingPrices(request, pricesTask,
						ActivityChooseShippingAddress.this, new ResponseCallback<ShippingPricesResponse>()
				{
					@Override
					public void onResponse(ShippingPricesResponse result)
					{
						response = result;
					}
				});
				
				pricesTask.start();
				
				release();
			}
		});
	}
	
	
	private void showAddresses() {
		// The adapter needs the country list, so it is built only on the first call, after
		// countries are loaded; later calls only swap in the address list.
		if (adapter == null) {
			adapter = new AddressListAdapter(ActivityChooseShippingAddress.this, this, countries);
			ListView list = (ListView) findViewById(R.id.listview_addresses);
			list.setAdapter(adapter);
		}
		adapter.setAddresses(addresses);
	}
	
	@Override
	public void attachTouchListener(View.OnTouchListener listener) {
		// Touches on the area outside the list go to the listener supplied by the swipe rows.
		findViewById(R.id.view_outside).setOnTouchListener(listener);
	}
	
	@Override
	public void onDeleteClick(final Address address) {
		DialogUtils.showConfirmDialog(ActivityChooseShippingAddress.this,
				getString(R.string.delete_address), new ConfirmDialogs.Callback() {
					@Override
					public void onResult(BaseHelpDialog dialog, boolean okay) {
						if (okay) {
							// Removal, adapter refresh and save happen together so the list on
							// screen matches what is stored.
							addresses.remove(address);
							adapter.setAddresses(addresses);
							Address.saveAddresses(ActivityChooseShippingAddress.this, addresses);
							// Deleting the last address leaves nothing to choose, so the
							// add-address screen opens with -1 to create a new one.
							if (ViewUtils.isEmptyOrNull(addresses)) {
								Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
								intent.putExtra("ADDRESS_TO_EDIT", -1);
								startActivity(intent);
								overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						} else {
							if (adapter != null) {
								// Declining closes the open swipe rows and leaves the list
								// unchanged.
								adapter.setSwipesOpen(false);
							}
						}
					}
				});
	}
	
	@Override
	public void onEditClick(final Address address) {
		Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
		intent.putExtra("ADDRESS_TO_EDIT", addresses.indexOf(address));
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	public void onContentClick(final Address address) {
		// The address country code is compared with the current country code, ignoring case.
		if (address.getCountryCode().equalsIgnoreCase(getCountry().getCode())) {
			useAddress(address);
		} else {
			// The user is asked to switch only when the config allows changing the country;
			// otherwise the message names the current country and the address is not used.
			if (getPIOConfig().isChangeableCountry()) {
				
				DialogUtils.showConfirmDialog(ActivityChooseShippingAddress.this,
						getString(R.string.ship_to_different_country),
						new ConfirmDialogs.Callback() {
							
							@Override
							public void onResult(BaseHelpDialog dialog,
									boolean okay) {
								if (okay) {
									// The country is switched before the prices are requested for
									// this address.
									setCountry(Country.findByCode(countries, address.getCountryCode()));
									useAddress(address);
								}
							}
						});
			} else {
				
				DialogUtils.showMessage(ActivityChooseShippingAddress.this,
						getString(R.string.ship_to_different_country_not_changeable,
								getCountry().getName()));
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 49157 is the request code used when no saved address exists yet
		if (requestCode == 49157 && resultCode == RESULT_CANCELED) {
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	
	public void onClickAddAddress(View v) {
		Analytics.sendEvent(this, new AnalyticsEvent("Addresses", "Shipping Address - Create New", "Shipping Address - Create New", 0L));
		Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
		intent.putExtra("ADDRESS_TO_EDIT", -1);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void onClickBack(View v) {
		onBackPressed();
	}
	
	@Override
	public void onClickHelp(View v) {
		DialogUtils.showHelp(this, getString(R.string.pop_up_select_address_page));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_shipping_address);
	}
	
	@Override
	protected void onResume() {
		// The adapter exists only after a first showAddresses, so the first resume skips this.
		if (adapter != null)
			adapter.openAllSwipes();
		super.onResume();
		addresses = Address.loadAddresses(this);
		// With no saved addresses the add-address screen opens for a result; a cancel there closes
		// this screen through onActivityResult, and the early return skips the list and the screen
		// report.
		if (ViewUtils.isEmptyOrNull(addresses)) {
			Intent intent = new Intent(ActivityChooseShippingAddress.this, ActivityAddAddress.class);
			intent.putExtra("ADDRESS_TO_EDIT", -1);
			startActivityForResult(intent, 49157);
			return;
		}
		if (countries == null) {
			// The list is shown from this callback, once the response has filled countries.
			ApiClient.getAllCountries(this, new ResponseCallback<CountriesResponse>() {
				@Override
				public void onResponse(CountriesResponse response) {
					countries = response.getCountries();
					showAddresses();
				}
			});
		} else
			showAddresses();
		Analytics.sendScreen(this, "Choose Shipping Address");
	}
}
