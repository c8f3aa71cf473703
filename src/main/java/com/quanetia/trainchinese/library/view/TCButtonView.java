/*
 * Builds a horizontal bar with a translucent dark background that holds a vertical column of text
 * labels on the left and a row of buttons filling the rest. Both inner containers are created
 * lazily the first time a label or button is added. Labels and buttons are inflated from layout
 * resources and then moved into their container. The clear methods empty a container but keep it
 * in place, so later additions reuse it.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;

public class TCButtonView extends LinearLayout {

    private LinearLayout labelsLayout = null;
    private LinearLayout buttonsLayout = null;
    private LayoutInflater inflater;

    public TCButtonView(Context context, LayoutInflater inf) {
        super(context);
        inflater = inf;
        // Alpha 100 out of 255 gives a partly see-through black behind the labels and buttons.
        setBackgroundColor(Color.argb(100, 0, 0, 0));
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setPadding(1, 4, 1, 3);
    }

    /**
     * Weight 1 lets the button row take all width left over after the labels column.
     */
    private LinearLayout getButtonsLayout() {
        if (buttonsLayout == null) {
            buttonsLayout = new LinearLayout(getContext());
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttonsLayout.setGravity(Gravity.CENTER);
            addView(buttonsLayout);
        }
        return buttonsLayout;
    }

    /**
     * Inserting at index 0 keeps the labels column left of the buttons even when a button was
     * added first.
     */
    private LinearLayout getLabelsLayout() {
        if (labelsLayout == null) {
            labelsLayout = new LinearLayout(getContext());
            labelsLayout.setOrientation(LinearLayout.VERTICAL);
            labelsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            labelsLayout.setGravity(Gravity.CENTER);
            addView(labelsLayout, 0);
        }
        return labelsLayout;
    }

    public void clearAll() {
        clearLabels();
        clearButtons();
    }

    public void clearLabels() {
        if (labelsLayout != null)
            labelsLayout.removeAllViews();
    }

    public TextView addLabel(CharSequence label) {
        // Passing this as parent with attachToRoot false lets the XML layout params resolve while
        // leaving the view free to be added to the labels column.
        TextView labelView = (TextView) inflater.inflate(R.layout.button_view_label, this, false);
        labelView.setText(label);
        getLabelsLayout().addView(labelView);
        return labelView;
    }

    public void clearButtons() {
        if (buttonsLayout != null)
            buttonsLayout.removeAllViews();
    }

    public Button addButton(CharSequence label, int id, View.OnClickListener onClick,
                            View.OnLongClickListener onLongClick) {
        Button newButton = (Button) inflater.inflate(R.layout.button_view_button, this, false);
        newButton.setText(label);
        newButton.setId(id);
        newButton.setOnClickListener(onClick);
        if (onLongClick != null) {
            newButton.setOnLongClickListener(onLongClick);
        }
        // The inflated layout's tag picks the sizing: with "ldpi" each button only wraps its text,
        // otherwise weight 1 splits the row equally, so three buttons each get a third.
        ViewGroup.MarginLayoutParams p;
        if (newButton.getTag().equals("ldpi")) {
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
        }
        // These margins are in pixels, not density-independent units.
        p.setMargins(3, 2, 3, 2);
        newButton.setLayoutParams(p);
        getButtonsLayout().addView(newButton);
        return newButton;
    }

}
