/*
 * A search text treated as content, so it can sit in the history beside dictionary entries and
 * cards. It always uses ID -1, and equality compares its five text fields.
 */
package com.quanetia.trainchinese.shared.model;

public class TCSearchQuery extends TCAbstractContent {

    public int tag;


    public TCSearchQuery(String strChineseSimplified, String strChineseTraditional, String strPinyin, String strNumericPinyin, String strTranslation, int tag) {
        super(-1, strChineseSimplified, strChineseSimplified, strChineseTraditional, strPinyin, strNumericPinyin, strTranslation, null, null);
        this.tag = tag;
    }


    /**
     * Fields are compared position by position, and a null field matches only null. The tag is
     * ignored, so two queries with the same text but different tags are equal. This is what lets
     * history replace a repeated search.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TCSearchQuery)) {
            return false;
        }
        TCSearchQuery anotherQuery = (TCSearchQuery) obj;
        String[] anotherStrings = { anotherQuery.strChineseSimplified, anotherQuery.getChineseTraditional(), anotherQuery.getPinyin(), anotherQuery.getNumericPinyin(), anotherQuery.getTranslation() };
        int i = 0;
        for (String str : new String[] { strChineseSimplified, strChineseTraditional, strPinyin, strNumericPinyin, strTranslation }) {
            if (str == null) {
                if (anotherStrings[i] != null) {
                    return false;
                }
            } else if (!str.equals(anotherStrings[i])) {
                return false;
            }
            i++;
        }
        return true;
    }

}
