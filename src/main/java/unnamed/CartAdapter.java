/*
 * Backs a list of shopping cart rows built from ShoppingCartItemView. All rows share one currency,
 * country, quantity listener and edit-mode flag. The item list is copied on construction and in
 * setItems. Toggling edit mode or replacing the items calls notifyDataSetChanged so the visible
 * rows are rebound.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.view.deletablelist.ShoppingCartItemView;

public class CartAdapter extends BaseAdapter {

  private Country country;
  private Currency currency;

  private Context context;
  private List<CartItem> items;
  private boolean editMode;
  private ShoppingCartItemView.QuantityListener itemListener;
  /**
   * Margin given to newly created rows; it starts as the screen width and is replaced by a
   * recycled row's margin in getView.
   */
  private int margin;

  public CartAdapter(Context context, ShoppingCartItemView.QuantityListener itemListener,
      List<CartItem> items, Currency currency, Country country) {
    this.context = context;
    margin = ViewUtils.getScreenWidth(context);
    this.itemListener = itemListener;
    // Copied, so later changes to the caller's list appear only after setItems.
    this.items = new ArrayList<CartItem>(items);

    this.currency = currency;
    this.country = country;
  }

  public void enableEditMode() {
    editMode = true;
    notifyDataSetChanged();
  }

  public void setItems(List<CartItem> items) {
    this.items = new ArrayList<CartItem>(items);
    notifyDataSetChanged();
  }

  public void disableEditMode() {
    editMode = false;
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    return items.size();
  }

  @Override public Object getItem(int position) {
    return items.get(position);
  }

  @Override public long getItemId(int position) {
    // Every position reports id 0.
    return 0;
  }

  @Override public View getView(int position, View convertedView, ViewGroup parent) {
    ShoppingCartItemView itemView = null;
    // Only newly created rows animate into or out of edit mode; recycled rows switch without
    // animation.
    boolean animated = false;
    if (convertedView != null) {
      itemView = (ShoppingCartItemView) convertedView;
      // A recycled row keeps its own margin, and that value is reused for rows created afterwards.
      margin = itemView.getMargin();
    } else {
      itemView = new ShoppingCartItemView(context);
      itemView.setMargin(margin);
      animated = true;
    }
    // Currency, listener, item and edit state are rebound on every call because a recycled view
    // may still show another position's item.
    itemView.setCurrencyAndCountry(currency, country);
    itemView.setItemListener(itemListener);
    itemView.setItem(items.get(position));
    if (editMode) {
      itemView.showEditMode(animated);
    } else {
      itemView.hideEditMode(animated);
    }

    return itemView;
  }

}
