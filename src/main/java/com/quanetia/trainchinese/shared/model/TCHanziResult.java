/*
 * Holds the stroke outlines and dictionary notes for one Chinese character. The JSON constructor
 * decodes horizontal offsets, the traditional-font choice, the notes and the strokes, picking
 * simplified or traditional keys by output mode. getDefinitions later splits the stored notes into
 * per-language definitions. The strokes list and strokeCount change together only in the
 * constructors and addStroke, so new strokes should go through addStroke; adding to the list
 * returned by getStrokes leaves the count unchanged.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.utils.TCHanziUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCHanziResult {

    /**
     * Output modes. MODE_SIMPLIFIED reads the "sN" and "sS" keys and any other mode reads "tN" and
     * "tS". Only MODE_TRADITIONAL_PREFERRED falls back to simplified strokes.
     */
    public static final int MODE_SIMPLIFIED = 0;
    public static final int MODE_TRADITIONAL_ONLY = 1;
    public static final int MODE_TRADITIONAL_PREFERRED = 2;

    /**
     * Accepted values of the optional "tU" key; a missing key counts as NONE, and unknown values
     * also count as NONE through the default branch.
     */
    private static final int TRAD_FONT_USAGE_NONE = 0;
    private static final int TRAD_FONT_USAGE_AUTO = 1;
    private static final int TRAD_FONT_USAGE_ALWAYS = 2;

    // Encoded values are divided by this to get unit-space values
    private static final float ANIMATION_SCALE = 1000.0f;

    private String character = null;
    private String notes = null;
    private boolean flagged = false;
    private boolean useTraditionalFont;

    private float macOffsetX = 0.0f;
    private float iosOffsetX = 0.0f;

    private ArrayList<TCStroke> strokes = new ArrayList<TCStroke>();
    private int strokeCount = 0;


    public boolean isFlagged() {
        return flagged;
    }


    public String getCharacter() {
        return character;
    }


    public TCHanziResult(String result) {
        this.character = result;
    }


    /**
     * Each path becomes one stroke of the same width. Notes stay null, both offsets stay 0 and the
     * traditional font stays off.
     */
    public TCHanziResult(ArrayList<TCPath> paths, float width) {
        for (TCPath p : paths) {
            strokes.add(new TCStroke(p, width));
            strokeCount++;
        }
    }


    /**
     * Parsing stops at the first JSONException, which is logged. Fields set before it keep their
     * values and the rest keep their defaults. "mX" and "iX" are read with getString, so if either
     * is missing nothing else is parsed.
     */
    public TCHanziResult(String character, String json, int outputMode) {
        this(character);
        try {
            JSONObject obj = new JSONObject(json);

            // For example, if the encoded "mX" decodes to 250, the offset is 250 / 1000 = 0.25.
            macOffsetX = 1.0f * TCHanziUtils.intFromEncodedString(obj.getString("mX")) / ANIMATION_SCALE;
            iosOffsetX = 1.0f * TCHanziUtils.intFromEncodedString(obj.getString("iX")) / ANIMATION_SCALE;

            if (obj.has("!")) {
                flagged = true;
            }

            // Figure out the traditional font usage
            int tradFontType = obj.has("tU") ? obj.getInt("tU") : TRAD_FONT_USAGE_NONE;
            switch (tradFontType) {
                case TRAD_FONT_USAGE_AUTO:
                    // AUTO turns the traditional font on for both traditional modes.
                    useTraditionalFont = outputMode != MODE_SIMPLIFIED;
                    break;
                case TRAD_FONT_USAGE_ALWAYS:
                    useTraditionalFont = true;
                    break;
                case TRAD_FONT_USAGE_NONE:
                default:
                    useTraditionalFont = false;
                    break;
            }

            // Notes and stroke array, depending on output mode
            notes = obj.optString(outputMode == MODE_SIMPLIFIED ? "sN" : "tN");
            JSONArray strokeArray = obj.optJSONArray(outputMode == MODE_SIMPLIFIED ? "sS" : "tS");

            // In case strokeArray is empty and we're in traditional preferred mode, try
            // using the simplified data
            if ((strokeArray == null || strokeArray.length() == 0)
                    && outputMode == MODE_TRADITIONAL_PREFERRED) {
                // getJSONArray throws when "sS" is absent, which ends parsing through the catch
                // with no strokes.
                strokeArray = obj.getJSONArray("sS");
            }

            // The null check in the loop condition covers a missing stroke array in the other two
            // modes.
            for (int i = 0; strokeArray != null && i < strokeArray.length(); i++) {
                JSONObject strokeObj = strokeArray.getJSONObject(i);
                String path = strokeObj.getString("p");
                float width = 1.0f * TCHanziUtils.intFromEncodedString(strokeObj.getString("w")) / ANIMATION_SCALE;
                // "e" holds extra paths joined by "!", which pathsFromEncodedString splits apart.
                if (strokeObj.has("e")) {
                    strokes.add(new TCStroke(new TCPath(path), width, TCPath.pathsFromEncodedString(strokeObj.getString("e"))));
                } else {
                    strokes.add(new TCStroke(new TCPath(path), width));
                }
                strokeCount++;
            }
        } catch (JSONException e) {
            TCPlatformLog.e("TCHanziResult", "<< ERROR PARSING JSON >>", e);
        }
    }


    public int getStrokeCount() {
        return strokeCount;
    }


    public float getMacOffsetX() {
        return macOffsetX;
    }


    public float getIOSOffsetX() {
        return iosOffsetX;
    }


    public ArrayList<TCStroke> getStrokes() {
        return strokes;
    }


    public void addStroke(TCStroke s) {
        strokes.add(s);
        strokeCount++;
    }


    public boolean getUseTraditionalFont() {
        return useTraditionalFont;
    }


    // Provide a description of this data
    @Override
    public String toString() {
        return super.toString() + String.format(" { %d stroke(s) }", strokeCount);
    }


    /**
     * The notes are split on "|" into groups of five, and mode selects one of the three definition
     * slots, indices 2 to 4 of each group. A mode outside 0 to 2 yields nothing. For example, the
     * notes "3|ma3|[n] horse|x|y" with mode 0 give pinyin "ma3", type "n", meaning " horse" with
     * its leading space kept, and HSK level 3.
     */
    public synchronized List<TCHanziDefinition> getDefinitions(int mode) {
        ArrayList<TCHanziDefinition> defs = new ArrayList<TCHanziDefinition>();
        if (notes != null) {
            String[] notespiece = notes.split("\\|");
            // notes come in groups of five: HSK level, pinyin, then one definition per mode
            String id = null;
            String pinyin = null;
            String meaning = null;
            for (int i = 0; i < notespiece.length; i++) {
                // Only a single character from 1 to 6 is kept as the level; anything longer
                // becomes null.
                if (i % 5 == 0) {
                    // HSK level (1 to 6)
                    if (notespiece[i].length() == 1) {
                        id = Integer.parseInt(notespiece[i]) + "";
                    } else {
                        id = null;
                    }
                    if (id != null && (Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= 6) == false) {
                        id = null;
                    }
                } else if ((i % 5) == 1) {
                    // pinyin
                    pinyin = notespiece[i];
                } else if ((i % 5) - 2 == mode) {
                    // word type + meaning
                    String type = "?";
                    // The split happens at the first "]" only. The text before it, trimmed and
                    // with its first "[" removed, is the word type. With no "]" the type stays "?"
                    // and the whole piece is the meaning.
                    String[] def_pieces = notespiece[i].split("]", 2);
                    if (def_pieces.length == 2) {
                        type = def_pieces[0].trim().replaceFirst("\\[", "");
                        meaning = def_pieces[1];
                    } else {
                        meaning = notespiece[i];
                    }
                    // Pinyin and level come from earlier pieces of the same group, so they must
                    // appear before the definition slots.
                    defs.add(new TCHanziDefinition(pinyin, type, meaning, id != null ? Integer.parseInt(id) : null));
                }
            }
        }
        return defs;
    }

    /**
     * An inner class, so an instance can only be created through an enclosing TCHanziResult, as
     * getDefinitions does.
     */
    public class TCHanziDefinition {

        public String pinyin;
        public String wordType;
        public String translation;
        public Integer hskLevel;

        public TCHanziDefinition(String pinyin, String wordType, String translation, Integer hskLevel) {
            this.pinyin = pinyin;
            this.wordType = wordType;
            this.translation = translation;
            this.hskLevel = hskLevel;
        }
    }

}
