/*
 * Builds the binding for the default fragment_content_detail layout, finding every view that has
 * an id once and handing it to the parent constructor. The static id map gives each view id a slot
 * in a 27-entry array. mapBindings fills that array by walking the view tree, and the private
 * constructor reads the slots by index and casts them. The layout has no variables or observed
 * fields, so the rebind cycle only moves a dirty flag: invalidateAll sets it, hasPendingBindings
 * reports it and executeBindings clears it.
 */
package com.quanetia.trainchinese.library.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.quanetia.trainchinese.library.R;

public class FragmentContentDetailBindingImpl extends FragmentContentDetailBinding {

    /**
     * Null, so mapBindings treats no child view as an included layout binding.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps a view id to its array slot. No id maps to slot 0, which the constructor reads as
        // the scroll view, and the highest slot, 26, sets the array size used below.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.detailFragmentLayout, 1);
        // Most ids come from the com.quanetia.trainchinese.ru R class and a few from the library R
        // class. Both must resolve to the same ids for mapBindings to find the views.
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.primaryContentDetailLayout, 2);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.listenButton, 3);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.cardSettingsLayout, 4);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailCardTextView, 5);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailModesTextView, 6);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.cardProgressBar, 7);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.trainingSettingsButton, 8);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.listsButton, 9);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.learnThisLayout, 10);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.learnThisButton, 11);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailNotesLayout, 12);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailNotesTextView, 13);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailNotesButton, 14);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.adBannerLayout, 15);
        // Slots 16 to 18 hold the tab controls that the Sw600dp maps lack, so every later view
        // sits three slots higher here; detailNoTabContents is 19 here and 16 there.
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailTabSegments, 16);
        sViewsWithIds.put(R.id.relatedTabSegment, 17);
        sViewsWithIds.put(R.id.charactersTabSegment, 18);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailNoTabContents, 19);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.measureWordsLayout, 20);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.otherDefinitionsLayout, 21);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailExamplesLayout, 22);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailListsLayout, 23);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailCharactersLayout, 24);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailContentPromotionsLayout, 25);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailSpinner, 26);
    }

    public FragmentContentDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 27 must stay one above the highest slot, 26, or the last views would not fit in the
        // array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast must match the view type at its slot, and the order must follow the parent
     * parameters. For example, slot 15, adBannerLayout, comes first because adBannerLayout is the
     * first view parameter.
     */
    private FragmentContentDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.ProgressBar) bindings[7]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.RadioButton) bindings[18]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[24]
            , (android.widget.LinearLayout) bindings[25]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[19]
            , (android.widget.Button) bindings[14]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (com.quanetia.trainchinese.library.view.TCScrollView) bindings[0]
            , (android.widget.ProgressBar) bindings[26]
            , (info.hoang8f.android.segmented.SegmentedGroup) bindings[16]
            , (android.widget.Button) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[9]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.LinearLayout) bindings[21]
            , (com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout) bindings[2]
            , (android.widget.RadioButton) bindings[17]
            , (android.widget.Button) bindings[8]
            );
        // Clears the tag the scroll view carried for the lookup; setRootTag then stores this
        // binding on the root so a later bind on that view finds it.
        this.detailScrollView.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, so the first executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock on this keeps the write from racing with executeBindings clearing the flag; bit
        // 0 is the only flag this layout uses, and it replaces the initial all-ones value.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reads the flag under the same lock; there are no child bindings to check.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
