/*
 * Extends an editable text field so that, while it has focus and holds text, a clear icon shows in
 * its right-hand drawable slot; tapping that icon empties the field and tells a registered
 * Listener. The field registers itself as its own touch and focus listener. It overrides the
 * public setters to store outside listeners instead, and calls those after its own handling. Text
 * changes and focus changes both update whether the icon is shown.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.quanetia.trainchinese.library.R;

public class TCClearableEditText extends AppCompatEditText  implements View.OnTouchListener, View.OnFocusChangeListener {
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void didClearText();
    }

    private Drawable clearIcon;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    /**
     * When set, the next gain of focus empties the text instead of showing the icon; it can only
     * be set while the field is unfocused.
     */
    private boolean clearOnNextFocus;

    private void setClearOnNextFocus(boolean clearOnNextFocus) {
        this.clearOnNextFocus = clearOnNextFocus && !isFocused();
    }

    public TCClearableEditText(Context context) {
        super(context);
        init();
    }

    public TCClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TCClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        this.touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener f) {
        this.focusChangeListener = f;
    }

    /**
     * Slot 2 of the compound drawables is the right-hand one; it is non-null only while the icon
     * is visible. For example, with width 400, right padding 10 and icon width 48, any touch at x
     * above 342 hits the icon. Every event in that zone is consumed, so the outside touch listener
     * never sees it, and the text is cleared only on ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            // a touch within the clear icon's width from the right edge counts as a tap on it
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon
                    .getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (clearOnNextFocus) {
                setText("");
                clearOnNextFocus = false;
            } else {
                Editable text = getText();
                setClearIconVisible((text != null && text.length() > 0));
            }
        } else {
            setClearIconVisible(false);
        }
        // The outside listener runs after the icon state has been updated.
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // An unfocused field never shows the icon, even when its text is set in code.
        if (isFocused()) {
            setClearIconVisible(getText() != null && getText().length() != 0);
        }
    }

    private void init() {
        // An icon set as the right drawable in XML is reused, else the default resource is loaded.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.clear_field);
        }
        // Bounds are needed because setCompoundDrawables draws with the drawable's own bounds
        // rather than its intrinsic size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calling the superclass setters is required, since the overrides here only store the
        // outside listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable x = null;
        if (visible) {
            x = clearIcon;
        }
        // The left, top and bottom drawables are passed back unchanged so only the right slot
        // toggles.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], x,
                getCompoundDrawables()[3]);
    }
}
