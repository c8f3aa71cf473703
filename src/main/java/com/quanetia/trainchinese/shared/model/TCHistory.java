/*
 * Keeps a most-recent-first list of up to 30 viewed items: searches, dictionary entries and cards.
 * Adding an item removes any equal earlier entry. The list is saved as one line per item: a
 * two-character type prefix followed by the query text or the word ID. readFromFile rebuilds the
 * list by appending each line at the bottom, so the saved order is kept.
 */
package com.quanetia.trainchinese.shared.model;

import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class TCHistory {

    /**
     * The cap is applied on every add, on read and on save.
     */
    private static final int MAX_ITEMS = 30;

    /**
     * Each prefix must stay exactly two characters, because readFromFile splits lines with
     * substring(0, 2).
     */
    private static final String SIMPLE_TYPE_QUERY = "Q:";
    private static final String SIMPLE_TYPE_DICTIONARY_ENTRY = "D:";
    private static final String SIMPLE_TYPE_CARD = "C:";

    private Vector<TCAbstractContent> items;


    public TCHistory() {
        items = new Vector<TCAbstractContent>();
    }


    public void clear() {
        if (items != null) {
            items.removeAllElements();
        }
    }


    public void addItem(TCAbstractContent content) {
        this.addItem(content, true);
    }


    /**
     * removeElement matches by equals, so repeating an equal query moves it rather than
     * duplicating it. The trim loop removes from the end: with 30 items and addToTop, the oldest
     * item at index 30 goes. With 30 items and addToTop false, the new item itself is removed,
     * unless it replaced an equal entry already in the list.
     */
    public void addItem(TCAbstractContent content, boolean addToTop) {
        int i;

        // If duplicate, remove the old occurrence first
        items.removeElement(content);

        // Add to top or bottom of list
        if (addToTop) {
            items.insertElementAt(content, 0);
        } else {
            items.addElement(content);
        }

        // Limit to MAX_ITEMS
        for (i = items.size(); i > MAX_ITEMS; i--) {
            items.removeElementAt(i - 1);
        }
    }


    public void addSimpleQuery(String query) {
        this.addSimpleQuery(query, true);
    }


    /**
     * Text containing Chinese goes into the simplified field; any other text goes into the
     * translation field. The tag is 0.
     */
    public void addSimpleQuery(String query, boolean addToTop) {
        boolean hasChinese = TCStringUtils.containsChinese(query);
        TCSearchQuery mockQuery = new TCSearchQuery(
                hasChinese ? query : null,
                null,
                null,
                !hasChinese ? query : null,
                null,
                0);
        this.addItem(mockQuery, addToTop);
    }


    /**
     * Returns the live Vector, so changes made through it bypass the cap and the duplicate
     * removal.
     */
    public Vector<TCAbstractContent> allItems() {
        return items;
    }


    /**
     * Existing items are kept and loaded items are appended after them. Up to 30 lines are read. A
     * line shorter than two characters or a non-numeric ID throws, and the method returns false;
     * items added before the failure stay in the list.
     */
    public boolean readFromFile(TCPlatformContext platformContext, String fileName) {
        try {
            String line;
            String type, id;
            int i;

            BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));

            TCDictionaryStore dictionaryStore = TCDictionaryStore.getShared(platformContext);
            TCCardStore cardStore = TCCardStore.getShared(platformContext);

            i = 0;
            // i counts lines read, including unknown prefixes and IDs that no store can resolve,
            // so fewer than 30 items may load.
            while (i < MAX_ITEMS && (line = bufferedReader.readLine()) != null) {
                i++;
                type = line.substring(0, 2);
                id = line.substring(2);
                if (type.equals(SIMPLE_TYPE_QUERY)) {
                    addSimpleQuery(id, false);
                } else if (type.equals(SIMPLE_TYPE_DICTIONARY_ENTRY)) {
                    TCAbstractContent content = dictionaryStore.getContentWithID(Integer.parseInt(id));
                    if (content != null) {
                        addItem(content, false);
                    }
                } else if (type.equals(SIMPLE_TYPE_CARD)) {
                    TCAbstractContent content = cardStore.getContentWithID(Integer.parseInt(id));
                    if (content != null) {
                        addItem(content, false);
                    }
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    public boolean saveToFile(String fileName) {
        try {
            int i = 0;
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
            Iterator<TCAbstractContent> iterator = items.iterator();
            while (iterator.hasNext()) {
                TCAbstractContent item = iterator.next();
                i++;
                if (i > MAX_ITEMS) {
                    break;
                }
                // The query text is the first non-null field, in the order simplified,
                // traditional, pinyin, numeric pinyin, translation. This matches where
                // addSimpleQuery puts the text. A query with every field null is skipped.
                if (item instanceof TCSearchQuery) {
                    String query = null;

                    // Determine existing query
                    for (String str : new String[] { item.getChineseSimplified(), item.getChineseTraditional(), item.getPinyin(), item.getNumericPinyin(), item.getTranslation() }) {
                        if (str != null) {
                            query = str;
                            break;
                        }
                    }

                    if (query != null) {
                        bufferedWriter.write(SIMPLE_TYPE_QUERY + query + "\n");
                    }

                } else if (item instanceof TCDictionaryEntry) {
                    bufferedWriter.write(SIMPLE_TYPE_DICTIONARY_ENTRY + item.getWordID() + "\n");
                } else if (item instanceof TCCard) {
                    bufferedWriter.write(SIMPLE_TYPE_CARD + ((TCCard) item).getWordID() + "\n");
                }
            }
            bufferedWriter.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

}
