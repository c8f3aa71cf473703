// Stand-in for the in-app billing helper's Purchase (Google Play billing, which can't be had here).
package com.quanetia.trainchinese.library.store.util;

public class Purchase {
    private final String sku;

    /**
     * Takes only a SKU, while the real Purchase parses purchase JSON and a signature.
     */
    public Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
