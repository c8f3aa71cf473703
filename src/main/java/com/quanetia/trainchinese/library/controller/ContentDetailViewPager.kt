package com.quanetia.trainchinese.library.controller

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.quanetia.trainchinese.library.view.TCScrollViewScrollCancellingChild

class ContentDetailViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun canScroll(v: View?, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {

        // lets a child that cancels scrolling handle horizontal scrolls
        // instead of the view pager

        if (v is TCScrollViewScrollCancellingChild && v.wouldCancelScroll()) {
            return true
        }
        return super.canScroll(v, checkV, dx, x, y)
    }
}
