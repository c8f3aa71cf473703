/*
 * Draws text wrapped and centred to the view's width, shrinking the text size until the wrapped
 * text fits the view's height. Each layout pass calls autosize, which rebuilds the text layout
 * only when the size is non-zero and has changed since the last fit, and onDraw paints whatever
 * layout was built last.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;

import com.quanetia.trainchinese.library.R;

public class TCAutosizingTextView extends View {
	
	private static final int AUTOSIZE_ATTEMPT_DEC = 3;
	
	CharSequence internalText;
	private int previousWidth, previousHeight;
	TextPaint paint;
	DynamicLayout layout;
	private int maxTextSizePixels;
	
	public TCAutosizingTextView(Context context, Typeface typeface, CharSequence text, boolean htmlFormatted, int textFillColour) {
		this(context, typeface, text, htmlFormatted, textFillColour, context.getResources().getDimensionPixelSize(R.dimen.max_text_size));
	}
	
	public TCAutosizingTextView(Context context, Typeface typeface, CharSequence text, boolean htmlFormatted, int textFillColour, int maxTextSizePixels) {
		super(context);
		// Null text leaves nothing to lay out or draw; HTML text is parsed once here.
		internalText = (text == null ? null : (htmlFormatted ? Html.fromHtml(text.toString()) : text));
		this.maxTextSizePixels = maxTextSizePixels;
		previousWidth = 0;
		previousHeight = 0;
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(textFillColour);
		paint.setTypeface(typeface);
		paint.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
	}
	
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		autosize();
	}
	
	private void autosize() {
		int width = getWidth(), height = getHeight();
		// Nothing is done while the view is unmeasured or the size matches the last fit; the size
		// is recorded only after a fit, so any later change triggers a new pass.
		if (internalText == null || width == 0 || height == 0 || (width == previousWidth && height == previousHeight))
			return;
		// With a maximum of 60px, the sizes tried are 60, 57, 54 and so on until one fits.
		paint.setTextSize(maxTextSizePixels);
		while (true) {
			// Starts at the maximum size and shrinks by 3 pixels per attempt until the wrapped
			// text is shorter than the view or the smallest positive size is reached.
			layout = new DynamicLayout(internalText, paint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
			int layoutHeight = layout.getHeight();
			// An empty layout is accepted at once; the size floor of 3 keeps the loop from going
			// to zero or below.
			if (layoutHeight == 0 || layoutHeight < height || paint.getTextSize() <= AUTOSIZE_ATTEMPT_DEC) {
				previousWidth = width;
				previousHeight = height;
				return;
			}
			paint.setTextSize(paint.getTextSize() - AUTOSIZE_ATTEMPT_DEC);
		}
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Null until autosize has run at a non-zero size with non-null text.
		if (layout == null) return;
		layout.draw(canvas);
	}
	
}
