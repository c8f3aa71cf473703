/*
 * Holds one dictionary entry's stored data: a word ID, simplified and traditional Chinese, marked
 * and numeric pinyin, translation, word type, measure words and a string of linked IDs, with
 * fields mapped by ORMLite and tagged with SynchField keys. Callers pick a display form with a
 * CHINESE_FORM_* value, and getPrimaryChinese, getSecondaryChinese, getMeasureWords and the static
 * type helpers map it to the simplified or traditional fields, with the two combined forms adding
 * a second script. Romanisation goes through numeric pinyin: marked pinyin and zhuyin are derived
 * from it via TCStringUtils, and derived marked pinyin is stored back into its field. Static
 * helpers collect word IDs and unique Chinese characters from lists of entries, and subclasses
 * supply equals.
 */
package com.quanetia.trainchinese.shared.model;

import com.j256.ormlite.field.DatabaseField;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TCAbstractContent
{
    /**
     * Filled on the first call to uniqueNonPunctuationChineseCharactersOf and reused after that;
     * the empty string in it removes the empty pieces that split can produce.
     */
    private static List<String> CHINESE_PUNCTUATION_CHARACTERS;

    public static final int ROMANISATION_TYPE_PINYIN_MARKED = 0;
    public static final int ROMANISATION_TYPE_PINYIN_NUMERIC = 1;
    public static final int ROMANISATION_TYPE_ZHUYIN = 2;

    public static final int CHINESE_FORM_SIMPLIFIED = 10;
    public static final int CHINESE_FORM_TRADITIONAL = 20;
    public static final int CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL = 12;
    public static final int CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED = 21;


    public static final int LANGUAGE_ENGLISH = 0;
    public static final int LANGUAGE_SPANISH = 1;
    public static final int LANGUAGE_RUSSIAN = 2;
    /**
     * Same text as the wordID field's name, which ORMLite uses as the id column.
     */
    public static final String FIELD_WORD_ID = "wordID";

    /**
     * Primary key for ORMLite and the one field marked mainValue for SynchField; wordIDsInList
     * treats -1 here as no ID.
     */
    @SynchField(mainValue = true, parameter = "wID") @DatabaseField(id = true)
    int wordID;
    @SynchField(parameter = "CH") @DatabaseField
    String strChineseSimplified;
    @SynchField(parameter = "TCH") @DatabaseField
    String strChineseTraditional;
    @SynchField(parameter = "PY") @DatabaseField
    String strPinyin;
    @SynchField(parameter = "NP") @DatabaseField
    String strNumericPinyin;
    @SynchField(parameter = "T") @DatabaseField
    String strTranslation;
    @SynchField(parameter = "WT") @DatabaseField
    String strWordType;
    @SynchField(parameter = "sMW") @VersionField(minVersion = 5) @DatabaseField
    String strMeasureWordsSimplified;
    @SynchField(parameter = "tMW") @VersionField(minVersion = 5) @DatabaseField
    String strMeasureWordsTraditional;

    /**
     * Starts empty rather than null, so the addLinkedID concatenations never produce the text
     * null.
     */
    @DatabaseField
    String linkedIDs = "";

    /**
     * Copies IDs in argument order; every argument must be non-null, since each is read without a
     * check.
     */
    public static int[] wordIDsOf(TCAbstractContent... content)
    {
        int[] wordIDs = new int[content.length];
        for (int i = 0; i < content.length; ++i)
        {
            wordIDs[i] = content[i].wordID;
        }

        return wordIDs;
    }

    public static int[] wordIDsInList(Collection<TCAbstractContent> list)
    {
        if (list == null)
        {
            return new int[0];
        }

        // Create an array 1:1 size to the provided list size.
        int[] wordIDs = new int[list.size()];
        // Counts kept IDs and is also the next free slot, so kept IDs stay packed at the front of
        // the array.
        int numInList = 0;

        for (TCAbstractContent listItem : list)
        {
            // Null items and items whose wordID is -1 are skipped, leaving unused slots at the
            // end.
            if (listItem == null || listItem.wordID == -1)
            {
                continue;
            }
            wordIDs[numInList++] = listItem.wordID;
        }

        // Trims only when something was skipped: a list of three with one null gives an array of
        // two, while with nothing skipped the array is returned as made.
        return wordIDs.length == numInList ? wordIDs : Arrays.copyOf(wordIDs, numInList);
    }

    /**
     * content must be non-null; null items in it are logged and skipped. For each word both the
     * primary and the secondary Chinese for chineseType are split into single chars, so with
     * CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL characters from both scripts are collected, and the
     * set drops duplicates.
     */
    public static Set<String> uniqueNonPunctuationChineseCharactersOf(int chineseType, List<TCAbstractContent> content)
    {
        Set<String> characters = new HashSet<String>();

        for (TCAbstractContent word : content)
        {
            if (word == null)
            {
                TCPlatformLog.e("TCAbstractContent", "[[ uniqueNonPunctuationChineseCharactersOf: null content! ]]");
            }
            else
            {
                String primaryChinese = word.getPrimaryChinese(chineseType);
                String secondaryChinese = word.getSecondaryChinese(chineseType);

                if (primaryChinese != null)
                {
                    // Splitting with an empty pattern yields one string per char; an empty input
                    // yields a single empty string, which is removed later with the punctuation.
                    String[] separateChars = primaryChinese.split("");
                    for (String separateChar : separateChars)
                    {
                        characters.add(separateChar);
                    }
                }

                if (secondaryChinese != null)
                {
                    String[] separateChars = secondaryChinese.split("");
                    for (String separateChar : separateChars)
                    {
                        characters.add(separateChar);
                    }
                }
            }
        }

        // If we haven't populated punctuation, then do so.
        if (CHINESE_PUNCTUATION_CHARACTERS == null)
        {
            // Full-width punctuation marks and the empty string, all of which are removed from the
            // result below.
            CHINESE_PUNCTUATION_CHARACTERS = new ArrayList<String>();
            CHINESE_PUNCTUATION_CHARACTERS.add("");
            CHINESE_PUNCTUATION_CHARACTERS.add("？");
            CHINESE_PUNCTUATION_CHARACTERS.add("！");
            CHINESE_PUNCTUATION_CHARACTERS.add("。");
            CHINESE_PUNCTUATION_CHARACTERS.add("，");
            CHINESE_PUNCTUATION_CHARACTERS.add("：");
            CHINESE_PUNCTUATION_CHARACTERS.add("；");
            CHINESE_PUNCTUATION_CHARACTERS.add("“");
            CHINESE_PUNCTUATION_CHARACTERS.add("‘");
            CHINESE_PUNCTUATION_CHARACTERS.add("／");
            CHINESE_PUNCTUATION_CHARACTERS.add("（");
            CHINESE_PUNCTUATION_CHARACTERS.add("）");
            CHINESE_PUNCTUATION_CHARACTERS.add("－");
            CHINESE_PUNCTUATION_CHARACTERS.add("［");
            CHINESE_PUNCTUATION_CHARACTERS.add("］");
            CHINESE_PUNCTUATION_CHARACTERS.add("］");
            CHINESE_PUNCTUATION_CHARACTERS.add("～");
        }

        // Remove punctuation.
        characters.removeAll(CHINESE_PUNCTUATION_CHARACTERS);

        return characters;
    }

    /**
     * Linear scan by wordID that stops at the first match; content and each item in it must be
     * non-null, and an empty list gives false.
     */
    public static boolean listContainsContentWithWordID(int wordID, List<TCAbstractContent> content)
    {
        for (TCAbstractContent tcContent : content)
        {
            if (tcContent.wordID == wordID)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * No-argument constructor, which ORMLite needs to build objects before it fills their fields.
     */
    public TCAbstractContent() {}

    /**
     * Sets each synchronised field directly; linkedIDs keeps its empty default and no pinyin is
     * derived here.
     */
    public TCAbstractContent(int wordID, String strChineseSimplified, String strChineseTraditional,
                  String strPinyin, String strNumericPinyin, String strTranslation,
                  String strWordType, String strMeasureWordsSimplified, String strMeasureWordsTraditional)
    {
        this();

        this.wordID = wordID;
        this.strChineseSimplified = strChineseSimplified;
        this.strChineseTraditional = strChineseTraditional;
        this.strPinyin = strPinyin;
        this.strNumericPinyin = strNumericPinyin;
        this.strTranslation = strTranslation;
        this.strWordType = strWordType;
        this.strMeasureWordsSimplified = strMeasureWordsSimplified;
        this.strMeasureWordsTraditional = strMeasureWordsTraditional;
    }

    public String getChineseSimplified()
    {
        return strChineseSimplified;
    }

    public String getChineseTraditional()
    {
        return strChineseTraditional;
    }

    /**
     * Returns the Chinese characters in the requested form (or traditional,
     * if the requested form is whatever isn't simplified).
     *
     * @param chineseType - One of the CHINESE_FORM_* values.
     * @return the primary Chinese characters for the given form
     */
    public String getPrimaryChinese(int chineseType)
    {
        // Any unknown value falls through to traditional, e.g. 99 returns strChineseTraditional,
        // whereas getPrimaryChineseType maps unknown values to simplified.
        switch (chineseType)
        {
            default:
                // Default to traditional.
            case CHINESE_FORM_TRADITIONAL:
            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                return strChineseTraditional;

            case CHINESE_FORM_SIMPLIFIED:
            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
                return strChineseSimplified;
        }
    }

    /**
     * Returns the secondary Chinese characters to display (e.g., when trying
     * to fill space, or if they want both traditional and simplified).
     *
     * @param chineseType - One of the CHINESE_FORM_* values.
     * @return the secondary Chinese characters, or null if the form has none
     */
    public String getSecondaryChinese(int chineseType)
    {
        // Only the two combined forms have a secondary script, and it is the one named second, so
        // CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL returns strChineseTraditional.
        switch (chineseType)
        {
            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                return strChineseSimplified;

            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
                return strChineseTraditional;

            // No need to return anything in other cases.
            default:
                return null;
        }
    }

    /**
     * Derives marked pinyin from the numeric form when it is missing and stores it in strPinyin,
     * so later calls and toString see the derived value; returns null when both are null.
     */
    public String getPinyin()
    {
        if (strPinyin == null && strNumericPinyin != null)
        {
            strPinyin = TCStringUtils.getPinyinFromNumeric(strNumericPinyin);
        }

        return strPinyin;
    }

    public String getNumericPinyin()
    {
        return strNumericPinyin;
    }

    /**
     * Works in two steps through numeric pinyin: the source is first turned into numeric, then
     * numeric into the target, so marked to zhuyin calls getNumericFromPinyin and then
     * getZhuyinFromNumeric. Zhuyin and unknown styles are rejected as sources, and unknown targets
     * are rejected, both with RuntimeException.
     */
    public static String convertRomanisation(String romanisation, int fromStyle, int toStyle)
    {
        switch (fromStyle)
        {
            case ROMANISATION_TYPE_PINYIN_NUMERIC:
                // No need to do anything.
                break;

            case ROMANISATION_TYPE_PINYIN_MARKED:
                romanisation = TCStringUtils.getNumericFromPinyin(romanisation);
                break;

            default:
                throw new RuntimeException("We don't support conversion from this Romanisation style.");
        }

        switch (toStyle)
        {
            case ROMANISATION_TYPE_PINYIN_NUMERIC:
                // No need to do anything because we already have this.
                break;

            case ROMANISATION_TYPE_PINYIN_MARKED:
                romanisation = TCStringUtils.getPinyinFromNumeric(romanisation);
                break;

            case ROMANISATION_TYPE_ZHUYIN:
                romanisation = TCStringUtils.getZhuyinFromNumeric(romanisation);
                break;

            default:
                throw new RuntimeException("We don't support conversion to this Romanisation style.");
        }

        return romanisation;
    }

    /**
     * Reads the stored fields instead of calling convertRomanisation: zhuyin is computed from
     * numeric pinyin on each call and is null when that is null, and unknown types fall back to
     * marked pinyin.
     */
    public final String getRomanisationOfType(int type)
    {
        switch (type)
        {
            case ROMANISATION_TYPE_PINYIN_NUMERIC:
                return strNumericPinyin;

            case ROMANISATION_TYPE_PINYIN_MARKED:
                return getPinyin();

            case ROMANISATION_TYPE_ZHUYIN:
                if (strNumericPinyin == null)
                {
                    return null;
                }
                else
                {
                    return TCStringUtils.getZhuyinFromNumeric(strNumericPinyin);
                }

            // Fall back to marked pinyin.
            default:
                return getPinyin();
        }
    }

    public String getTranslation()
    {
        return strTranslation;
    }

    /**
     * Cache for getTranslationDelinked; it has no DatabaseField annotation, so ORMLite does not
     * persist it. A null translation is never cached, so it is checked again on each call.
     */
    private String delinkedTranslation = null;
    public String getTranslationDelinked()
    {
        if (delinkedTranslation != null)
        {
            return delinkedTranslation;
        }
        else
        {
            String trans = getTranslation();
            if (trans == null)
            {
                return null;
            }
            
            // Match Traditional and/or Simplified characters within these square brackets.
            String regexMatch = "\\[(?:([\\u3400-\\u4DBF\\u4E00-\\u9FAF]*)[^\\]]*)\\]";

            // Replace with
            // [characters] link, ignore
            // with
            // characters
            String regexReplace = "$1";

            // Once set, this value is returned on every later call without reading the translation
            // again.
            delinkedTranslation = trans.replaceAll(regexMatch, regexReplace);
            return delinkedTranslation;
        }
    }

    /**
     * Returns the measure words requested (Simplified, Traditional, or both).
     * For traditional - give just traditional; for simplified - give simplified;
     * for simplified then traditional, concatenate with simplified; for traditional
     * then simplified, concatenate with traditional.
     */
    public String getMeasureWords(int chineseType)
    {
        // The combined forms join the two strings with no separator between them; a null part
        // counts as empty, and an all-empty result is returned as null.
        StringBuilder builder;
        switch (chineseType)
        {
            case CHINESE_FORM_TRADITIONAL:
                return strMeasureWordsTraditional;

            case CHINESE_FORM_SIMPLIFIED:
                return strMeasureWordsSimplified;

            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
                builder = new StringBuilder();
                builder.append(strMeasureWordsSimplified == null ? "" : strMeasureWordsSimplified);
                builder.append(strMeasureWordsTraditional == null ? "" : strMeasureWordsTraditional);
                return builder.length() == 0 ? null : builder.toString();

            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                builder = new StringBuilder();
                builder.append(strMeasureWordsTraditional == null ? "" : strMeasureWordsTraditional);
                builder.append(strMeasureWordsSimplified == null ? "" : strMeasureWordsSimplified);
                return builder.length() == 0 ? null : builder.toString();

            default:
                return null;
        }
    }

    /**
     * Splits the stored strings on commas. The combined forms need both scripts: simplified "个,只"
     * with traditional "個,隻" gives four entries in the order the form names, but if either string
     * is null the result is empty.
     */
    public String[] getMeasureWordsArray(int chineseType)
    {
        switch (chineseType)
        {
            case CHINESE_FORM_SIMPLIFIED:
                return strMeasureWordsSimplified == null ? new String[0] : strMeasureWordsSimplified.split(",");

            case CHINESE_FORM_TRADITIONAL:
                return strMeasureWordsTraditional == null ? new String[0] : strMeasureWordsTraditional.split(",");

            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
                return strMeasureWordsSimplified == null || strMeasureWordsTraditional == null
                        ? new String[0]
                        : (strMeasureWordsSimplified + "," + strMeasureWordsTraditional).split(",");

            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                return strMeasureWordsSimplified == null || strMeasureWordsTraditional == null
                        ? new String[0]
                        : (strMeasureWordsTraditional + "," + strMeasureWordsSimplified).split(",");

            default:
                return new String[0];
        }
    }

    public String getMeasureWordsSimplified()
    {
        return strMeasureWordsSimplified;
    }

    public String getMeasureWordsTraditional()
    {
        return strMeasureWordsTraditional;
    }

    public String getWordType()
    {
        return strWordType;
    }

    public int getWordID()
    {
        return wordID;
    }

    public void setLinkedIDs(String IDs)
    {
        linkedIDs = IDs;
    }

    public void addLinkedID(String ID)
    {
        // Null and empty IDs are ignored, so no bare separator is added.
        if (ID == null || ID.length() == 0)
        {
            return;
        }

        // IDs are stored space-terminated here, e.g. "a " then "a b ".
        linkedIDs = linkedIDs + ID + " ";
    }

    /**
     * Appends TCStringUtils' encoded form of ID directly to linkedIDs.
     */
    public void addLinkedID(int ID)
    {
        linkedIDs = linkedIDs + TCStringUtils.encodedStringFromInt(ID);
    }

    public String getLinkedIDs()
    {
        return linkedIDs;
    }
    
    /**
     * Decodes each space-separated piece with TCStringUtils.intFromEncodedString. The array has
     * one slot per piece from split, pre-filled with -1, and empty pieces are skipped, so their
     * slots show up as trailing -1 values: "a  b " splits to "a", "", "b" and yields the decoded
     * a, the decoded b, then -1.
     */
    public int[] getLinkedIDsAsIntArray()
    {
        if (linkedIDs == null || linkedIDs.trim().length() == 0)
        {
            return new int[0];
        }
        else
        {
            // String.split drops trailing empty strings, so the space after the last ID adds no
            // slot.
            String[] IDs = linkedIDs.split(" ");
            int[] iIDs = new int[IDs.length];
            Arrays.fill(iIDs, -1);
            // Starts at -1 because it is incremented before each store, so the first ID lands in
            // slot 0.
            int cnt = -1;
            for (String ID : IDs)
            {
                if (ID.length() == 0)
                {
                    continue;
                }

                int iId = TCStringUtils.intFromEncodedString(ID);
                iIDs[++cnt] = iId;
            }
            
            return iIDs;
        }
    }

    /**
     * Abstract, so each subclass must define its own equality.
     */
    @Override
    public abstract boolean equals(Object o);

    @Override
    public String toString()
    {
        // Lists the ID, both scripts, both pinyin forms and the translation after Object's default
        // text; strPinyin is shown as stored, so it may be null until getPinyin runs.
        return super.toString() + "{" + wordID + ", " + strChineseSimplified + ", " + strChineseTraditional + ", " + strPinyin + ", " + strNumericPinyin + ", " + strTranslation + "}";
    }

    /**
     * Reduces any form to the single script it names first; unknown values give simplified.
     */
    public static int getPrimaryChineseType(int chineseType)
    {
        switch (chineseType)
        {
            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
            case CHINESE_FORM_SIMPLIFIED:
                return TCAbstractContent.CHINESE_FORM_SIMPLIFIED;

            case CHINESE_FORM_TRADITIONAL:
            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                return TCAbstractContent.CHINESE_FORM_TRADITIONAL;

            // Default to simplified for the other values.
            default:
                return TCAbstractContent.CHINESE_FORM_SIMPLIFIED;
        }
    }

    /**
     * Returns the script named second in a combined form, and -1 for the single forms and unknown
     * values, so callers must check for -1 before using the result as a form.
     */
    public static int getSecondaryChineseType(int chineseType)
    {
        switch (chineseType)
        {
            case CHINESE_FORM_TRADITIONAL_THEN_SIMPLIFIED:
                return TCAbstractContent.CHINESE_FORM_SIMPLIFIED;

            case CHINESE_FORM_SIMPLIFIED_THEN_TRADITIONAL:
                return TCAbstractContent.CHINESE_FORM_TRADITIONAL;

            default:
                return -1;
        }
    }
}
