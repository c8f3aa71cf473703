/*
 * A radio button that, once made toggleable, can be unchecked by tapping it again while checked;
 * it does this by clearing its parent RadioGroup's selection.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class TCTogglingRadioButton extends RadioButton {

	private boolean mToggleable = false;

	public TCTogglingRadioButton(Context context) {
		super(context);
	}

	public TCTogglingRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void toggle() {
		// When the button is not toggleable or not yet checked, it simply becomes checked. A
		// checked toggleable button whose parent isn't a RadioGroup stays checked.
		if (mToggleable && isChecked()) {
			if (getParent() instanceof RadioGroup) {
				((RadioGroup)getParent()).clearCheck();
			}
		}

		else {
			setChecked(true);
		}
	}

	public boolean isToggleable() {
		return mToggleable;
	}

	/*
	 * Sets whether the radio button is toggleable. 
	 */
	public void setToggleable(boolean toggleable) {
		mToggleable = toggleable;
	}
}
