/*
 * ViewPager subclass with no added behaviour; the AttributeSet constructor allows inflating it
 * from layout XML.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class TCPager extends ViewPager {

    public TCPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TCPager(Context context) {
        super(context);
    }
    
}
