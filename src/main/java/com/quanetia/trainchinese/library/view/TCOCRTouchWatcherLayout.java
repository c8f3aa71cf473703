/*
 * Lets its children handle each touch, then passes the same event to the OCR activity and returns
 * the children's result.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.quanetia.trainchinese.library.controller.TCOCRHighlightActivity;

/**
 * Forwards touch events to the OCR highlight activity.
 */
public class TCOCRTouchWatcherLayout extends FrameLayout {

    public TCOCRHighlightActivity ocrActivity;
    
    public TCOCRTouchWatcherLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCOCRTouchWatcherLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);
        // ocrActivity must be assigned before the first touch arrives.
        ocrActivity.touched(ev);
        return result;
    }
}
