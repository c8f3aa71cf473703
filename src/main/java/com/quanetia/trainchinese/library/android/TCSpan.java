/*
 * Turns plain strings into styled Spannables for display. It offers a bold, slightly smaller
 * highlight over a range, and per-character tone colours for Chinese text with optional reserved
 * space above for pinyin. It also combines a card's translation with its notes according to the
 * user's setting. Tone-coloured characters use ForegroundColorSpanWithTone, which also records
 * each character's tone and index.
 */
package com.quanetia.trainchinese.library.android;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCUser;

public class TCSpan {
	public static class ForegroundColorSpanWithTone extends ForegroundColorSpan {
		public int tone;
		public int position;  // zero-based


		public ForegroundColorSpanWithTone(int color, int tone, int position) {
			super(color);

			this.tone = tone;
			this.position = position;
		}
	}


	public static Spannable spannableWithSmallerBoldHighlightInRange(String plainString, int start, int len) {
		Spannable spannableOutput = new SpannableString(plainString);

		// The same two shared span objects are attached to every result; start + len must lie
		// within the string or setSpan throws.
		spannableOutput.setSpan(BOLD_SPAN,    start, start + len, 0);
		spannableOutput.setSpan(SMALLER_SPAN, start, start + len, 0);

		return spannableOutput;
	}


	/**
	 * Adjusts the line's font metrics by splitting the height between descent and leading. With
	 * relative false and height 41, both are set to 20; with relative true, 20 is added to each
	 * existing value.
	 */
	private static class LineHeightSpanForTone implements LineHeightSpan {
		private final int height;
		private final boolean relative;


		public LineHeightSpanForTone(int height, boolean relative) {
			this.height = height;
			this.relative = relative;
		}


		@Override
		public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
			if (relative) {
				fm.descent += height / 2;
				fm.leading += height / 2;

			} else {
				fm.descent = height / 2;
				fm.leading = height / 2;
			}
		}
	}


	public static Spannable spannableChineseWithToneColoursAndMarks(String chineseString, int[] tones, int[] toneColours, int fallbackColour, int heightForPinyin) {
		// A positive height reserves a first line for pinyin by prepending a newline, so input
		// character k ends up at string index k + 1.
		boolean hasPinyin = heightForPinyin > 0;
		if (hasPinyin)
			chineseString = "\n" + chineseString;

		Spannable spannableOutput = new SpannableString(chineseString);

		// With no tones, the whole string, including any leading newline, gets the fallback
		// colour.
		if (null == tones) {  // Special case: just want a single colour with no fuss.
			spannableOutput.setSpan(new ForegroundColorSpan(fallbackColour), 0, chineseString.length(), 0);
			return spannableOutput;
		}

		int startCharacterNumber = 0;
		if (hasPinyin)
			startCharacterNumber = 1;

		int len = chineseString.length();
		int tonesLen = tones.length;

		int toneColoursLen = 0;
		// hasPinyin is reused here to flag a missing colour table; with none, toneColoursLen stays
		// 0 and every character takes the fallback colour and tone 5.
		hasPinyin = toneColours == null;
		if (!hasPinyin)
			toneColoursLen = toneColours.length;

		int color = fallbackColour;
		int tone = 5;  // Default tone, used with the fallback colour.

		for (int i = 0; i < len; ++i) {
			// toneIndex maps the string index back to the tones array. For "中文" with pinyin, i = 1
			// reads tones[0] and i = 2 reads tones[1]. Characters beyond the tones array stay
			// unstyled.
			int toneIndex = i - startCharacterNumber;
			if (toneIndex >= tonesLen)
				break;  // Safety check.

			if (i >= startCharacterNumber) {
				tone = tones[toneIndex];

				// A tone from 1 to the table length picks toneColours[tone - 1], e.g. tone 3 uses
				// toneColours[2]; tone 0 or any larger tone falls back.
				if (tone >= 1 && tone <= toneColoursLen)
					color = toneColours[tone - 1];
				else {
					color = fallbackColour;  // Last resort.
					tone = 5;
				}

				// position holds the index in the returned string, so it is shifted by one when
				// the pinyin newline is present.
				spannableOutput.setSpan(new ForegroundColorSpanWithTone(color, tone, i), i, i + 1, 0);  // Span covers just this one character.
			}
		}

		// Now finish out by adding the pinyin marks, if we have any.
		boolean havePinyin = startCharacterNumber > 0;
		if (havePinyin) {
			spannableOutput.setSpan(new RelativeSizeSpan(0.01f), 0, startCharacterNumber, 0);  // Shrink the leading newline to the smallest height possible.
			// Sets descent and leading of the newline's line to half the pinyin height each, e.g.
			// 60 gives 30 and 30.
			spannableOutput.setSpan(new LineHeightSpanForTone(heightForPinyin, false), 0, 1, 0);
		}

		return spannableOutput;
	}



	/**
	 * Notes type 1 shows only the notes, and 2 shows the translation followed by the notes. Any
	 * other value, or a card without notes, shows the translation alone. shouldDelink selects
	 * getTranslationDelinked over getTranslation.
	 */
	public static Spannable getSpannableTranslationGivenTrainWithNotesType(TCUser activeUser, TCCard card, boolean shouldDelink) {
		int trainWithNotesType = 0;  // Assume we won't do notes.
		// The user's setting is only consulted when the card has notes.
		boolean dontDoWithNotes = ! card.hasNotes();

		if (! dontDoWithNotes)
			trainWithNotesType = activeUser.getTrainWithNotesType();

		String wordType = card.getWordType();

		if (trainWithNotesType == 1 || trainWithNotesType == 2) {
			Spannable annotatedTranslation = SpannableString.valueOf(card.getNotes());

			// The notes are drawn in light blue and bold across their full length.
			annotatedTranslation.setSpan(new ForegroundColorSpan(Color.argb(255, 180, 180, 255)), 0, annotatedTranslation.length(), 0);
			annotatedTranslation.setSpan(new StyleSpan(Typeface.BOLD), 0, annotatedTranslation.length(), 0);

			if (trainWithNotesType == 2) {  // User wants translation too.
				String rawTranslation;
				if (shouldDelink)
					rawTranslation = card.getTranslationDelinked();
				else
					rawTranslation = card.getTranslation();
				// The word type is prefixed in parentheses, e.g. wordType "n" and translation
				// "cat" give "(n) cat".
				if (wordType != null)
					rawTranslation = "(" + wordType + ") " + rawTranslation;

				if (rawTranslation != null)
					annotatedTranslation = SpannableStringBuilder.valueOf(rawTranslation).append(" - ").append(annotatedTranslation);  // Translation first, then the notes.
			}

			return annotatedTranslation;
		}  // else we just want the translation by itself.


		String rawTranslation;

		if (shouldDelink)
			rawTranslation = card.getTranslationDelinked();
		else
			rawTranslation = card.getTranslation();

		if (wordType != null)
			rawTranslation = "(" + wordType + ") " + rawTranslation;

		// A missing translation yields an empty Spannable rather than null.
		if (rawTranslation == null)
			rawTranslation = "";

		return  SpannableString.valueOf(rawTranslation);
	}



	private static final StyleSpan BOLD_SPAN = new StyleSpan(Typeface.BOLD);
	private static final RelativeSizeSpan SMALLER_SPAN = new RelativeSizeSpan(.9f);
}
