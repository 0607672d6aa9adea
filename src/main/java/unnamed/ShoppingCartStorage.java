/*
 * Keeps one in-memory shopping cart for the process, loading it lazily from PIOCart.json and
 * writing it back on save, with all cache access under the class lock. Saving stamps or clears a
 * change date, and loading empties a cart left unchanged for thirty days.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;

import print.io.beans.cart.ShoppingCart;

public class ShoppingCartStorage {

    private static final TaggedLogger LOG = new TaggedLogger(ShoppingCartStorage.class);

    private static ShoppingCart cart;

    public static ShoppingCart getCart(Context context) {
        synchronized (ShoppingCartStorage.class) {
            if (cart == null) {
                cart = loadCart(context);
            }

            return cart;
        }
    }

    public static void saveCart(Context context, ShoppingCart c) {
        synchronized (ShoppingCartStorage.class) {
            cart = c;

            // A null cart writes an empty file, which loadCart treats as no saved cart.
            String contents = cart == null ? "" : cart.toJson();

            boolean saveSuccess = ImageStorage.writeTextFile(context,
                    "PIOCart.json", contents);
            LOG.info("Shopping cart saved to disk " +
                    (saveSuccess ? "successfully." : "unsuccessfully."));

            // A non-empty cart refreshes the change date; an empty or null one removes it, so it
            // never expires.
            if (cart != null && ViewUtils.isNotEmpty(cart.getItems())) {
                ViewUtils.getAppPreferences(context).edit().putLong(
                        "SHOPPING_CART_CHANGE_DATE",
                        Calendar.getInstance().getTimeInMillis()).commit();
            } else {
                ViewUtils.getAppPreferences(context).edit().remove(
                        "SHOPPING_CART_CHANGE_DATE").commit();
            }
        }
    }

    public static ShoppingCart loadCart(Context context) {
        long lastWeekTime = Calendar.getInstance().getTimeInMillis();
        // Thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
        final long MONTH = (long) (30 * 24 * 60 * 60e3);

        // With no stored date the default is now, so nothing expires. A date 31 days old exceeds
        // the limit, so an empty cart is saved, and the file read below then loads it.
        if (lastWeekTime > MONTH + ViewUtils.getAppPreferences(context).getLong(
                "SHOPPING_CART_CHANGE_DATE",
                lastWeekTime)) {
             saveCart(context, new ShoppingCart());

            LOG.info("Shopping cart cleared as it has not been modified for long time.");
        }

        String cartJson = ImageStorage.readTextFile(context, "PIOCart.json");

        if (StringUtils.isNotEmpty(cartJson)) {
            try {
                ShoppingCart c = new ShoppingCart(cartJson);

                LOG.info("Shopping cart loaded and deserialized successfully.");

                return c;
            } catch (Exception e) {
                // A corrupt file yields an empty cart instead of an exception for the caller.
                LOG.infoWithException("Loading shopping cart failed.", e);

                return new ShoppingCart();
            }
        } else {
            LOG.info("No shopping cart instance has not been saved previously. " +
                    "Creating new shopping cart.");

            return new ShoppingCart();
        }
    }

    public static void saveCurrentCart(Context context) {
        // Writes whatever is cached; if getCart was never called, the cache is null and an empty
        // file is written.
        saveCart(context, cart);
    }
}
