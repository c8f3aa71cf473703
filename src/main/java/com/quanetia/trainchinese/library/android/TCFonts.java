/*
 * Hands out typefaces: both Chinese methods load the same bundled asset path through FontCache,
 * while the Latin ones return the system's sans-serif and default faces.
 */
package com.quanetia.trainchinese.library.android;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the app's texts: Chinese in the bundled hei font (loaded once through
 * FontCache, as TCHanziAnimation loads it), pinyin and translations in the system's.
 */
public class TCFonts {

   public static Typeface chineseTypeface(Context context) {
      // Uses the same path as chinesePartTypeface, so both methods return whatever FontCache holds
      // for that path.
      return FontCache.getTypeface("fonts/hei_simp.mp3", context);
   }

   public static Typeface chinesePartTypeface(Context context) {
      return FontCache.getTypeface("fonts/hei_simp.mp3", context);
   }

   public static Typeface primaryLatinTypeface(Context context) {
      return Typeface.SANS_SERIF;
   }

   public static Typeface secondaryLatinTypeface(Context context) {
      return Typeface.DEFAULT;
   }
}
