/*
 * Holds a product id, two optional button resource ids, and mutable price strings that stay null
 * until assigned.
 */
package com.quanetia.trainchinese.library.controller.fragments

data class AccountStoreProductViewHolder(val productId: String,
                                         val listButtonResId: Int?,
                                         val monthButtonResId: Int?,
                                         var price: String? = null,
                                         var pricePerDay: String? = null)
