/*
 * Caches typefaces loaded from app assets in a static map keyed by asset file name, so a font that
 * loaded once is reused on later calls.
 */
package com.quanetia.trainchinese.library.android;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {
   private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

   public static Typeface getTypeface(String fontname, Context context) {
      Typeface typeface = fontCache.get(fontname);

      if (typeface == null) {
         try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontname);
         } catch (Exception e) {
            // Load failures return null and are not cached, so the next call for that name tries
            // again.
            return null;
         }

         fontCache.put(fontname, typeface);
      }

      return typeface;
   }
}
