/*
 * One scored search hit: a byte offset plus its ranking data. The stub only stores its score and
 * adjusts it through addToBonusOrPenalty. The public constants name score weights. compareTo
 * orders stubs so that higher scores come first in an ascending sort.
 */
package com.quanetia.trainchinese.shared.model;

public class TCSearchStub implements Comparable<Object> {

    public static final int kTCContentSearchResultBonusExact = 300;
    public static final int kTCContentSearchResultBonusClose = 200;
    public static final int kTCContentSearchResultBonusFirst = 100;
    public static final int kTCContentSearchResultBonusBasicTranslationMeasureWord = 600;
    public static final int kTCContentSearchResultBonusBasic = 1000;
    public static final int kTCContentSearchResultBonusPinyinFrequencyMultiplier = 10;
    public static final int kTCContentSearchResultBonusTranslationFrequencyMultiplier = 40;
    public static final int kTCContentSearchResultBonusChineseFrequencyMultiplier = 1;
    public static final int kTCContentSearchResultPenaltyPerChineseChar = 5;
    public static final int kTCContentSearchResultPenaltyForPartialComponent = 300;
    public static final int kTCContentSearchResultExtraBonusOrdered = 205;

    /**
     * Package-private so other classes in the package can read the ranking data directly.
     */
    int bonusOrPenalty;
    int byteOffset;
    int sortLength;
    int componentIndex;
    int frequency;
    int occurrences;
    int languages;


    public TCSearchStub(int byteOffset, int sortLength, int componentIndex, int frequency, int occurrences, int bonusOrPenalty, int languages) {
        this.byteOffset = byteOffset;
        this.sortLength = sortLength;
        this.componentIndex = componentIndex;
        this.frequency = frequency;
        this.occurrences = occurrences;
        this.bonusOrPenalty = bonusOrPenalty;
        this.languages = languages;
    }


    /**
     * A negative value lowers the score, which is how a penalty is applied.
     */
    public void addToBonusOrPenalty(int extraBonus) {
        this.bonusOrPenalty += extraBonus;
    }


    // Higher bonus sorts first
    public int compareTo(Object stub) {
        if (!(stub instanceof TCSearchStub)) {
            return 0;
        } else {
            int cOB = ((TCSearchStub) stub).bonusOrPenalty;
            return cOB > this.bonusOrPenalty ? 1 : (cOB < this.bonusOrPenalty ? -1 : 0);
        }
    }


    public String toString() {
        return super.toString() + "{ offset: " + byteOffset + "; bonusOrPenalty: " + bonusOrPenalty + " }";

    }

}
