/*
 * Pairs a SeekBar with a row of shortcut buttons that jump the bar to preset values. The bar's
 * progress runs from 0 to max − min and is offset by min wherever a value is read or set. Each
 * progress change, whether from a drag, a button tap or setValue, rescales every button by its
 * distance from the current value and reports min + progress to the listener. Buttons exist only
 * after setRangeWithJumps has run; until then scaling is skipped.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.quanetia.trainchinese.library.R;

public class TCJumpSlider extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private int buttonPadding;
    private int buttonSpacing;
    private int min = 0;
    private int max = 1;
    private int maxButtonSize;
    private JumpButton[] buttons;
    /**
     * The last scale applied to each button, so its next scale animation starts from where the
     * previous one ended.
     */
    private float[] buttonScales;
    private Listener listener;
    private LinearLayout buttonsLayout;
    private SeekBar bar;

    class JumpButton extends Button implements OnClickListener {
        private Jump jump;

        public JumpButton(Jump j) {
            super(TCJumpSlider.this.getContext());
            this.setBackgroundResource(R.drawable.home_button_shapes);
            this.setTextColor(j.textColor);
            this.setGravity(Gravity.CENTER);
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            this.jump = j;
            if (jump.drawableResource != 0){
                SpannableString ss = new SpannableString(" ");    // placeholder character replaced by the image
                ss.setSpan(new ImageSpan(getContext(), j.drawableResource, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                this.setText(ss);
            }
            else {
                this.setText("" + j.value);
            }
            this.setOnClickListener(this);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps buttons square, at most 60 dp wide; the height spec is ignored.
            int buttonWidth = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxButtonSize);
            this.setMeasuredDimension(buttonWidth, buttonWidth);
        }

        @Override
        public void onClick(View view) {
            // SeekBar clamps the value to its range, and a real change fires onProgressChanged,
            // which rescales the buttons and notifies the listener.
            bar.setProgress(jump.value - min);
        }

        /**
         * Distance is measured against half the range and capped at 1. With min 0 and max 10 at
         * progress 5, a jump at 5 scales to 1.0, a jump at 6 to 0.96² ≈ 0.92, and a jump at 8
         * gives 0.88² ≈ 0.77, which the floor raises to 0.8.
         */
        public float calculateScale() {
            float steps = (max - min) / 2.0f;
            float progress = (float) min + bar.getProgress();
            float dist = Math.min(Math.abs(jump.value - progress), steps) / steps;
            float nearScale = 1.0f - 0.19999999f * dist;
            return Math.max(nearScale * nearScale, 0.8f);
        }
    }

    /**
     * A drawableResource of 0 means the button shows its value as text instead of an image.
     */
    public static class Jump {
        int value;
        int drawableResource;
        int textColor;

        public Jump(int value) {
            this.value = value;
            this.drawableResource = 0;
            this.textColor = Color.WHITE;
        }

        public Jump(int value, int drawableResource) {
            this.value = value;
            this.drawableResource = drawableResource;
            this.textColor = Color.WHITE;
        }

        public Jump(int value, int drawableResource, int textColor) {
            this.value = value;
            this.drawableResource = drawableResource;
            this.textColor = textColor;
        }
    }

    public interface Listener {
        void onJumpSliderJumpedOrSlid(TCJumpSlider slider, int newValue);
    }

    public TCJumpSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        this.setOrientation(VERTICAL);
        bar = new SeekBar(context);
        // Matches the field defaults min 0 and max 1 until setRangeWithJumps is called.
        bar.setMax(1);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bar.setLayoutParams(barParams);

        int barPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        bar.setPadding(barPadding, barPadding, barPadding, barPadding);

        maxButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        buttonPadding = barPadding;
        buttonSpacing = buttonPadding / 2;

        buttonsLayout = new LinearLayout(context);
        LayoutParams buttonsLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);
        buttonsLayout.setOrientation(HORIZONTAL);

        this.addView(bar);
        this.addView(buttonsLayout);

        bar.setOnSeekBarChangeListener(this);
    }

    public TCJumpSlider(Context context) {
        this(context, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Each button sits centred in its own RelativeLayout with weight 1 against a weight sum equal
     * to the number of jumps, so 4 jumps give each cell a quarter of the row.
     */
    public void setRangeWithJumps(int min, int max, Jump[] jumps) {
        this.min = min;
        this.max = max;
        bar.setMax(max - min);
        buttonsLayout.removeAllViews();
        buttonsLayout.setWeightSum(jumps.length);
        buttons = new JumpButton[jumps.length];
        buttonScales = new float[jumps.length];
        for (int i = 0; i < jumps.length; i++) {
            buttons[i] = new JumpButton(jumps[i]);
            buttons[i].setGravity(Gravity.CENTER);
            buttonScales[i] = 1.0f;
            RelativeLayout l = new RelativeLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
            l.setLayoutParams(layoutParams);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            l.addView(buttons[i], buttonParams);
            buttonsLayout.addView(l);
        }
        updateButtonScales();
    }

    /**
     * Takes values and drawable ids in pairs: (3, a, 5, b) gives Jump(3) with drawable a, then
     * Jump(5) with drawable b. Callers pass an even number of ints.
     */
    public static Jump[] jumpsWithValuesAndDrawableResources(int... valuesAndDrawableResources) {
        Jump[] jumps = new Jump[valuesAndDrawableResources.length / 2];
        int i = 0;
        for (int valuesAndDrawableResource : valuesAndDrawableResources) {
            if (jumps[i] == null) {
                jumps[i] = new Jump(valuesAndDrawableResource);
            } else {
                jumps[i].drawableResource = valuesAndDrawableResource;
                i += 1;
            }
        }
        return jumps;
    }

    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(startScale, endScale, startScale, endScale, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true); // Needed to keep the resultant size after the animation
        v.startAnimation(anim);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateButtonScales();
        if (listener != null) {
            listener.onJumpSliderJumpedOrSlid(this, min + progress);
        }
    }

    /**
     * The null check covers calls made before setRangeWithJumps has created any buttons.
     */
    private void updateButtonScales() {
        if (this.buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            float scale = buttons[i].calculateScale();
            scaleView(buttons[i], buttonScales[i], scale);
            buttonScales[i] = scale;
        }
    }

    public int getValue() {
        return min + bar.getProgress();
    }

    public int getMax() {
        return max;
    }

    /**
     * Rescales the buttons directly as well, since SeekBar does not notify the listener when the
     * progress is unchanged.
     */
    public void setValue(int value) {
        bar.setProgress(value - min);
        updateButtonScales();
    }

    /**
     * Drags are handled through onProgressChanged alone; the start and end of tracking do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
