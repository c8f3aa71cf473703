/*
 * Edits the notes of the card whose word ID arrives as an intent extra. onStart looks the card up
 * in the shared TCCardStore and closes if it is missing. It fills the editor only on the first
 * load, so text typed before the activity was stopped is kept. Saving trims the text, stores it on
 * the card, updates the store and returns, under EXTRA_NOTES_ADDED, whether the notes are
 * non-empty.
 */
package com.quanetia.trainchinese.library.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.TCCardStore;

public class TCNotesActivity extends Activity implements TCPlatformContext {

    public static final String EXTRA_WORD_ID = "wordID";
    public static final String EXTRA_NOTES_ADDED = "notesAdded";
    private TCCard card;
    private EditText editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);
        this.editor = (EditText)this.findViewById(R.id.notes_activity_editor);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle bundle = this.getIntent().getExtras();
        // Assumes the intent has extras; a missing ID reads as 0.
        int wordID = bundle.getInt(EXTRA_WORD_ID);
        // Checked before the card is fetched again below, so it is true only on the first onStart.
        boolean firstLoad = (this.card == null);
        this.card = TCCardStore.getShared(this).getContentWithID(wordID);
        if(this.card == null) {
            this.finish();
            return;
        }
        if(firstLoad) {
            this.editor.setText(this.card.getNotes());
        }
        Button saveButton = (Button)this.findViewById(R.id.notes_activity_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndFinish();
            }
        });
    }

    private void saveAndFinish() {
        if(this.card != null) {
            // Leading and trailing whitespace is dropped before saving.
            String notes = this.editor.getText().toString().trim();
            this.card.setNotes(notes, true);
            TCCardStore.getShared(this).updateCard(this, this.card, true);
            Intent intent = new Intent();
            // For example, "  " trims to "" and reports false; clearing the notes still saves the
            // card.
            intent.putExtra(EXTRA_NOTES_ADDED, (notes.length() > 0));
            this.setResult(Activity.RESULT_OK, intent);
        }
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
