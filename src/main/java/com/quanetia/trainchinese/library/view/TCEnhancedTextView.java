package com.quanetia.trainchinese.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quanetia.trainchinese.library.android.TCSpan;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Displays highlighted areas of text (highlighting feature) and link areas of text
//   depending on the hilightStyle and the setting linkifyStyle respectively.
public class TCEnhancedTextView extends TextView implements TCScrollViewScrollCancellingChild {
	
	/**
	 * Highlight modes for setHighlightStyle; only NONE leaves the paints unset and makes
	 * onTouchEvent return false.
	 */
	public static final int HIGHLIGHT_NONE = -1;
	public static final int HIGHLIGHT_LINES = 0;
	public static final int HIGHLIGHT_WORDS = 1;
	public static final int HIGHLIGHT_CHARACTERS = 2;
	
	/**
	 * Link modes for linkify(); any value other than the two Chinese-part styles only rewraps the
	 * text without adding links.
	 */
	public static final int LINK_NONE = -1;
	public static final int LINK_SIMPLIFIED_CHINESE_PARTS = 0;
	public static final int LINK_TRADITIONAL_CHINESE_PARTS = 1;

	// Gap between the top of a line and its tone marks.
	private static final int TONE_MARK_SPACING = 4;

	/**
	 * Not read in this class; tone marks are drawn TONE_MARK_SPACING above each line's top.
	 */
	public static final int TONE_MARK_LINE_HEIGHT = 16;

	// width of each mark.
	private static final int TONE_MARK_SIZE = 10;
	
	/**
	 * Slack in pixels allowed above and below the view before a touch is treated as out of bounds.
	 */
	public static final int TOUCH_RADIUS = 10;

	
	private TCEnhancedTextViewListener listener;

	private int hilightStyle;
	private int linkifyStyle;

	// Paint used for constructing the boxes and paths of the patterns
	private Paint hilightLinePaint;
	private Paint hilightCharactersPaint;
	private Paint touchedLinkPaint;
	private Paint toneMarksPaint;
	
	// Track which line is currently touched
	private int touchedLine = -1;

	// Whether tone marks are drawn above the characters
	private boolean drawToneMarks = false;
	// Track the character range which is currently touched
	private Range touchedRange = null;
	private LinkSpan touchedLinkSpan = null;
	
	// Variable used to store bounds rect while drawing
	private Rect lineBounds = new Rect();
	private Path rangePath = new Path();
	/**
	 * Scratch range reused by onDraw so a negative touched length can be normalised without
	 * changing the stored range.
	 */
	private Range rangeCopy = new Range(0,0);

	private int lastTouchedX;
	private int lastTouchedY;
	
	/**
	 * Paints stay null until a highlight style is set or tone marks are drawn, so onDraw must not
	 * use them before then.
	 */
	public TCEnhancedTextView(Context context, int linkifyStyle, boolean drawToneMarks) {
		super(context);

		this.linkifyStyle = linkifyStyle;
		hilightLinePaint = null;
		hilightCharactersPaint = null;
		hilightStyle = HIGHLIGHT_NONE;
		this.drawToneMarks = drawToneMarks;
	}
	
	public int getHilightStyle() {
		return hilightStyle;
	}
	
	public void setHighlightStyle(int hilightStyle) {
		this.hilightStyle = hilightStyle;
		if (hilightStyle != HIGHLIGHT_NONE) {
			// Paints are created lazily and only once; setting NONE later keeps the existing ones.
			setupPaints();
		}
		
		this.invalidate();
	}
	
	public void setListener(TCEnhancedTextViewListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean wouldCancelScroll() {
		// A touch holding a range or link span asks the enclosing scroll view not to take over the
		// gesture.
		return touchedRange != null;
	}
	
	public static void addLink(TextView textView, String scheme, String hostAndPathPattern) {
		Linkify.TransformFilter filter = new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				// Every match links to the same fixed URL; the matched text and the URL Linkify
				// built are ignored.
				return hostAndPathPattern;
			}
		};
		Pattern pattern = Pattern.compile(scheme);
		Linkify.addLinks(textView, pattern, null, null, filter);
	}
	
	// A span that takes no space and draws nothing, used to hide text
	private ReplacementSpan emptySpan() {
		return new ReplacementSpan() {
			@Override
			public void draw(Canvas canvas, CharSequence text, int start, int end,
					float x, int top, int y, int bottom, Paint paint) {}
			@Override
			public int getSize(Paint paint, CharSequence text, int start, int end,
					Paint.FontMetricsInt fontMetrics) {
				// Zero width collapses the hidden characters so neighbouring text closes up.
				return 0;
			}
		};
	}
	
	public void linkify() {
		CharSequence newText = this.getText();
		SpannableString spanableStr;
		
		// Reuses an existing SpannableString so earlier spans are kept; anything else is copied
		// into a new one.
		if (newText instanceof SpannableString) {
			spanableStr = (SpannableString)newText;
		} else {
			spanableStr = new SpannableString(newText);
		}
		
		// Making hidden Chinese clickable
        if (linkifyStyle == LINK_SIMPLIFIED_CHINESE_PARTS || linkifyStyle == LINK_TRADITIONAL_CHINESE_PARTS) {
			// Matches a bracketed group such as "[a b]"; brackets are hidden by a transparent
			// colour, not removed, so offsets stay valid.
			String regString1 = "\\[[^\\]]+\\]";
			Pattern pattern1 = Pattern.compile(regString1);
			
			Matcher matcher = pattern1.matcher(newText);
			Matcher matcher2;
			
			String regString2, uri;
			Pattern pattern2;
			CharSequence subsequence;
			
			int charPointer3, charPointer, end, termEnd;
			String term2;
			String[] parts;
			
			while (matcher.find()) {
				charPointer = matcher.start();
				end = matcher.end();
				
				spanableStr.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), charPointer, charPointer + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanableStr.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), end - 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				// Offsets inside subsequence are relative to the character after '['; adding
				// charPointer + 1 maps them back to the full text.
				subsequence = newText.subSequence(charPointer + 1, end - 1);
				
				// Each whitespace-separated term, including its trailing space if present.
				regString2 = "[^\\s]+(\\s|$)";
				pattern2 = Pattern.compile(regString2);
				matcher2 = pattern2.matcher(subsequence);
				
				uri = "";
				
				while (matcher2.find()) {
					charPointer3 = matcher2.start();
					termEnd = matcher2.end();
					
					term2 = subsequence.subSequence(charPointer3, termEnd).toString();

					// Remove parts that shouldn't be hyperlinked.
					if (TCStringUtils.containsChinese(term2) && (parts = term2.split("／|/")).length > 1) {
						if (linkifyStyle == LINK_SIMPLIFIED_CHINESE_PARTS) {
							term2 = parts[0];

							// Hides from the separator to the end of the term, e.g. "简/繁 " at 0
							// hides offsets 1..4 leaving "简".
							spanableStr.setSpan(emptySpan(), charPointer3 + (charPointer + 1) + parts[0].length(), termEnd + charPointer + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (linkifyStyle == LINK_TRADITIONAL_CHINESE_PARTS) {
							term2 = parts[1];
							
							// Hides from the term start through the separator, leaving only the
							// second form visible.
							spanableStr.setSpan(emptySpan(), charPointer3 + (charPointer + 1), charPointer3 + (charPointer + 1) + parts[0].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else {
						// Check if string ends with ".". If so, hide it.
						if (term2.endsWith(".")) {
							// The start is one before the term, so the hidden run also covers the
							// preceding character.
							spanableStr.setSpan(emptySpan(), charPointer3 + (charPointer + 1) - 1, termEnd + charPointer + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

					// Add strings together to make url (link).
					uri += term2;
					// The URL ends with a trailing space after the last term.
					uri += " ";
				}
				
				// Set the span
				spanableStr.setSpan(new LinkSpan(uri, new Range(charPointer, end - charPointer)), charPointer, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			}
        }

        // Setting the text again can change the CharSequence type; onTouchEvent only finds links
        // when getText() returns a SpannedString.
        setText(spanableStr);
	}
	
	private void setupPaints() {
		// Setup the paint reference (once)
		if (hilightLinePaint == null) {
			hilightLinePaint = new Paint();
			hilightLinePaint.setAntiAlias(true);
			hilightLinePaint.setColor(Color.argb(55, 10, 30, 12));
		}
		
		if (hilightCharactersPaint == null) {
			hilightCharactersPaint = new Paint();
			hilightCharactersPaint.setAntiAlias(true);
			hilightCharactersPaint.setColor(Color.argb(255, 73, 156, 248));
		}
		
		if (touchedLinkPaint == null) {
			touchedLinkPaint = new Paint();
			touchedLinkPaint.setAntiAlias(true);
			touchedLinkPaint.setColor(Color.RED);
		}

		if (toneMarksPaint == null) {
			toneMarksPaint = new Paint();
			toneMarksPaint.setColor(Color.WHITE);
			toneMarksPaint.setStyle(Paint.Style.STROKE);
			toneMarksPaint.setStrokeWidth(4);
			toneMarksPaint.setStrokeJoin(Paint.Join.ROUND);
			toneMarksPaint.setStrokeCap(Paint.Cap.ROUND);
			toneMarksPaint.setShadowLayer(3f, 0, 0, Color.argb(100, 255, 255, 255));
		}
	}
	

	@Override 
    public boolean onTouchEvent(MotionEvent event) {		
		// If highlight style is none then we do not need to worry about the 
		// touch event
		if (hilightStyle == HIGHLIGHT_NONE) {
			return false;
		}
		
		int x = (int) event.getX();
		int y = (int) event.getY();
	    
	    // Adjust from view space to text space
	    x -= getTotalPaddingLeft();
	    y -= getTotalPaddingTop();
	    
	    // Add scroll position to sample point in text space
	    int sx = x + getScrollX();
	    int sy = y + getScrollY();
		
		// If y is out of bounds then return false indicating that the motion 
		// event was unhandled
		Layout mLayout = getLayout();
		// The layout clamps vertical positions to a valid line, so the bounds check below does the
		// real filtering.
		int lineNumber = mLayout.getLineForVertical(sy);
		
		if ((sy <= (getHeight() + TOUCH_RADIUS)) && (sy >= -TOUCH_RADIUS) && lineNumber != -1) {
			// Compute text index from the x and y position in the text
			boolean validCharacterTouch = false;
			
			boolean touchedLineDidChange = false;
			
			// In line mode only a change of line triggers the redraw flag.
			if (hilightStyle == HIGHLIGHT_LINES && lineNumber != touchedLine) {
				// Mark that lines do change.
				touchedLineDidChange = true;
			}
			
			// Store the line that has been touched.
			touchedLine = lineNumber;
			CharSequence text = getText();
			
			if (hilightStyle == HIGHLIGHT_CHARACTERS || hilightStyle == HIGHLIGHT_WORDS) {
				// Compute the touched line and touched column
				int touchedIndex = mLayout.getOffsetForHorizontal(lineNumber, sx);
				
				// Check that the index is valid
				if (touchedIndex > -1 && touchedIndex < text.length()) {
					validCharacterTouch = true;
				}
				
				Range previouslyTouchedRange = null;
				
				if (touchedRange != null) {
					previouslyTouchedRange = new Range(touchedRange);
				}
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchedLinkSpan = null;
					if (validCharacterTouch) {
						// A touch inside a link selects the whole link span and skips word and
						// character handling for the gesture.
						if (linkifyStyle != LINK_NONE && text instanceof SpannedString) {
							LinkSpan[] spans = ((SpannedString)text).getSpans(touchedIndex, touchedIndex, LinkSpan.class);
							if (spans.length > 0) {
								touchedLinkSpan = spans[0];
								touchedRange = spans[0].range;
								invalidate();
								return true;
							}
						}
						
						// If this is "word" highlight then find the 
						// beginning of the word to set the touched range
						if (hilightStyle == HIGHLIGHT_WORDS) {
							// Moves the start back to the beginning of the word containing the
							// touch, e.g. touching 'l' in "hello" at index 3 steps back 3 to index
							// 0.
							String possibleWord = text.toString().substring(0, touchedIndex);
							
							// Check if the first non-word character is 
							// actually at touched index (no word to select)
							if (!possibleWord.matches(".*[^\\w]")) {
								String[] parts = possibleWord.split("[^\\w]");
								
								if (parts.length > 0) {
									touchedIndex -= parts[parts.length-1].length();
								}
							}
						}
						
						// Create a range starting at touched location with 
						// length 1
						touchedRange = new Range(touchedIndex, 1);

						touchedLineDidChange = true;
					}
					// fall through: extend the new range like a move
					
				case MotionEvent.ACTION_MOVE:
					// Dragging left of the start is ignored; ranges only grow forwards.
					if (touchedRange != null && touchedIndex >= touchedRange.location) {
						if (touchedLinkSpan == null) {
							if (hilightStyle == HIGHLIGHT_WORDS) {
								int lengthOfNextWord = 0;
								
								String possibleEndWord = text.toString().substring(touchedIndex);
								
								// Adds the rest of the current word, so the range ends on a word
								// boundary.
								String[] partsAfter = possibleEndWord.split("[^\\w]");
								
								if (partsAfter.length > 0) {
									lengthOfNextWord += partsAfter[0].length();
								}
								
								touchedIndex += lengthOfNextWord;
							}
							
							// The touched index is after the start index, 
							// so extend the range up to it
							touchedRange.length = Math.max(1, touchedIndex - touchedRange.location + 1);
							
							if (!touchedLineDidChange && previouslyTouchedRange != null) {
								touchedLineDidChange = !touchedRange.equals(previouslyTouchedRange);
							}
						}
					}
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Only an UP inside the view reports text; CANCEL and outside UP just clear
					// the selection.
					if (event.getAction() == MotionEvent.ACTION_UP && touchedRange != null) {
						Rect boundsOfTextView = new Rect(0, 0, getWidth(), getHeight());
						if (boundsOfTextView.contains(sx, sy)) {
							// tell listener that it has been touched
							if (listener != null) {
								lastTouchedX = sx;
								lastTouchedY = sy;
								if (touchedLinkSpan != null) {
									listener.onTextViewTouchedLink(touchedLinkSpan.target);
								} else {
									// ofString clips ranges running past the text end;
									// whitespace-only selections are not reported.
									String touchedWord = touchedRange.ofString(getText().toString()).trim();
									if (touchedWord.length() > 0) {
										listener.onTextViewHighlightedText(this, touchedWord);
									}
								}
							}
						}
					}
					touchedRange = null;
					touchedLinkSpan = null;
					invalidate();
					return true;

				default:
					return true;
				}
				
			}
			
			invalidate();
			
			return true;
		} else {
			// A touch outside the bounds drops any selection and leaves the event unhandled.
			if (touchedRange != null) {
				touchedRange = null;
				invalidate();
			}
		}
		
		return false;
	}
	
	/**
	 * Returns an empty rect when there are no lines.
	 */
	public Rect getLastLineBounds() {
		int lineCount = this.getLineCount();
		Rect lineBounds = new Rect();
		if (lineCount > 0) {
			this.getLineBounds(lineCount-1, lineBounds);
		}
		return lineBounds;
	}
	
	public Rect getFirstLineBounds() {
		Rect lineBounds = new Rect();
		if (this.getLineCount() > 0) {
			this.getLineBounds(0, lineBounds);
		}
		return lineBounds;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// A touched link takes priority over the highlight style.
		if (touchedLinkSpan != null) {
			rangeCopy.location = touchedLinkSpan.range.location;
			rangeCopy.length = touchedLinkSpan.range.length;
			rangeCopy.normalise();
			
			// Draw a background color for the links.
			Layout mLayout = getLayout();
			mLayout.getSelectionPath(rangeCopy.location, rangeCopy.location + rangeCopy.length, rangePath);
			canvas.drawPath(rangePath, touchedLinkPaint);
		} else {
			switch (hilightStyle) {
			case HIGHLIGHT_LINES:
				// Check if the touched line is valid and draw a box around the line
				if (touchedLine >= 0) {
					getLineBounds(touchedLine, lineBounds);
					canvas.drawRect(lineBounds, hilightLinePaint);
				}
				
				break;
			case HIGHLIGHT_WORDS:
			case HIGHLIGHT_CHARACTERS:
				if (touchedRange != null) {
					// Create a duplicate range (without changing original)
					rangeCopy.location = touchedRange.location;
					rangeCopy.length = touchedRange.length;
					rangeCopy.normalise();
					
					// Construct the path of the range
					Layout mLayout = getLayout();
					mLayout.getSelectionPath(rangeCopy.location, rangeCopy.location + rangeCopy.length, rangePath);
					
					canvas.drawPath(rangePath, hilightCharactersPaint);
				}
			}
		}
		
		// Draw the text on top
		super.onDraw(canvas);
		
		if (drawToneMarks) {
			// Tone-mark drawing can run with no highlight style, so the paints are made here too.
			setupPaints();
			
			int lastLine = -1;
			float position, leftPosition, rightPosition;
			int toneNum;
			Layout l = getLayout();

			CharSequence text = getText();
			if (text instanceof Spannable) {
				Spannable s = (Spannable)text;
				TCSpan.ForegroundColorSpanWithTone[] spans = s.getSpans(0, s.length(), TCSpan.ForegroundColorSpanWithTone.class);

				for (TCSpan.ForegroundColorSpanWithTone span : spans) {
					int lineNum = l.getLineForOffset(span.position);
					
					// Line bounds are refetched only when the line changes from the previous span.
					if (lineNum != lastLine) {
						l.getLineBounds(lineNum, lineBounds);
						lastLine = lineNum;
					}
					
					leftPosition = l.getPrimaryHorizontal(span.position);
					rightPosition = l.getPrimaryHorizontal(span.position + 1);
					
					// At a line wrap the next offset lies on the next line, so the line's right
					// edge is used instead.
					if (rightPosition < leftPosition) {
						rightPosition = l.getLineRight(lineNum);
					}
					
					// Marks centre over the character, drawn TONE_MARK_SPACING above the line top.
					position = (leftPosition + rightPosition) / 2;
					
					int y = lineBounds.top - TONE_MARK_SPACING;

					toneMarksPaint.setColor(span.getForegroundColor());
					toneNum = span.tone;

					// Other tone values, such as a neutral tone, draw no mark.
					switch (toneNum) {
					case 1: // The line is a flat line (first tone).
						canvas.drawLine(position - TONE_MARK_SIZE / 2, y, position + TONE_MARK_SIZE / 2, y, toneMarksPaint);
						break;
					case 2: // The line goes from the bottom to the top right (rising/second tone).
						canvas.drawLine(position - TONE_MARK_SIZE / 2, y + TONE_MARK_SIZE / 4f, position + TONE_MARK_SIZE / 2, y - TONE_MARK_SIZE / 4f, toneMarksPaint);
						break;
					case 3: // The line goes from the top down and back up again (hill/third tone).
						float peak = y - TONE_MARK_SIZE / 2;
						canvas.drawLine(position - TONE_MARK_SIZE / 2, peak, position, y, toneMarksPaint);
						canvas.drawLine(position, y, position + TONE_MARK_SIZE / 2, peak, toneMarksPaint);
						break;
					case 4: // The line goes from the top to the bottom (falling/fourth tone).
						canvas.drawLine(position - TONE_MARK_SIZE / 2, y - TONE_MARK_SIZE / 4f, position + TONE_MARK_SIZE / 2, y + TONE_MARK_SIZE / 4f, toneMarksPaint);
						break;
					}
				}
			}
		}
		
	}
	
	public int getLastTouchedX() {
		return lastTouchedX;
	}
	
	public int getLastTouchedY() {
		return lastTouchedY;
	}
	
	// A stateful object which represents a range of characters in an
	// attributed string.  The string is unknown but, the starting
	// location and length will be store.
	private class Range {
		// The starting character index of the range
		int location = 0;
		// The length of the range defined in units of characters.
		int length = 0;

		Range(int location, int length) {
			this.location = location;
			this.length = length;
		}
		
		Range(Range range) {
			this.location = range.location;
			this.length = range.length;
		}
		
		boolean equals(Range otherRange) {
			if (otherRange != null) {
				return (this.location == otherRange.location && this.length == otherRange.length);
			}
			return false;
		}
		
		/**
		 * Turns a backwards range forward, e.g. location 5 length -3 becomes location 2 length 3;
		 * zero becomes 1.
		 */
		void normalise() {
			if (length < 0) {
				// The length is negative make the location the 
				// front of the range and make length positive
				location += length;
				length = -length;
			}
			if (length == 0) {
				length = 1;
			}
		}
		
		// Useful for highlighting
		String ofString(String string) {
			// Clips a range that runs past the string end; a location beyond the end still throws.
			if (location + length > string.length()) {
				return string.substring(location);
			}
			
			return string.substring(location, location + length);
		}
		
		// For debugging
		@Override
		public String toString() {
			return super.toString() + "{ location: " + location + "; length: " + length + " }";
		}
	}
	
	// Special span for linking items
	class LinkSpan extends BackgroundColorSpan {

		String target;
		Range range;
		
		LinkSpan(String target, Range range) {
			// Translucent white background marks every link region even when untouched.
			super(Color.argb(80, 255, 255, 255));
			this.target = target;
			this.range = range;
		}
	}
	
}
