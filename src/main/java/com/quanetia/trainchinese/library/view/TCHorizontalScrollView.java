/*
 * A horizontal scroll view that, whenever it consumes a touch event, asks its parent chain not to
 * intercept the rest of the gesture. This keeps an enclosing scrolling or paging container from
 * taking over a drag already handled here.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

public class TCHorizontalScrollView extends HorizontalScrollView {

	public TCHorizontalScrollView(Context context) {
		super(context);
	}
	
	public TCHorizontalScrollView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public TCHorizontalScrollView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    boolean handled = super.dispatchTouchEvent(ev);

	    if (handled) {
	    	ViewParent viewParent = getParent();
	    	if (viewParent != null){
	    		viewParent.requestDisallowInterceptTouchEvent(true);
	    	}
	    }

	    return handled;
	}
}
