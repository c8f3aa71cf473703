/*
 * ScrollView that lets a descendant veto touch interception, so the descendant keeps the gesture
 * instead of the view scrolling. Before each intercept decision, it checks every descendant that
 * implements TCScrollViewScrollCancellingChild.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class TCScrollView extends ScrollView {

    public TCScrollView(Context context) {
        super(context);
    }

    public TCScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private boolean childWantsToCancelScroll(ViewGroup vg) {
        // Depth-first search from the last child backwards; it stops at the first view whose
        // wouldCancelScroll returns true.
        for (int i = vg.getChildCount(); i > 0; ) {
            View v = vg.getChildAt(--i);
            if (v instanceof TCScrollViewScrollCancellingChild && ((TCScrollViewScrollCancellingChild) v).wouldCancelScroll()) {
                return true;
            } else if (v instanceof ViewGroup && childWantsToCancelScroll((ViewGroup)v)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (childWantsToCancelScroll(this)) {
            return false;
        }

        try {
            return super.onInterceptTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }


}
