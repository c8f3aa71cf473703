/*
 * Builds the binding for the Sw600dp landscape variant of fragment_content_detail, which, like the
 * portrait Sw600dp variant, has no tab controls. Its static id map puts 23 views in slots 1 to 23
 * of a 24-entry array filled by mapBindings. The private constructor casts each slot into place
 * and passes null for the three tab fields. The rebind cycle is a single dirty flag that
 * invalidateAll sets, hasPendingBindings reads and executeBindings clears.
 */
package com.quanetia.trainchinese.library.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.quanetia.trainchinese.library.R;

public class FragmentContentDetailBindingSw600dpLandImpl extends FragmentContentDetailBinding {

    /**
     * Null, so no child of the tree is treated as an included binding.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Same ids as the portrait Sw600dp map; only the order of detailCharactersLayout and
        // detailContentPromotionsLayout differs.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.detailFragmentLayout, 1);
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
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailNoTabContents, 16);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.measureWordsLayout, 17);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.otherDefinitionsLayout, 18);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailExamplesLayout, 19);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailListsLayout, 20);
        // Characters take slot 21 and promotions slot 22 here, and the constructor reads them in
        // that order.
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailCharactersLayout, 21);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailContentPromotionsLayout, 22);
        sViewsWithIds.put(com.quanetia.trainchinese.ru.R.id.detailSpinner, 23);
    }

    public FragmentContentDetailBindingSw600dpLandImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array needs 24 entries: slots 1 to 23 from the map plus slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private FragmentContentDetailBindingSw600dpLandImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Nulls go to charactersTabSegment, detailTabSegments and relatedTabSegment, since this
        // map holds none of them. For example, detailNoTabContents comes from slot 16 here but
        // from slot 19 in the default binding.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.ProgressBar) bindings[7]
            , (android.widget.LinearLayout) bindings[4]
            , null
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[16]
            , (android.widget.Button) bindings[14]
            , (android.widget.LinearLayout) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (com.quanetia.trainchinese.library.view.TCScrollView) bindings[0]
            , (android.widget.ProgressBar) bindings[23]
            , null
            , (android.widget.Button) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[9]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[18]
            , (com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout) bindings[2]
            , null
            , (android.widget.Button) bindings[8]
            );
        // Clears the scroll view's lookup tag and records this binding on the root view.
        this.detailScrollView.setTag(null);
        setRootTag(root);
        // Starts dirty, so a rebind is scheduled right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Synchronized with executeBindings so a set and a clear cannot interleave.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true while any dirty bit is set.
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
