/*
 * Kotlin extensions on Android views: typed listing, checking and removal of a ViewGroup's direct
 * children, toggling visibility between visible and gone, and measuring list adapter items.
 */
package com.quanetia.trainchinese.library.controller

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListAdapter

inline fun <reified T : View> ViewGroup.getChildren(): List<T> = ArrayList<T>().also { list ->
    for (i in 0 until childCount) {
        (getChildAt(i) as? T)?.let { list.add(it) }
    }
}

inline fun <reified T : View> ViewGroup.containsChild() = (0 until childCount).any { getChildAt(it) is T }

/**
 * The children are collected into a list first, so removing them does not shift the indices being
 * iterated.
 */
inline fun <reified T : View> ViewGroup.removeAllChildren() = getChildren<T>().forEach { removeView(it) }

fun View.showIf(condition: Boolean) {
    visibility = if (condition) View.VISIBLE else View.GONE
}

// Width of the widest item view, reusing one convert view while measuring.
fun ListAdapter.measuredWidth(context: Context): Int {
    var view: View? = null
    FrameLayout(context).let { layout ->
        val spec = View.MeasureSpec.makeMeasureSpec(0, 0)
        // An adapter with zero items yields 0.
        return (0 until count).asSequence().map {
            getView(it, view, layout).also { child ->
                view = child
                child.measure(spec, spec)
            }.measuredWidth
        }.maxOrNull() ?: 0
    }
}
