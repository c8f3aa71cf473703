// Stand-in for the in-app billing helper's Inventory (Google Play billing, which can't be had here):
// the listed products and the user's purchases, with the members the app calls.
package com.quanetia.trainchinese.library.store.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> details = new HashMap<>();
    final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) { return purchases.containsKey(sku); }

    public SkuDetails getSkuDetails(String sku) { return details.get(sku); }
}
