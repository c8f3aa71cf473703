package com.quanetia.trainchinese.library.view

import android.view.ViewGroup
import com.quanetia.trainchinese.library.controller.getChildren

// The detail rows held directly in this group, in order.
val ViewGroup.nestedAbstractContentDetails: List<TCAbstractContentDetailLayout>
    get() = getChildren()
