// Stand-in for the in-app billing helper: a store that answers unpaid unless a test marks a product paid.
package com.solrirel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Listeners are called at once on the calling thread. Setup succeeds and the inventory holds what
 * was bought and not consumed (nothing at first). A purchase flow fails with a null purchase, unless
 * a test has called markPaid for that product: then it ends with a purchase under a new order id,
 * owned until consumeAsync consumes it. No store screen is opened, so no activity result is handled.
 */
public class IabHelper {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnInventoryQueryListener {
        void onInventoryQueryFinished(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The store's state, shared like the device's store account.
    private static final Set<String> paidSkus = new HashSet<String>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private static int orderCount;

    private final Context context;
    private final String publicKey;
    private boolean debugLogging;
    private boolean setUp;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    /** For tests only: the store takes payment for the next purchase of this product. */
    public static synchronized void markPaid(String sku) {
        paidSkus.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnSetupFinishedListener listener) {
        setUp = true;
        listener.onSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(OnInventoryQueryListener listener) {
        // Before setup this stub reports an error to the listener, unlike the in-app billing
        // helper, which throws IllegalStateException.
        if (!setUp) {
            listener.onInventoryQueryFinished(new IabResult(RESULT_ERROR, "Billing is not set up."), null);
            return;
        }
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        listener.onInventoryQueryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnPurchaseFinishedListener listener, String developerPayload) {
        IabResult result;
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            // This stub returns the same error result here, where the helper throws
            // IllegalStateException.
            if (!setUp) {
                result = new IabResult(RESULT_ERROR, "Billing is not set up.");
            } else if (owned.containsKey(sku)) {
                result = new IabResult(RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (!paidSkus.remove(sku)) {
                result = new IabResult(RESULT_USER_CANCELED, "Purchase not paid.");
            } else {
                purchase = new Purchase(sku, "ORDER." + (++orderCount) + "." + System.currentTimeMillis());
                owned.put(sku, purchase);
                result = new IabResult(RESULT_OK, "Purchase successful.");
            }
        }
        listener.onPurchaseFinished(result, purchase);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean consumed;
        synchronized (IabHelper.class) {
            consumed = purchase != null && owned.get(purchase.getSku()) == purchase;
            if (consumed) {
                owned.remove(purchase.getSku());
            }
        }
        listener.onConsumeFinished(purchase, consumed
                ? new IabResult(RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }

    /** The stand-in opens no store screen, so no result belongs to it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setUp = false;
    }
}
