/*
 * Supplies swipeable shipping-address rows to a list view from a replaceable address list and the
 * country list given at construction. All rows share one SwipeGroup. Its outside-touch listener is
 * attached to the item listener in the constructor. Each newly created row view is registered with
 * the group once. openAllSwipes and setSwipesOpen act on every registered row through that group.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Country;
import print.io.beans.productvariants.Address;
import print.io.view.swipe.ShippingAddressItemView;
import print.io.view.swipe.SwipeItemView;

public class AddressListAdapter extends BaseAdapter{
    private Context context;
    private List<Address> addresses;
    private List<Country> countries;
    private SwipeGroup swipeGroup;
    private SwipeItemView.ItemListener<Address> itemListener;

    public AddressListAdapter(Context context, SwipeItemView.ItemListener<Address> itemListener, List<Country> countries) {
        this.context = context;
        this.itemListener = itemListener;
        this.swipeGroup = new SwipeGroup();
        this.countries = countries;
        // Starts empty so getCount returns 0 until setAddresses is called.
        addresses = new ArrayList<Address>(0);

        this.itemListener.attachTouchListener(swipeGroup.getOutsideTouchListener());
    }

    public void openAllSwipes() {
        setSwipesOpen(true);
    }

    public void setAddresses(List<Address> addresses) {
        // A null list is replaced by an empty one, so getCount and getItem never dereference null.
        if (addresses == null)
            addresses = new ArrayList<Address>(0);
        this.addresses = addresses;
        notifyDataSetChanged();
    }

    public void setSwipesOpen(boolean open) {
        swipeGroup.setAllOpen(open);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShippingAddressItemView itemView;
        // Only views created here are registered with the group, so each view joins it once even
        // though it is reused for many positions.
        if (convertView == null) {
            itemView = new ShippingAddressItemView(context);
            swipeGroup.register(itemView);
        } else {
            itemView = (ShippingAddressItemView)convertView;
            // A recycled row is set open again before it is bound to another address.
            itemView.setOpen(true);
        }
        itemView.setSwipeGroup(swipeGroup);
        itemView.setCountries(countries);
        itemView.setItemListener(itemListener);
        itemView.setItem(addresses.get(position));

        return itemView;
    }
}
