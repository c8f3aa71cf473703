// Stand-in for the in-app billing helper's SkuDetails (Google Play billing, which can't be had here):
// a product's store listing, with the members the app calls.
package com.quanetia.trainchinese.library.store.util;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SkuDetails {
    private final String title, description, currencyCode;
    private final long priceAmountMicros;

    public SkuDetails(String title, String description, long priceAmountMicros, String currencyCode) {
        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    /** The price formatted in its currency, e.g. "RUB 990.00". */
    public String getPrice() {
        // Formats with the device's default locale, while the real SkuDetails returns Play's own
        // price string unchanged.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(priceAmountMicros / 1000000.0);
    }

    public long getPriceAmountMicros() { return priceAmountMicros; }

    public String getPriceCurrencyCode() { return currencyCode; }
}
