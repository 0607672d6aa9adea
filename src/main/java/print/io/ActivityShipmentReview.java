/*
 * Shows the review screen where a cart is split into shipments and the user picks a shipping
 * method for each, sees the order totals and then goes on to payment. On every resume it fetches
 * shipping prices once in the background and turns each returned ship item into a shipment card
 * holding the matching cart items. Picking a method can first re-check a coupon through a price
 * estimate, then writes the chosen carrier id into the order items and recomputes the totals. The
 * order item list is built in cart order in onCreate and kept index-aligned with the cart, which
 * the card-building code depends on.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.beans.Currency;
import print.io.beans.ShipInfo;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.beans.productvariants.ShipItem;
import print.io.beans.productvariants.ShipOption;
import print.io.beans.productvariants.ShippingPricesRequest;
import print.io.beans.response.PriceEstimateResponse;
import print.io.beans.response.ShippingPricesResponse;
import print.io.imageloader.MyImageView;

import unnamed.ResultDialogs;
import unnamed.Analytics;
import unnamed.ApiClient;
import unnamed.ApiRequestBatch;
import unnamed.BaseHelpDialog;
import unnamed.CartController;
import unnamed.CartUploadTask;
import unnamed.ConfirmDialogs;
import unnamed.DialogUtils;
import unnamed.ImageLoader;
import unnamed.ResponseCallback;
import unnamed.SingleChoiceDialog;
import unnamed.StringUtils;
import unnamed.TaggedLogger;
import unnamed.FormatUtils;
import unnamed.ViewUtils;

/**
 * Shipment groups are rebuilt from scratch whenever the ship item list changes, so each group's
 * index always matches its ship item's position.
 */
public class ActivityShipmentReview extends ActivitySideMenu
{
  private static final TaggedLogger log = new TaggedLogger(new Class[] { ActivityShipmentReview.class });
  private TextView addressView;
  private TextView cityZipView;
  private TextView couponSavingsView;
  private TextView countryView;
  /**
   * Thumbnail size for each cart item in a shipment card, set in onCreate to a quarter of the
   * screen width.
   */
  private int itemImageSize;
  private TextView itemsPriceView;
  private TextView nameView;
  /**
   * Batch wrapping the shipping price request; it is released before a new fetch and again in
   * onPause.
   */
  private ApiRequestBatch pricesTask;
  /**
   * Set once a usable price response has been shown, so later resumes skip the fetch; onNewIntent
   * clears it.
   */
  private boolean pricesLoaded;
  /**
   * Written by the request callback and read in the batch's onFinish.
   */
  private ShippingPricesResponse pricesResponse;
  private TextView orderTotalView;
  private TextView phoneView;
  private LinearLayout shipmentContainer;
  private TextView shippingPriceView;
  /**
   * Stays null when the chosen address index is out of range of the saved addresses.
   */
  private Address shippingAddress;
  /**
   * One entry per cart item, in cart order; index j here refers to the same product as cart item
   * j.
   */
  private List<OrderItem> orderItems;
  /**
   * Ship items from the price response; a ShipGroup's shipOptionIndex is a position in this list.
   */
  private List<ShipItem> shipItems;
  private List<ShipGroup> shipGroups;
  private TextView taxPriceView;

  /**
   * Inflates one shipment card for ship item i of k, fills it with every cart item whose SKU the
   * ship item lists, and appends it to the container. The card's buttons are tagged with the new
   * ShipGroup so the click handlers can find it. Each matched order item starts with the default
   * option's carrier id.
   */
  private void addShipmentView(ShipItem shipItem, int i, int k)
  {
    View shipmentView = this.inflater.inflate(R.layout.list_item_shipment_review, this.shipmentContainer, false);
    View removeButton = shipmentView.findViewById(R.id.button_remove_items);
    Button shipOptionButton = (Button)shipmentView.findViewById(R.id.button_shipping_method);
    LinearLayout elementsContainer = (LinearLayout)shipmentView.findViewById(R.id.elements_container);
    TextView shipmentTitle = (TextView)shipmentView.findViewById(R.id.textview_name);
    TextView shipCostValue = (TextView)shipmentView.findViewById(R.id.textview_ship_cost_value);
    shipmentTitle.setText(getResources().getString(R.string.shipment_1s_of_2s,  i + 1, k));
    List<ShipOption> shipOptions = shipItem.getShipOptions();
    // The default option drives both the shown price and the initial carrier id, even when there
    // is just one option.
    ShipOption defaultOption = ShipOption.findDefaultOption(shipOptions);
    // The method button only shows when there is a choice; with a single option it is hidden.
    if (shipItem.getShipOptions().size() > 1)
    {
      shipOptionButton.setText(defaultOption.getName());
      shipOptionButton.setTag(Integer.valueOf(i));
    }
    else
    {
      ViewUtils.setVisibleOrGone(false, new View[] { shipOptionButton });
    }
    shipCostValue.setText(defaultOption.getPrice().getFormattedPrice());
    ShipGroup shipGroup = new ShipGroup(i, shipCostValue);
    Iterator<String> skuIterator = shipItem.getSkus().iterator();
    // Loops over the SKUs; when none remain, the group is registered, set as the tag on both
    // buttons and the card is added, ending the method.
    do
    {
      if (!skuIterator.hasNext())
	{
	  this.shipGroups.add(shipGroup);
	  shipOptionButton.setTag(shipGroup);
	  if (removeButton != null)
	    removeButton.setTag(shipGroup);
	  this.shipmentContainer.addView(shipmentView);
	  return;
	}
      String skuString = skuIterator.next();
      // For the current SKU, scans the whole cart by index so the matching order item can be taken
      // from the same index j.
      int j = 0;
      CartItem cartItem;
      while (true)
	{
	  if (j >= getShoppingCart().getItems().size())
            break;
	  // Skipping items already in this group stops one cart item being added twice when a SKU
	  // repeats in the list.
	  if (!shipGroup.cartItems.contains(getShoppingCart().getItems().get(j)))
	    {
	      cartItem = getShoppingCart().getItems().get(j);
	      if (skuString.equals(cartItem.getProductVariant().getSku()))
		{
		  View itemView = this.inflater.inflate(R.layout.list_item_shipment_review_cart_item, elementsContainer, false);
		  MyImageView shoppingCart = (MyImageView)itemView.findViewById(R.id.imageview_shopping_cart);
		  TextView itemName = (TextView)itemView.findViewById(R.id.textview_item_name);
		  ImageLoader.load(this, cartItem.getProductImage(), shoppingCart, 0, this.itemImageSize, null);
		  itemName.setSingleLine();
		  itemName.setText(cartItem.getProductName());
		  itemView.setPadding(0, 5, 0, 5);
		  itemView.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		  elementsContainer.addView(itemView);
		  shipGroup.cartItems.add(cartItem);
		  shipGroup.orderItems.add(this.orderItems.get(j));
		  this.orderItems.get(j).setShipCarrierMethodId(defaultOption.getId());
		}
	    }
	  j++;
	}
    }
    while (true);
  }

  /**
   * Applies a newly chosen ship option to a group. With no coupon it updates the view at once;
   * with a coupon it first asks the server for a price estimate, since the coupon's effect can
   * depend on shipping.
   */
  private void applyShipOption(final View view, final ShipGroup shipGroup, final ShipOption shipOption)
  {
    if (StringUtils.isNotBlank(getShoppingCart().getCouponCode()))
    {
      Order order;
      try
      {
	JSONObject jsonObject = new JSONObject();
	jsonObject.put("CountryCode", getCountry().getCode());
	Address address = new Address(jsonObject);
	JSONObject paymentObject = new JSONObject();
	paymentObject.put("CurrencyCode", getCurrency().getCode());
	Payment payment = new Payment(paymentObject);
	JSONArray items = new JSONArray(this.orderItems);
	JSONObject shippingObject = new JSONObject();
	shippingObject.put("Items", items);
	// The estimate order carries only the country, the currency, the current order items and the
	// coupon code.
	order = new Order(address, null, this.orderItems, payment, false, "", getShoppingCart().getCouponCode());
      }
      catch (JSONException e)
      {
	e.printStackTrace();
	order = null;
      }
      // If building the order failed the option is applied without re-checking the coupon.
      if (order != null)
	ApiClient.getPriceEstimate(order, this, new ResponseCallback<PriceEstimateResponse>()
						  {
						    @Override
						    public void onResponse(PriceEstimateResponse estimateResponse)
						    {
						      if (estimateResponse.isHadCouponApply())
							{
							  // A free-shipping coupon combined with a non-Standard method needs
							  // the user's consent; confirming drops the coupon and applies the
							  // option, declining leaves the old option and totals untouched.
							  if (("FreeShipping".equalsIgnoreCase(estimateResponse.getCouponInfo().getCouponType())) && (!"Standard".equalsIgnoreCase(shipOption.getName())))
							  {
							    DialogUtils.showConfirmDialog(ActivityShipmentReview.this, new ConfirmDialogs.Callback()
																    {
																      @Override
																      public void onResult(BaseHelpDialog dialog, boolean confirmed)
																      {
																	if (confirmed)
																	  {
																	    ActivityShipmentReview.this.getShoppingCart().setDiscountAmount(0.0D);
																	    ActivityShipmentReview.this.getShoppingCart().setCouponCode(null);
																	    ActivityShipmentReview.this.syncCartChanges();
																	    ActivityShipmentReview.this.getPIOConfig().setPromoCode(null);
																	    ActivityShipmentReview.this.applyConfigAsync();
																	    ActivityShipmentReview.this.updateShipOptionView(view, shipGroup, shipOption);
																	  }
																      }
																    });
							    return;
							  }
							  // Coupon still applies: the discount becomes the savings the
							  // estimate reports, e.g. 3.00 of savings sets the cart discount to
							  // 3.00.
							  ActivityShipmentReview.this.getShoppingCart().setDiscountAmount(estimateResponse.getCouponSavings().getPrice());
							  ActivityShipmentReview.this.syncCartChanges();
							}
						      else
							{
							  // Coupon no longer applies, so the discount, the code and the promo
							  // code in the config are all cleared before the option is applied.
							  ActivityShipmentReview.this.getShoppingCart().setDiscountAmount(0.0D);
							  ActivityShipmentReview.this.getShoppingCart().setCouponCode(null);
							  ActivityShipmentReview.this.syncCartChanges();
							  ActivityShipmentReview.this.getPIOConfig().setPromoCode(null);
							  ActivityShipmentReview.this.applyConfigAsync();
							}
                                                                                        ActivityShipmentReview.this.updateShipOptionView(view, shipGroup, shipOption);
						    }

						  });
      else
	updateShipOptionView(view, shipGroup, shipOption);
    }
    else
      updateShipOptionView(view, shipGroup, shipOption);
  }

  /**
   * Loads shipping prices for the whole cart to the chosen address off the main thread, unless
   * they are already loaded. The batch's onFinish fills the shipment cards on success, or shows an
   * error and closes the screen.
   */
  private void fetchShippingPrices()
  {
    if (this.pricesLoaded)
      return;
    ViewUtils.startThread(new Runnable()
			  {
			    @Override
			    public void run()
			    {
			      // Paired with release on each path out of this runnable.
			      ActivityShipmentReview.this.acquire();
			      // Drops any earlier batch so only one price request is live.
			      ViewUtils.releaseQuietly(ActivityShipmentReview.this.pricesTask);
			      // Without country and currency the request can't be built; the error dialog is
			      // only shown while the activity is in the foreground.
			      if (!ActivityShipmentReview.this.loadCountryAndCurrency())
				{
				  ActivityShipmentReview.this.release();
				  if (ActivityShipmentReview.this.isActivityResumed())
				    DialogUtils.showErrorDialog(ActivityShipmentReview.this);
				  return;
				}
			      ActivityShipmentReview.this.pricesTask = new ApiRequestBatch(ActivityShipmentReview.this)
                                                                                                                                 {
                                                                                                                                   @Override
                                                                                                                                   public void onFinish()
                                                                                                                                   {
                                                                                                                                     // A response without errors but with no ship items
                                                                                                                                     // still counts as a failure; a response with errors
                                                                                                                                     // shows its first error message and closes the
                                                                                                                                     // screen when dismissed.
                                                                                                                                     if (!ActivityShipmentReview.this.pricesResponse.isHadError())
								       {
									 ActivityShipmentReview.this.shipItems = ActivityShipmentReview.this.pricesResponse.getResult();
									 if (ViewUtils.isEmptyOrNull(ActivityShipmentReview.this.shipItems))
									   {
									     DialogUtils.showErrorDialog(ActivityShipmentReview.this);
									     ActivityShipmentReview.log.error("Something was not fetched by batch API call.");
									   }
									 else
									   {
									     ActivityShipmentReview.log.info("Data fetched successfully.");
									     ActivityShipmentReview.this.pricesLoaded = true;
									     ActivityShipmentReview.this.populateShipments();
									   }
								       }
								       else
									       DialogUtils.showMessage(ActivityShipmentReview.this, ActivityShipmentReview.this.pricesResponse.getErrors().get(0).getErrorMessage(), new ResultDialogs.ResultListener()
															       {
																 @Override
																 public void onDismissed(boolean cancelled)
																 {
																   ActivityShipmentReview.this.finish();
																 }
															       });
								     }
                                                                                                                                   @Override
                                                                                                                                   public void onCancel()
                                                                                                                                   {
                                                                                                                                     ActivityShipmentReview.this.finish();
                                                                                                                                   }
								 };
				      // The request lists every cart item plus the shipping address, currency code
				      // and language; its callback only stores the response for onFinish.
				      ApiClient.getShippingPrices(ShippingPricesRequest.create(ActivityShipmentReview.this.getShoppingCart().getItems(), ActivityShipmentReview.this.shippingAddress, ActivityShipmentReview.this.getCurrency().getCode(), ActivityShipmentReview.this.getLanguage2()), ActivityShipmentReview.this.pricesTask, ActivityShipmentReview.this, new ResponseCallback<ShippingPricesResponse>()
													       {
														 @Override
														 public void onResponse(ShippingPricesResponse shippingPricesResponse)
														 {
														   ActivityShipmentReview.this.pricesResponse = shippingPricesResponse;
														 }
													       });
				      ActivityShipmentReview.this.pricesTask.start();
                                                                                                                                 ActivityShipmentReview.this.release();
			    }
			  });
  }

  /**
   * Fills the address card: full name, first line, "city, state, postal code", the current
   * country's name and phone.
   */
  private void fillAddressViews()
  {
    this.nameView.setText(FormatUtils.joinWords(this.shippingAddress.getFirstName(), this.shippingAddress.getLastName()));
    this.addressView.setText(this.shippingAddress.getLine1());
    this.cityZipView.setText(FormatUtils.joinWithComma(this.shippingAddress.getCity(), this.shippingAddress.getState(), this.shippingAddress.getPostalCode()));
    this.countryView.setText(getCountry().getName());
    this.phoneView.setText(this.shippingAddress.getPhone());
  }

  /**
   * Builds the shipment cards from the fetched ship items. Any ship item with no options blocks
   * the order: the names of the affected cart products are shown and the screen closes. A single
   * ship item with a single order item skips the review and goes straight to payment.
   */
  private void populateShipments()
  {
    this.shipmentContainer.removeAllViews();
    List errorSkus = new ArrayList();
    for (ShipItem shipItem : shipItems)
    {
      List<ShipOption> shipOptions = shipItem.getShipOptions();
      // A null or empty option list counts as an error.
      if ((shipOptions != null) && (!shipOptions.isEmpty()))
	continue;
      // Each SKU of a ship item without options is recorded once.
      for (String skuString : shipItem.getSkus())
	if (!errorSkus.contains(skuString))
	  errorSkus.add(skuString);
    }
    // Collects the product names of affected cart items, each once, joined by commas.
    if (!errorSkus.isEmpty())
    {
      StringBuilder errorItems = new StringBuilder();
      for (CartItem cartItem : getShoppingCart().getItems())
	if ((errorSkus.contains(cartItem.getProductVariant().getSku())) && (!errorItems.toString().contains(cartItem.getProductName())))
	{
	  errorItems.append(cartItem.getProductName());
	  errorItems.append(",");
	}
      // Drops the trailing comma, so "Mug,Poster," becomes "Mug,Poster".
      if (errorItems.length() > 0)
	errorItems.deleteCharAt(-1 + errorItems.length());
      DialogUtils.showMessage(this, getString(R.string.shipping_price_error, new Object[] { errorItems.toString() }), new ResultDialogs.ResultListener()
									      {
										@Override
										public void onDismissed(boolean cancelled)
										{
										  ActivityShipmentReview.this.finish();
										}
									      });
      return;
    }
    // Nothing to choose: the default method is set and the order placed at once, and this screen
    // closes behind the payment screen.
    if ((this.shipItems.size() == 1) && (this.orderItems.size() == 1))
    {
      this.orderItems.get(0).setShipCarrierMethodId(ShipOption.findDefaultOption(this.shipItems.get(0).getShipOptions()).getId());
      onClickPlaceOrder(null);
      finish();
      return;
    }
    // Groups are created fresh here and filled by addShipmentView in ship item order.
    this.shipGroups = new ArrayList();
    int shipitemsSize = this.shipItems.size();
    for (int k = 0; k < shipitemsSize; k++)
      addShipmentView(this.shipItems.get(k), k, shipitemsSize);
    updateTotals();
  }

  /**
   * Removes a whole shipment after the user confirms: its cart items, its order items and its ship
   * item. Then every card is rebuilt so group indices again match positions in shipItems. An
   * emptied cart returns to the home screen; otherwise totals are refreshed and the cart is
   * uploaded.
   */
  private void removeShipGroup(ShipGroup shipGroup)
  {
    getShoppingCart().getItems().removeAll(shipGroup.cartItems);
    syncCartChanges();
    this.orderItems.removeAll(shipGroup.orderItems);
    // Removes by position, which holds because groups are always rebuilt after a change.
    this.shipItems.remove(shipGroup.shipOptionIndex);
    this.shipmentContainer.removeAllViews();
    this.shipGroups = new ArrayList();
    int shipitemsSize = this.shipItems.size();
    for (int k = 0; k < shipitemsSize; k++)
      addShipmentView(this.shipItems.get(k), k, shipitemsSize);
    // Clear-top with single-top returns to an existing home screen instead of stacking a new one.
    if (getShoppingCart().getItems().isEmpty())
    {
      Intent intent = new Intent(this, PIOActivity.getHomeActivityClass(getPIOConfig().getScreenVersion()));
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      finish();
    }
    else
    {
      updateTotals();
      CartController.executeTask(new CartUploadTask(getApplicationContext(), getShoppingCart().getItems(), this.orderItems));
    }
  }

  /**
   * Sums the price of the selected option for each shipment. For a single ship item with a single
   * order item it uses that order item's carrier id directly; otherwise each group's option is
   * looked up by its first order item's carrier id, so every group must hold at least one order
   * item. E.g. groups priced 4.99 and 7.50 give 12.49.
   */
  private double calculateShippingTotal()
  {
    double d = 0.0D;
    if ((this.shipItems.size() == 1) && (this.orderItems.size() == 1))
      d = ShipOption.findById(this.shipItems.get(0).getShipOptions(), this.orderItems.get(0).getShipCarrierMethodId()).getPrice().getPrice();
    else
      for (ShipGroup shipGroup : this.shipGroups)
	d += ShipOption.findById(this.shipItems.get(shipGroup.shipOptionIndex).getShipOptions(), shipGroup.orderItems.get(0).getShipCarrierMethodId()).getPrice().getPrice();
    return d;
  }

  /**
   * Shows the chosen option's name and price on the card, gives every order item in the group its
   * carrier id, and recomputes totals.
   */
  private void updateShipOptionView(View view, ShipGroup shipGroup, final ShipOption shipOption)
  {
    ((Button)view).setText(shipOption.getName());
    shipGroup.priceView.setText(shipOption.getPrice().getFormattedPrice());
    for (OrderItem orderItem : shipGroup.orderItems)
      orderItem.setShipCarrierMethodId(shipOption.getId());
    updateTotals();
  }

  /**
   * Recomputes and shows item subtotal, shipping, tax and order total from the cart and the
   * selected options.
   */
  private void updateTotals()
  {
    double shipTotal = calculateShippingTotal();
    double subTotal = getShoppingCart().getTotal();
    double discountAmount = getShoppingCart().getDiscountAmount();
    // Shown savings never exceed the amount due
    double couponSavings = shipTotal + subTotal;
    // Total is shipping plus items minus the discount, floored at zero: shipping 5 and items 10
    // with a discount of 20 gives 0.
    double orderTotal = Math.max(0.0D, couponSavings - discountAmount);
    // When the total is floored to 0, savings stay at shipping plus items (15 in the example);
    // otherwise they equal the discount.
    if (orderTotal != 0.0D)
      couponSavings = discountAmount;
    Currency currency = getCurrency();
    this.itemsPriceView.setText(FormatUtils.formatPrice(currency, Double.valueOf(subTotal)));
    this.shippingPriceView.setText(FormatUtils.formatPrice(currency, Double.valueOf(shipTotal)));
    // Tax is always shown as zero on this screen.
    this.taxPriceView.setText(FormatUtils.formatPrice(currency, Double.valueOf(0.0D)));
    // The savings row only appears when a discount is set.
    if (discountAmount != 0.0D)
    {
      this.couponSavingsView.setText("-" + FormatUtils.formatPrice(currency, Double.valueOf(couponSavings)));
      findViewById(R.id.layout_coupon_savings).setVisibility(View.VISIBLE);
    }
    else
    {
      findViewById(R.id.layout_coupon_savings).setVisibility(View.GONE);
    }
    this.orderTotalView.setText(FormatUtils.formatPrice(currency, Double.valueOf(orderTotal)));
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  public void onClickBack(View view)
  {
    onBackPressed();
  }

  /**
   * Opens a single-choice dialog listing the ship options of the tapped card's shipment; the
   * view's tag must be the ShipGroup set in addShipmentView.
   */
  public void onClickChangeShippingMethod(final View view)
  {
    final ShipGroup shipGroup = (ShipGroup)view.getTag();
    final SingleChoiceDialog dialog = new SingleChoiceDialog();
    dialog.setTitle(getString(R.string.choose_shipping_method));
    dialog.setItems(this.shipItems.get(shipGroup.shipOptionIndex).getShipOptions());
    dialog.setViewFactory(new SingleChoiceDialog.ViewFactory<ShipOption>()
			  {
			    @Override
			    public View createItemView(LayoutInflater inflater, ViewGroup container, ShipOption shipOption)
			    {
			      View itemView = inflater.inflate(R.layout.item_dialog_single_choice, container, false);
			      ((TextView)itemView.findViewById(R.id.item_text)).setText(shipOption.getName());
			      return itemView;
			    }

			    @Override
			    public View createSeparatorView(LayoutInflater inflater, ViewGroup container)
			    {
			      return inflater.inflate(R.layout.item_dialog_separator, container, false);
			    }
			  });
    dialog.setChoiceListener(new SingleChoiceDialog.ChoiceListener<ShipOption>()
			     {
			       @Override
			       public void onCancelled()
			       {
			       }

			       @Override
			       public void onChoiceSelected(int which, ShipOption shipOption)
			       {
				 // The choice goes through applyShipOption so a coupon can be re-checked before
				 // the group changes.
				 ActivityShipmentReview.this.applyShipOption(view, shipGroup, shipOption);
				 dialog.dismiss();
			       }
			     });
    dialog.show(getSupportFragmentManager(), SingleChoiceDialog.class.getName());
  }

  @Override
  public void onClickHelp(View view)
  {
    DialogUtils.showMessage(this, getString(R.string.pop_up_shipment_review_page));
  }

  /**
   * Starts payment with the shipping total and a formatted grand total of shipping plus the
   * discounted cart total; an empty cart only shows a toast. It is also called with a null view
   * when the review is skipped.
   */
  public void onClickPlaceOrder(View view)
  {
    if (getShoppingCart().getItems().size() > 0)
    {
      double standardTotal = calculateShippingTotal();
      double subTotal = standardTotal + getShoppingCart().getTotalWithDiscount();
      ShipInfo shipInfo = new ShipInfo();
      shipInfo.setShipToAddress(this.shippingAddress);
      shipInfo.setShippingPrice(standardTotal);
      shipInfo.setTotal(FormatUtils.formatPrice(getCurrency(), Double.valueOf(subTotal)));
      // Order items reach the payment screen through this static field, not through the intent.
      CartController.orderItems = orderItems;
      Intent intent = new Intent(this, ActivityPaymentMethod.class);
      intent.putExtra("SHIP_INFO", shipInfo);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    else
    {
      Toast.makeText(this, R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Asks for confirmation before removing the tapped card's shipment; the view's tag must be its
   * ShipGroup.
   */
  public void onClickRemoveItems(View view)
  {
    final ShipGroup shipGroup = (ShipGroup)view.getTag();
    DialogUtils.showConfirmDialog(this, getString(R.string.are_you_sure), new ConfirmDialogs.Callback()
							    {
							      @Override
							      public void onResult(BaseHelpDialog dialog, boolean ok)
							      {
								if (ok)
								  ActivityShipmentReview.this.removeShipGroup(shipGroup);
							      }
							    });
  }

  /**
   * Binds the address card and total views, picks the saved address chosen by the previous screen,
   * and builds one order item per cart item. Prices are not fetched here but in onResume.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_shipment_review);
    // Thumbnails take a quarter of the screen width.
    this.itemImageSize = (ViewUtils.getScreenWidth(this) / 4);
    findViewById(R.id.imageview_forward).setVisibility(View.GONE);
    findViewById(R.id.view_dummy_separator).setVisibility(View.GONE);
    View addressLayout = findViewById(R.id.layout_included_address);
    // The address card is read-only here, so its edit and delete controls are hidden.
    addressLayout.findViewById(R.id.layout_edit).setVisibility(View.GONE);
    addressLayout.findViewById(R.id.layout_delete).setVisibility(View.GONE);
    this.nameView = (TextView)addressLayout.findViewById(R.id.textview_name);
    this.addressView = (TextView)addressLayout.findViewById(R.id.textview_address);
    this.cityZipView = (TextView)addressLayout.findViewById(R.id.textview_city_zip);
    this.countryView = (TextView)addressLayout.findViewById(R.id.textview_country);
    this.phoneView = (TextView)addressLayout.findViewById(R.id.textview_shipping_number);
    this.itemsPriceView = (TextView)findViewById(R.id.textview_items_price);
    this.shippingPriceView = (TextView)findViewById(R.id.textview_shipping_and_handling_price);
    this.taxPriceView = (TextView)findViewById(R.id.textview_tax_price);
    this.couponSavingsView = (TextView)findViewById(R.id.textview_coupon_savings);
    this.orderTotalView = (TextView)findViewById(R.id.textview_order_total_price);
    this.shipmentContainer = ((LinearLayout)findViewById(R.id.shipment_review_container));
    // The index defaults to 0 when the extra is missing.
    int addrIndex = getIntent().getIntExtra("CHOSEN_ADDRESS", 0);
    List addressList = Address.loadAddresses(this);
    if ((addressList != null) && (addressList.size() > addrIndex))
    {
      this.shippingAddress = ((Address)addressList.get(addrIndex));
      fillAddressViews();
    }
    // Order items follow the cart's iteration order, which keeps index j aligned with cart item j.
    this.orderItems = new ArrayList(getShoppingCart().getItems().size());
    Iterator iterator = getShoppingCart().getItems().iterator();
    while (true)
    {
      if (!iterator.hasNext())
      {
	Analytics.sendScreen(this, "Shipment Review");
	return;
      }
      CartItem cartItem = (CartItem)iterator.next();
      this.orderItems.add(new OrderItem(cartItem.getQuantity(), cartItem.getProductVariant().getSku(), cartItem.getTemplateName()));
    }
  }

  /**
   * A new intent may carry a different cart or address, so prices are fetched again on the next
   * resume.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    this.pricesLoaded = false;
  }

  /**
   * Releasing the batch stops a pending price request from outliving the visible screen.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    ViewUtils.releaseQuietly(this.pricesTask);
  }

  /**
   * Fetches prices on each resume; the loaded flag makes repeat calls return at once.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
    fetchShippingPrices();
  }


  /**
   * Ties one shipment card to its cart items, the matching order items and the card's price text.
   */
  class ShipGroup
  {
    List<CartItem> cartItems;
    List<OrderItem> orderItems;
    TextView priceView;
    /**
     * Position of the group's ship item in shipItems.
     */
    int shipOptionIndex;

    public ShipGroup(int shipOptionIndex, TextView priceView)
    {
      this.shipOptionIndex = shipOptionIndex;
      this.priceView = priceView;
      this.orderItems = new ArrayList();
      this.cartItems = new ArrayList<CartItem>();
    }
  }
}
