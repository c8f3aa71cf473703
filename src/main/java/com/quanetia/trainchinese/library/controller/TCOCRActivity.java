/*
 * Turns a tips link at the end of a TextView into a clickable span that opens a scrollable help
 * dialog. The link text comes from a string resource and is matched only at the end of the view's
 * text. A click inflates the given layout into a ScrollView inside a themed AlertDialog, widens
 * the dialog window to full width once it is shown, and wires the layout's close button to dismiss
 * it.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetia.trainchinese.library.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TCOCRActivity extends Activity {

    /**
     * Draws the link white and underlined. Its getUrl and onClick do nothing here, so each use
     * supplies its own onClick.
     */
    class HintClickableSpan extends ClickableSpan {

        public String getUrl() {
            return "";
        }

        public void onClick(View w) {
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(0xffffffff);
            tp.setUnderlineText(true);
        }
    }

    public void linkifyTextViewWithLinkToTips(TextView view, final int titleResourceId, final int layoutResourceId) {
        CharSequence text = view.getText();
        // The resource text is used as a regular expression, and "$" anchors it to the end, so
        // only a trailing occurrence becomes a link.
        Matcher matcher = Pattern.compile(getString(R.string.ocr_tips_link) + "$").matcher(text);
        if (matcher != null && matcher.find()) {
            Spannable spannable = new SpannableStringBuilder(text);
            spannable.setSpan(new HintClickableSpan () {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TCOCRActivity.this, R.style.Theme_Dialog_TrainChinese)).
                            setCustomTitle(null).setTitle(getString(titleResourceId));
                    // The inflated layout is expected to contain R.id.button_close; the close
                    // listener below is attached to that view.
                    ViewGroup vg = (ViewGroup) LayoutInflater.from(TCOCRActivity.this).inflate(layoutResourceId, null);
                    ScrollView scrollView = new ScrollView(TCOCRActivity.this);
                    scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    scrollView.addView(vg);
                    final Dialog dialog = builder.setCancelable(true).setView(scrollView).create();
                    dialog.show();
                    // The width and height are changed after show(), on a copy of the window's
                    // current attributes, so its other attributes stay as they were.
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    Window dialogWindow = dialog.getWindow();
                    wmlp.copyFrom(dialogWindow.getAttributes());
                    wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    dialogWindow.setAttributes(wmlp);
                    View viewCloseButton = vg.findViewById(R.id.button_close);
                    viewCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            // A transparent highlight hides the coloured flash when the link is tapped.
            view.setHighlightColor(android.graphics.Color.TRANSPARENT);
            view.setText(spannable, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
