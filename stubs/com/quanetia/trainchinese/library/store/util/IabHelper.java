// Stand-in for the in-app billing helper IabHelper (Google Play billing, which can't be had here).
// Billing answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends
// as cancelled. Only a test's own call may list a product (listProduct) or make a purchase go
// through (setPurchasable). Results are posted to the main thread, as the billing service's are.
package com.quanetia.trainchinese.library.store.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    private static final Map<String, SkuDetails> listed = new HashMap<>();
    private static final Set<String> purchasable = new HashSet<>();
    private static final Set<String> purchased = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public static class IabAsyncInProgressException extends Exception {}

    /**
     * Both arguments are ignored, unlike the real IabHelper, which keeps the context and uses the
     * key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {}

    /** A test's call: the store lists this product. */
    public static synchronized void listProduct(String sku, SkuDetails details) { listed.put(sku, details); }

    /** A test's call: a purchase flow for this product goes through (and is then owned). */
    public static synchronized void setPurchasable(String sku) { purchasable.add(sku); }

    /** A test's call: forget every listing and purchase. */
    public static synchronized void reset() {
        listed.clear();
        purchasable.clear();
        purchased.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() { public void run() { listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful.")); } });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventory(null, listener);
    }

    /**
     * This method never throws, and neither does launchPurchaseFlow. The real IabHelper throws
     * IabAsyncInProgressException while another asynchronous operation is running.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        Set<String> skus = new HashSet<>();
        if (querySkuDetails && moreItemSkus != null) skus.addAll(moreItemSkus);
        if (querySkuDetails && moreSubsSkus != null) skus.addAll(moreSubsSkus);
        queryInventory(skus, listener);
    }

    private void queryInventory(Set<String> skus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : purchased) inventory.purchases.put(sku, new Purchase(sku));
            if (skus != null) for (String sku : skus) if (listed.containsKey(sku)) inventory.details.put(sku, listed.get(sku));
        }
        post(new Runnable() { public void run() { listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refreshed."), inventory); } });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        final boolean paid;
        synchronized (IabHelper.class) {
            paid = listed.containsKey(sku) && purchasable.contains(sku);
            if (paid) purchased.add(sku);
        }
        post(new Runnable() { public void run() {
            if (paid) listener.onIabPurchaseFinished(new IabResult(IabResult.OK, "Success"), new Purchase(sku));
            else listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled."), null);
        } });
    }

    /** No billing screen is started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }

    /**
     * This only silences callbacks not yet delivered. The real IabHelper also unbinds the billing
     * service and throws IllegalStateException on calls made after dispose.
     */
    public void dispose() { disposed = true; }

    private void post(final Runnable r) {
        handler.post(new Runnable() { public void run() { if (!disposed) r.run(); } });
    }
}
