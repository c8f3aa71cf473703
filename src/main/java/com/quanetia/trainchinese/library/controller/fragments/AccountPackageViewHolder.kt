/*
 * Groups a product id with its parent layout, its price text view and three string resource ids
 * for the time, lists and bonus text.
 */
package com.quanetia.trainchinese.library.controller.fragments

import android.view.ViewGroup
import android.widget.TextView

data class AccountPackageViewHolder(val productId: String,
                                    val parentLayout: ViewGroup,
                                    val priceTextView: TextView,
                                    val timeTextResId: Int,
                                    val listsTextResId: Int,
                                    val bonusTextResId: Int)
