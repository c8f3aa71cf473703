/*
 * Shows a popup of Chinese words, pinyin or translations passed in as intent extras, and hands a
 * chosen search text back to the caller. onStart reads the extras once and builds "search all" and
 * "copy" actions from the joined text unless they are hidden. It then adds one row per Chinese
 * string, holding stroke views, an optional play button, a search button and the pinyin with the
 * same index. With no Chinese strings it lists pinyin buttons or, failing that, translation
 * buttons. Every button closes the activity, either through finishWithSearchText, which returns
 * the text under the "text" extra, or after copying to the clipboard.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.android.TCFonts;
import com.quanetia.trainchinese.library.view.TCHanziAnimation;
import com.quanetia.trainchinese.library.view.TCHanziView;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.HanziIndex;
import com.quanetia.trainchinese.shared.model.TCHanziResult;
import com.quanetia.trainchinese.shared.model.TCUser;
import com.quanetia.trainchinese.shared.utils.TCStringUtils;

import java.util.ArrayList;

public class TCDetailPopupActivity extends Activity implements TCPlatformContext {

    /**
     * The arrays are parallel: pinyinStrings[i] is shown in the row for chineseStrings[i], so when
     * both are given the pinyin array needs at least as many entries as the Chinese one.
     */
    private String[] chineseStrings;
    private String[] pinyinStrings;
    private String[] translationStrings;
    /**
     * onStart runs again each time the activity comes back to the foreground; this flag keeps rows
     * and listeners from being added a second time.
     */
    private boolean loaded = false;

    public static final String EXTRA_CHINESE_STRINGS = "chineses";
    public static final String EXTRA_PINYIN_STRINGS = "pinyins";
    public static final String EXTRA_TRANSLATION_STRINGS = "translations";
    public static final String EXTRA_HIDE_ACTIONS = "hide-actions";
    public static final String EXTRA_SEARCH_QUERY_TAIL = "search-query-tail";
    public static final String EXTRA_HANZI_MODE = "hanzi-mode";

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_popup_activity);
        this.layout = (LinearLayout) findViewById(R.id.detail_popup_activity_scroll_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        // Without extras nothing is read or built, and the scroll layout stays empty.
        if(extras == null) return;

        if(this.loaded) return;
        this.loaded = true;

        this.chineseStrings = extras.getStringArray(EXTRA_CHINESE_STRINGS);
        this.pinyinStrings = extras.getStringArray(EXTRA_PINYIN_STRINGS);
        this.translationStrings = extras.getStringArray(EXTRA_TRANSLATION_STRINGS);
        boolean hideActions = extras.getBoolean(EXTRA_HIDE_ACTIONS, false);
        String tail = extras.getString(EXTRA_SEARCH_QUERY_TAIL);
        final String searchQueryTail;
        // A missing tail becomes empty so that the search text built from chinese +
        // searchQueryTail never ends in "null".
        if(tail == null) searchQueryTail = ""; else searchQueryTail = tail;
        // getInt gives 0 when the extra is absent; the value is only passed through to
        // HanziIndex.searchHanzi.
        int hanziMode = extras.getInt(EXTRA_HANZI_MODE);

        Button searchAllButton = (Button)findViewById(R.id.detail_popup_activity_button_search_all);
        Button copyAllButton = (Button)findViewById(R.id.detail_popup_activity_button_copy_all);

        if(hideActions) {
            searchAllButton.setVisibility(View.GONE);
            copyAllButton.setVisibility(View.GONE);
        } else {
            // Uses the first array that is present: Chinese is joined with no separator, pinyin
            // and translations with spaces. The copy label below reads allText's length, so
            // showing the actions needs at least one of the three arrays.
            String allText = null;
            if(this.chineseStrings != null) {
                allText = this.join(this.chineseStrings, "");
            } else if(this.pinyinStrings != null) {
                allText = this.join(this.pinyinStrings, " ");
            } else if(this.translationStrings != null) {
                allText = this.join(this.translationStrings, " ");
            }
            // Check if no chinese is added, then can only use pinyin to search, so need to convert it to numeric.
            if(this.chineseStrings == null && this.pinyinStrings != null && !TCStringUtils.containsZhuyin(allText)) {
                allText = TCStringUtils.getNumericFromPinyin(allText);
            }

            final String allTextToUse;

            searchAllButton.setText(R.string.search_all);
            // A final copy of the text, so the click listeners can capture it.
            allTextToUse = allText;
            searchAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithSearchText(allTextToUse);
                }
            });
            String copyDisplayText = allText;
            // Labels longer than four characters are cut to their first three plus "...". For
            // example, 你好世界吗 (5) becomes 你好世..., while a four-character text is shown whole.
            if(allText.length() > 4) {
                copyDisplayText = allText.substring(0, 3) + "...";
            }
            copyAllButton.setText(this.getString(R.string.copy_format, copyDisplayText));
            copyAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Below API 11 only android.text.ClipboardManager exists; later versions put a
                    // plain-text ClipData labelled "trainchinese" on the primary clip.
                    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)TCDetailPopupActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(allTextToUse);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)TCDetailPopupActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("trainchinese", allTextToUse);
                        clipboard.setPrimaryClip(clip);
                    }
                    // Copying sets no result, so the caller gets the default RESULT_CANCELED.
                    TCDetailPopupActivity.this.finish();
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Converts 100 dp to pixels for the current screen, e.g. 200 px at density 2.0; each
        // character view is a square of this size.
        int hanziSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, this.getResources().getDisplayMetrics());
        int detailSpeed = TCUser.getShared(this).getAnimationSpeed();
        if(this.chineseStrings != null) {
            // Starts at -1 and is increased first thing in the loop, so it equals the position of
            // the current string when it indexes pinyinStrings.
            int index = -1;
            for(String chinese : chineseStrings) {
                // First row: character animators
                index ++;
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                ArrayList<TCHanziView> hanziViews = new ArrayList<TCHanziView>();
                boolean canDraw = false;
                char[] chars = chinese.toCharArray();
                for(char aChar : chars) {
                    String text = aChar + "";
                    // Characters that are not Chinese, such as punctuation or Latin letters, get
                    // no view and don't affect canDraw.
                    if(!TCStringUtils.containsChinese(text)) continue;
                    TCHanziAnimation animation = null;
                    TCHanziResult hanzi = HanziIndex.shared.searchHanzi(text, hanziMode);
                    if(hanzi != null) {
                        animation = new TCHanziAnimation(this, hanzi, 0);
                    } else {
                        // No hanzi found. Create one with only the text.
                        hanzi = new TCHanziResult(text);
                        animation = new TCHanziAnimation(this, hanzi, 0);
                    }

                    TCHanziView hanziView = new TCHanziView(this, animation, detailSpeed);
                    hanziView.setLayoutParams(new LinearLayout.LayoutParams(hanziSize, hanziSize));
                    row.addView(hanziView);
                    hanziViews.add(hanziView);
                    // Works as canDraw |= canAnimate(): it becomes true once any character in the
                    // row can animate, and only then is a play button added.
                    if(canDraw || animation.canAnimate()) canDraw = true;
                }
                // The spacer has weight 1, so it takes the free width and pushes the buttons after
                // it to the right end of the row.
                View spacer = new View(this);
                spacer.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1));
                row.addView(spacer);
                if(canDraw) {
                    this.createPlayButton(hanziViews, inflater, row);
                }
                // createSearchButton trims this text when clicked, so an empty or whitespace tail
                // leaves just the word.
                this.createSearchButton(chinese + searchQueryTail, inflater, row);
                if(this.pinyinStrings != null) {
                    this.createTextButton(this.pinyinStrings[index], inflater, TCFonts.primaryLatinTypeface(this), row, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads the label from the clicked button rather than from the array.
                            // Tone-marked pinyin is converted to numeric form, while zhuyin is
                            // searched as it is.
                            String pinyin = ((Button) view).getText().toString();
                            if(!TCStringUtils.containsZhuyin(pinyin)) {
                                pinyin = TCStringUtils.getNumericFromPinyin(pinyin);
                            }
                            TCDetailPopupActivity.this.finishWithSearchText(pinyin);
                        }
                    });
                }
                this.layout.addView(row);
            }
        } else {
            // Without Chinese, pinyin takes priority over translations, and buttons go straight
            // into the scroll layout with no rows.
            if(this.pinyinStrings != null) {
                for(String pinyin : this.pinyinStrings) {
                    this.createTextButton(pinyin, inflater, TCFonts.primaryLatinTypeface(this), this.layout, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String pinyin = ((Button) view).getText().toString();
                            if(!TCStringUtils.containsZhuyin(pinyin)) {
                                pinyin = TCStringUtils.getNumericFromPinyin(pinyin);
                            }
                            TCDetailPopupActivity.this.finishWithSearchText(pinyin);
                        }
                    });
                }
            } else if(this.translationStrings != null) {
                for(String translation : this.translationStrings) {
                    this.createTextButton(translation, inflater, TCFonts.secondaryLatinTypeface(this), this.layout, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String text = ((Button) view).getText().toString();
                            TCDetailPopupActivity.this.finishWithSearchText(text);
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds a button that starts the animation on every character view of one row at the same time.
     */
    private void createPlayButton(final ArrayList<TCHanziView> hanziViews, LayoutInflater inflater, ViewGroup parent) {
        ImageButton button = (ImageButton)inflater.inflate(R.layout.detail_popup_play_button, parent, false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(TCHanziView view1 : hanziViews) {
                    view1.startAnimating();
                }
            }
        });
        parent.addView(button);
    }

    /**
     * The text is captured when the button is built and trimmed only on click.
     */
    private void createSearchButton(final String text, LayoutInflater inflater, ViewGroup parent) {
        final TCDetailPopupActivity parentActivity = this;
        ImageButton searchButton = (ImageButton)inflater.inflate(R.layout.detail_popup_search_button, parent, false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parentActivity.finishWithSearchText(text.trim());
            }
        });
        parent.addView(searchButton);
    }

    /**
     * Inflates a button with parent for layout params but attaches it only through the explicit
     * addView, so it is added exactly once.
     */
    private void createTextButton(String text, LayoutInflater inflater, Typeface font, ViewGroup parent, View.OnClickListener listener) {
        Button button = (Button)inflater.inflate(R.layout.detail_popup_pinyin_button, parent, false);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setTypeface(font);
        parent.addView(button);
    }

    /**
     * Appends the separator after every element and then trims the whole string, which removes the
     * trailing separator. For example, {"ni3","hao3"} with " " gives "ni3 hao3 " and then "ni3
     * hao3"; an empty array gives "".
     */
    private String join(String[] strings, String separator) {
        StringBuffer buffer = new StringBuffer();
        for(String string : strings) {
            buffer.append(string);
            buffer.append(separator);
        }
        return buffer.toString().trim();
    }

    /**
     * Callers read the chosen text from the "text" extra of the RESULT_OK intent.
     */
    private void finishWithSearchText(String text) {
        Intent intent = new Intent();
        intent.putExtra("text", text);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    public String getLanguageCode() {
        return this.getString(R.string.language_code);
    }

    @Override
    public Context getAndroidContext() {
        return this;
    }

}
