/*
 * Builds and draws one dictionary entry as a vertical stack of text rows: Chinese characters,
 * romanisation, a translation prefixed by the word type, and an optional subtitle. Which rows
 * appear, their sizes and their alignment depend on the style code and the Chinese form code. The
 * user's tone colour, tone mark and romanisation settings are read once in setPlatformContext and
 * then applied in updateContent. onDraw paints a translucent background, a numbered circle and a
 * chevron behind the rows, and onTouchEvent switches the background to a pressed look. Highlight
 * and link events from each row go through this class to the registered listener.
 */
package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

public class TCAbstractContentDetailLayout extends LinearLayout  implements TCEnhancedTextViewListener {
	/**
	 * One of the DETAILS_ codes, read by updateContent, createTextViewForText, onTouchEvent and
	 * onDraw; setStyle only stores it, so the rows already built keep their old layout until
	 * setContent runs again.
	 */
	private int style;
	/**
	 * Starts at -1, which matches no style, so the first onDraw always sets the background
	 * colours.
	 */
	private int previousStyle = -1;
	private TCAbstractContent content = null;
	
	public static final int DETAILS_EXPANDED = 0;
	public static final int DETAILS_SUMMARY = 1;
	public static final int DETAILS_MEASURE_WORDS = 2;
	public static final int DETAILS_DISCUSSIONS = 3;
	public static final int DETAILS_OTHER_DEFINITIONS = 4;
	public static final int DETAILS_OCR_RESULT = 5;
	public static final int DETAILS_HANZI_PRIMARY_RESULT = 6;
	public static final int DETAILS_HANZI_OTHER_RESULT = 7;
	public static final int DETAILS_HANZI_PART = 8;
	
	public static final int DETAIL_PART_CHINESE_PRIMARY = 0;
	public static final int DETAIL_PART_CHINESE_SECONDARY = 1;
	public static final int DETAIL_PART_PINYIN = 2;
	public static final int DETAIL_PART_TRANSLATION = 3;
	
	/**
	 * Passed to TCSpan as the colour table only when tone colours are on.
	 */
	private static final int[] TONE_COLOURS = { Color.rgb(255, 10, 11), Color.rgb(252, 173, 0), Color.rgb(92, 238, 0), Color.rgb(60, 190, 255), Color.WHITE };
	
	/**
	 * Selects which Chinese script rows are shown and, through getPrimaryChineseType, the link
	 * mask of the translation row.
	 */
	private int chineseForm;
	
	/**
	 * Reused on every draw to avoid allocating; onDraw resets it before insetting it.
	 */
	private RectF bounds = new RectF();
	/**
	 * touching is set by onTouchEvent; previousTouching holds its value from the last draw so
	 * onDraw can tell whether the colours need recomputing.
	 */
	private boolean touching;
	private boolean previousTouching;
	private boolean drawAccessory;
	
	/**
	 * Pixel sizes derived from dp or sp once in the constructor.
	 */
	private int regularSpacing;
	private int regularPadding;
	
	private int accessoryPadding;
	private Paint accessoryPaintFill;
	private int accessorySize;
	
	/**
	 * Null means no number is drawn and no space for it is reserved on the left.
	 */
	private Integer partNumber;
	private int partNumberSize;
	private int partNumberTextSize;
	private Paint partNumberPaint;
	
	private boolean useToneColours;
	private boolean drawToneMarks;
	private int romanisationType;
	
	private Paint backgroundPaintFill, backgroundPaintStroke;
	private TCAbstractContentDetailLayoutListener listener;

	public int getStyle() {
		return style;
	}

	/**
	 * Read only by updateContent, so assigning it takes effect on the next setContent.
	 */
	public String subtitle;
	
	// view setup
	
	public TCAbstractContentDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// applyDimension scales by screen density and the cast truncates; at density 2.0, 2dp
		// gives 4px and 8dp gives 16px.
		regularSpacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, metrics);
		regularPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, metrics);
		accessoryPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, metrics);
		accessorySize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);
		partNumberSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, metrics);
		partNumberTextSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0f, metrics);
		
		// partNumber and drawAccessory still hold their defaults here, so every side gets just
		// regularPadding.
		updatePadding();
		
		// ViewGroups skip onDraw by default; without this the background, number and chevron would
		// never be painted.
		setWillNotDraw(false);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// Left and right margins of regularSpacing; a parent that passes its own params to addView
		// replaces these.
		layoutParams.setMargins(regularSpacing, 0, regularSpacing, 0);
		setLayoutParams(layoutParams);
	}
	
	private void updatePadding() {
		int padding = regularPadding;
		// Left adds room for the number circle and right adds room for the chevron; at density 2.0
		// with both on, the padding is left 24+8+8=... in px 48+16+16=80, top 16, right 32+16=48,
		// bottom 16.
		setPadding(
			(partNumber != null ? partNumberSize + padding : 0) + padding, padding, (drawAccessory ? accessoryPadding : 0) + padding, padding
		);
	}
	
	/**
	 * Chains to the Android constructor first so the sizes exist before the user settings are
	 * read.
	 */
	public TCAbstractContentDetailLayout(TCPlatformContext platformContext) {
		this(platformContext.getAndroidContext(), null);
		setPlatformContext(platformContext);
	}
	
	public TCAbstractContentDetailLayout(TCPlatformContext platformContext, TCAbstractContent content, int style, int chineseForm, String subtitle) {
		this(platformContext);
		// subtitle and style must be assigned before setContent, because setContent builds the
		// rows at once.
		this.subtitle = subtitle;
		this.style = style;
		setContent(content, chineseForm);
	}
	
	public TCAbstractContentDetailLayout(TCPlatformContext platformContext, TCAbstractContent content, int style, int chineseForm) {
		this(platformContext);
		this.style = style;
		setContent(content, chineseForm);
	}
	
	/**
	 * Copies the user's display settings into fields; later changes to those settings are seen
	 * only if this runs again and the content is rebuilt.
	 */
	public void setPlatformContext(TCPlatformContext platformContext) {
		TCUser user = TCUser.getShared(platformContext);
		useToneColours = user.getShowToneColours();
		drawToneMarks = user.getDrawToneMarks();
		romanisationType = user.getRomanisationType();
	}
	
	// setters
	
	public void setDrawAccessory(boolean drawAccessory) {
		this.drawAccessory = drawAccessory;
		updatePadding();
	}
	
	public void setPartNumber(Integer partNumber) {
		this.partNumber = partNumber;
		updatePadding();
	}
	
	public void setStyle(int style) {
		this.style = style;
	}
	
	/**
	 * Stores both values and rebuilds every child row.
	 */
	public void setContent(TCAbstractContent content, int chineseForm) {
		this.content = content;
		this.chineseForm = chineseForm;
		updateContent();
	}
	
	public TCAbstractContent getContent() {
		return content;
	}
	
	public void setListener(TCAbstractContentDetailLayoutListener listener) {
		this.listener = listener;
	}
	
	// generate final views
	
	private void updateContent() {
		// Expanded and OCR styles get interactive rows (2 for Chinese, 1 for the other rows);
		// every other style passes -1.
		boolean largeHanzi = style == DETAILS_EXPANDED || style == DETAILS_OCR_RESULT;
		
		int interactivity = largeHanzi ? 2 : -1;
		int translationInteractivity = largeHanzi ? 1 : -1;
		
		int hanziTextSize, hanziTextSizeSecondary, pinyinTextSize;
		
		// The default label falls through to the summary sizes, so an unknown style code gets
		// 24/20/18. The sizes go to TextView.setTextSize(float), which treats them as sp.
		switch (style) {
			case DETAILS_EXPANDED: hanziTextSize = 48; hanziTextSizeSecondary = 40; pinyinTextSize = 24; break;	
			default:
			case DETAILS_MEASURE_WORDS:
			case DETAILS_DISCUSSIONS:
			case DETAILS_SUMMARY: hanziTextSize = 24; hanziTextSizeSecondary = 20; pinyinTextSize = 18; break;
			case DETAILS_OTHER_DEFINITIONS: hanziTextSize = 24; hanziTextSizeSecondary = 20; pinyinTextSize = 18; break;
			case DETAILS_OCR_RESULT: hanziTextSize = 32; hanziTextSizeSecondary = 26; pinyinTextSize = 24; break;
			case DETAILS_HANZI_PRIMARY_RESULT:
			case DETAILS_HANZI_OTHER_RESULT: hanziTextSize = 24; hanziTextSizeSecondary = 18; pinyinTextSize = 18; break;
			case DETAILS_HANZI_PART: hanziTextSize = 24; hanziTextSizeSecondary = 16; pinyinTextSize = 16; break;
		}
		
		// Children are cleared before the null check, so null content leaves the layout empty.
		removeAllViews();
		
		if (content == null)
			return;
		
		// The tone array is always parsed from the simplified text and the pinyin, and the same
		// array is reused when the traditional text is shown.
		int[] toneArray = ((useToneColours || drawToneMarks) ? TCStringUtils.parseChineseAndPinyinIntoToneArray(content.getChineseSimplified(), content.getPinyin(), true) : null);
		
		// hanzi
			
		if (style != DETAILS_OTHER_DEFINITIONS &&
			style != DETAILS_DISCUSSIONS &&
			style != DETAILS_HANZI_PRIMARY_RESULT &&
			style != DETAILS_HANZI_OTHER_RESULT) {
			
			// Reaching here means the style is expanded, summary, measure words, OCR, hanzi part
			// or an unknown code; the part style always shows the simplified text in the part
			// typeface and ignores chineseForm.
			if (style == DETAILS_HANZI_PART) {
				TCEnhancedTextView tv = createTextViewForText(DETAIL_PART_CHINESE_PRIMARY, content.getChineseSimplified(), hanziTextSize, Color.WHITE, interactivity, toneArray);
				tv.setTypeface(TCFonts.chinesePartTypeface(getContext()));
				addView(tv);
			} else {
				// 12: simplified then traditional, 20: traditional only, 21: traditional then simplified
				switch (chineseForm) {
					case 12:
						addView(createTextViewForText(DETAIL_PART_CHINESE_PRIMARY, content.getChineseSimplified(), hanziTextSize, Color.WHITE, interactivity, toneArray));
						addView(createTextViewForText(DETAIL_PART_CHINESE_SECONDARY, content.getChineseTraditional(), hanziTextSizeSecondary, Color.LTGRAY, interactivity, toneArray));
						break;
					case 20:
						addView(createTextViewForText(DETAIL_PART_CHINESE_PRIMARY, content.getChineseTraditional(), hanziTextSize, Color.WHITE, interactivity, toneArray));
						break;
					case 21:
						addView(createTextViewForText(DETAIL_PART_CHINESE_PRIMARY, content.getChineseTraditional(), hanziTextSize, Color.WHITE, interactivity, toneArray));
						addView(createTextViewForText(DETAIL_PART_CHINESE_SECONDARY, content.getChineseSimplified(), hanziTextSizeSecondary, Color.LTGRAY, interactivity, toneArray));
						break;
					// Any other form code shows only the simplified text.
					default:
						addView(createTextViewForText(DETAIL_PART_CHINESE_PRIMARY, content.getChineseSimplified(), hanziTextSize, Color.WHITE, interactivity, toneArray));
						break;
				}
			}
		}
		
		// pinyin
		
		if (style != DETAILS_MEASURE_WORDS &&
			style != DETAILS_DISCUSSIONS &&
			style != DETAILS_HANZI_PRIMARY_RESULT) {
			
			// Shown for every style except measure words, discussions and primary hanzi results;
			// the row gets no tone array, so it is plain text.
			TCEnhancedTextView tv = createTextViewForText(DETAIL_PART_PINYIN, content.getRomanisationOfType(romanisationType), pinyinTextSize, Color.argb(0xff, 0xb5, 0xf8, 0xb5), translationInteractivity, null);
			tv.setTypeface(TCFonts.primaryLatinTypeface(getContext()));
			addView(tv);
		}
		
		// english
		
		if (style != DETAILS_MEASURE_WORDS) {
			// Discussions never show a word type. Otherwise, for example, " noun " becomes "NOUN.
			// " with length 6, which becomes the bold prefix; a type already ending in "." gets no
			// suffix, and an empty or missing type gives a prefix length of 0 and plain text.
			String wordType = (style == DETAILS_DISCUSSIONS ? null : content.getWordType());
			if (wordType != null) {
				wordType = wordType.toUpperCase().trim();
				if (!wordType.isEmpty() && !wordType.endsWith(".")) {
					wordType += ". ";
				}
			} else {
				wordType = "";
			}
			String translation = content.getTranslation();
			// The link mask is 0 when the primary Chinese type is 10 and 1 otherwise; the tone
			// array is null, so the bold prefix path is used.
			TCEnhancedTextView tv = createTextViewForText(DETAIL_PART_TRANSLATION, wordType + (translation != null ? translation : ""), pinyinTextSize, Color.WHITE, translationInteractivity, (TCAbstractContent.getPrimaryChineseType(chineseForm) == 10 ? 0 : 1), null, wordType.length());
			tv.setTypeface(TCFonts.secondaryLatinTypeface(getContext()));
			addView(tv);
		}
		
		if (subtitle != null) {
			// The subtitle reuses the pinyin tag, so listener callbacks report it as the pinyin
			// part.
			addView(createTextViewForText(DETAIL_PART_PINYIN, subtitle, 14, Color.argb(0xff, 0xcc, 0xcc, 0xcc), -1, null));
		}
	
	}
	
	/**
	 * Passes -1 for the link mask (no linkify) and -1 for boldCount (no bold prefix).
	 */
	private TCEnhancedTextView createTextViewForText(int tag, String string, int textSize, int textColour, int interactivity, int[] toneArray) {
		return createTextViewForText(tag, string, textSize, textColour, interactivity, -1, toneArray, -1);
	}
	
	private TCEnhancedTextView createTextViewForText(int tag, String string, int textSize, int textColour, int highlightStyle, int linkMask, int[] toneArray, int boldCount) {
		// Tone marks are enabled on the view only when the setting is on and a tone array was
		// passed.
		TCEnhancedTextView tv = new TCEnhancedTextView(getContext(), linkMask, (drawToneMarks && toneArray != null));
		
		// OCR and every style not listed are centred; the three hanzi result and part styles are
		// left-aligned.
		if (this.style == DETAILS_OCR_RESULT) {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (style == DETAILS_HANZI_PRIMARY_RESULT || style == DETAILS_HANZI_OTHER_RESULT || style == DETAILS_HANZI_PART) {
			tv.setGravity(Gravity.LEFT);
		} else {
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setHighlightStyle(highlightStyle);
		tv.setTextColor(textColour);
		tv.setTextSize(textSize);
		// Tone spans take priority over the bold prefix; a tone array is non-null only when
		// colours or marks are on, so this branch applies the setting that is active.
		if (toneArray != null && (useToneColours || drawToneMarks)) {
			tv.setText(
				TCSpan.spannableChineseWithToneColoursAndMarks(string, toneArray, (useToneColours ? TONE_COLOURS : null), -1, (drawToneMarks ? 8 : 0)),
				TextView.BufferType.SPANNABLE
			);
			// Adds 16px between lines while marks are drawn.
			if (drawToneMarks)
				tv.setLineSpacing(16.0f, 1.0f);
		} else if (boldCount > 0) {
			tv.setText(TCSpan.spannableWithSmallerBoldHighlightInRange(string, 0, boldCount));
		} else {
			tv.setText(string);
		}
		// Read back in onTextViewHighlightedText and cast to Integer, so the tag must stay an int
		// part code.
		tv.setTag(tag);
		
		// Large styles get a black glow; every other style makes the row non-clickable.
		if (style == DETAILS_EXPANDED || style == DETAILS_OCR_RESULT) {
			tv.setShadowLayer(3.0f, 0.0f, 0.0f, Color.BLACK);
		} else {
			tv.setClickable(false);
		}
		
		if (linkMask != -1)
			tv.linkify();
		// Every row reports to this layout, which forwards the events to listener.
		tv.setListener(this);
		
		return tv;
	}
	
	// view events
	
	public boolean onTouchEvent(MotionEvent event) {
		// The result of super is discarded. Returning false on the down event of the large styles,
		// or when no click listener is set, stops the rest of that gesture from reaching this
		// method.
		super.onTouchEvent(event);
		
		if (style == DETAILS_EXPANDED || style == DETAILS_OCR_RESULT)
			return false;
		
		if (!hasOnClickListeners())
			return false;
			
		boolean changed = false;
		
		// Move events leave touching unchanged, so the pressed look lasts until up or cancel.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: 
				touching = true;
				changed = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: 
				touching = false;
				changed = true;
				break;
		}
		
		// The redraw sees touching differ from previousTouching and recomputes the colours.
		if (changed)
			invalidate();
			
		return true;
	}
	
	protected void onDraw(Canvas canvas) {
		// Reset to the full view, because the inset below changes bounds in place.
		bounds.set(0, 0, getWidth(), getHeight());
		
		// background
		
		if (style != DETAILS_EXPANDED && style != DETAILS_OCR_RESULT) {
			// Large styles never reach this point, so their paints stay null.
			if (backgroundPaintFill == null || backgroundPaintStroke == null) {
				backgroundPaintFill = new Paint();
				backgroundPaintFill.setStyle(Paint.Style.FILL);
				backgroundPaintStroke = new Paint();
				backgroundPaintStroke.setStyle(Paint.Style.STROKE);
			}
			
			// Colours are recomputed only after a style or touch change, so a click listener added
			// later changes the alpha only at the next such change. With a listener the alpha is
			// 20, giving fill 20 and stroke 80 at rest and fill 40 and stroke 160 when pressed;
			// without one the values are half of these.
			if (previousStyle != style || previousTouching != touching) {
				int alpha = (hasOnClickListeners() ? 20 : 10);
				switch (style) {
					case DETAILS_SUMMARY:
						if (touching) {
							backgroundPaintFill.setColor(Color.argb(alpha * 2, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 8, 255, 255, 255));
						} else {
							backgroundPaintFill.setColor(Color.argb(alpha, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 4, 255, 255, 255));
						}
						break;
					case DETAILS_MEASURE_WORDS:
						if (touching) {
							backgroundPaintFill.setColor(Color.argb(alpha * 2, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 8, 255, 255, 255));
						} else {
							backgroundPaintFill.setColor(Color.argb(alpha, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 4, 255, 255, 255));
						}
						break;
					case DETAILS_DISCUSSIONS:
						if (touching) {
							backgroundPaintFill.setColor(Color.argb(alpha * 2, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 8, 255, 255, 255));
						} else {
							backgroundPaintFill.setColor(Color.argb(alpha, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 4, 255, 255, 255));
						}
						break;
					case DETAILS_OTHER_DEFINITIONS:
						if (touching) {
							backgroundPaintFill.setColor(Color.argb(alpha * 2, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 8, 255, 255, 255));
						} else {
							backgroundPaintFill.setColor(Color.argb(alpha, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 4, 255, 255, 255));
						}
						break;
					case DETAILS_HANZI_PRIMARY_RESULT:
					case DETAILS_HANZI_OTHER_RESULT:
					case DETAILS_HANZI_PART:
						if (touching) {
							backgroundPaintFill.setColor(Color.argb(alpha * 2, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 8, 255, 255, 255));
						} else {
							backgroundPaintFill.setColor(Color.argb(alpha, 255, 255, 255));
							backgroundPaintStroke.setColor(Color.argb(alpha * 4, 255, 255, 255));
						}
						break;
				}
			}
			
			// Insets by regularSpacing on each side, fills the rectangle and draws only the top
			// and bottom edges.
			bounds.inset(regularSpacing, regularSpacing);
			canvas.drawRect(bounds, backgroundPaintFill);
			canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, backgroundPaintStroke);
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, backgroundPaintStroke);
		}
		
		// part number
		
		if (partNumber != null) {
			if (partNumberPaint == null) {
				partNumberPaint = new Paint();
				partNumberPaint.setColor(Color.WHITE);
				partNumberPaint.setTextSize(partNumberTextSize);
				partNumberPaint.setTextAlign(Paint.Align.CENTER);
			}
			
			// x is the centre of the reserved number column; at density 2.0 that is 16+24=40.
			// Ascent is negative, so subtracting half of descent+ascent lowers the baseline until
			// the glyphs sit centred on the middle line.
			int x = regularPadding + partNumberSize / 2, y = (int)(bounds.height() / 2.0f - (partNumberPaint.descent() + partNumberPaint.ascent()) / 2.0f);
			
			// Uses the background fill paint, so in large styles no circle is drawn when no
			// background paint was created.
			if (backgroundPaintFill != null)
				canvas.drawCircle(x, bounds.height() / 2.0f, partNumberSize / 2, backgroundPaintFill);
			// The number is drawn in white over the circle.
			canvas.drawText(partNumber.toString(), x, y, partNumberPaint);
		}
		
		// accessory
		
		if (drawAccessory && hasOnClickListeners()) {
			// The chevron is drawn only when it is enabled and a click listener exists; padding
			// reserves its space whether or not a listener is set.
			if (accessoryPaintFill == null) {
				accessoryPaintFill = new Paint();
				accessoryPaintFill.setStyle(Paint.Style.STROKE);
				accessoryPaintFill.setColor(Color.argb(0xff, 0xc8, 0xc8, 0xc8));
				accessoryPaintFill.setStrokeCap(Paint.Cap.ROUND);
				accessoryPaintFill.setAntiAlias(true);
				accessoryPaintFill.setStrokeWidth(accessorySize / 3.0f);
			}
			
			// Two strokes form a right-pointing chevron whose tip sits at accessorySize +
			// regularPadding/2 from the right edge; at density 2.0 the tip is 18px in and the arms
			// reach 28px in, 10px above and below the centre.
			canvas.drawLine(bounds.right - accessorySize * 2.0f - regularPadding / 2.0f, bounds.centerY() - accessorySize, bounds.right - accessorySize - regularPadding / 2.0f, bounds.centerY(), accessoryPaintFill);
			canvas.drawLine(bounds.right - accessorySize - regularPadding / 2.0f, bounds.centerY(), bounds.right - accessorySize * 2.0f - regularPadding / 2.0f, bounds.centerY() + accessorySize, accessoryPaintFill);
		}
		
		// Snapshot for the change check in the next draw.
		previousStyle = style;
		previousTouching = touching;
		
		// View.draw paints the children after onDraw, so the text rows appear above the
		// background, number and chevron.
		super.onDraw(canvas);
	}
	
	// listeners
	
	public void onTextViewHighlightedText(TCEnhancedTextView textView, String highlightedText) {
		// Passes the row's full text and unboxes its int tag to identify which part was
		// highlighted.
		if (listener != null)
			listener.onDetailLayoutHighlightedText(this, textView, highlightedText, textView.getText().toString(), (Integer)textView.getTag());
	}
	
	/**
	 * A tapped link is forwarded to the listener as a search request.
	 */
	public void onTextViewTouchedLink(String query) {
		if (listener != null)
			listener.onDetailLayoutRequestedSearch(this, query);
	}
	
}
