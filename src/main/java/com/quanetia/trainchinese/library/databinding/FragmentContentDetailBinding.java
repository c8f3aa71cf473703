/*
 * Declares the typed view references shared by the content-detail layout variants, plus the static
 * entry points that create a binding for R.layout.fragment_content_detail. inflate and bind pass
 * that layout id to the ViewDataBinding helpers, and they return a concrete subclass. That
 * subclass finds each view once, casts it and passes it to the protected constructor, which stores
 * it in a final public field. Callers then reach views through these fields instead of looking
 * them up again. Some fields, the tab views among them, are left null by some subclasses, so code
 * using them must check for null first.
 */
package com.quanetia.trainchinese.library.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.quanetia.trainchinese.library.R;
import com.quanetia.trainchinese.library.view.TCAbstractContentDetailLayout;
import com.quanetia.trainchinese.library.view.TCScrollView;

import info.hoang8f.android.segmented.SegmentedGroup;

public abstract class FragmentContentDetailBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout adBannerLayout;
    @NonNull
    public final ProgressBar cardProgressBar;
    @NonNull
    public final LinearLayout cardSettingsLayout;
    /**
     * The Sw600dp subclasses pass null here because their id maps have no entry for this view.
     */
    @Nullable
    public final RadioButton charactersTabSegment;
    @NonNull
    public final TextView detailCardTextView;
    @NonNull
    public final LinearLayout detailCharactersLayout;
    @NonNull
    public final LinearLayout detailContentPromotionsLayout;
    @NonNull
    public final LinearLayout detailExamplesLayout;
    @NonNull
    public final LinearLayout detailFragmentLayout;
    @NonNull
    public final LinearLayout detailListsLayout;
    @NonNull
    public final TextView detailModesTextView;
    @NonNull
    public final TextView detailNoTabContents;
    @NonNull
    public final Button detailNotesButton;
    @NonNull
    public final LinearLayout detailNotesLayout;
    @NonNull
    public final TextView detailNotesTextView;
    /**
     * Filled from slot 0 of the subclasses' binding array, which no id in their maps points to,
     * rather than from an id lookup.
     */
    @NonNull
    public final TCScrollView detailScrollView;
    @NonNull
    public final ProgressBar detailSpinner;
    /**
     * Null in the Sw600dp subclasses, so guard any use of the segment control.
     */
    @Nullable
    public final SegmentedGroup detailTabSegments;
    @NonNull
    public final Button learnThisButton;
    @NonNull
    public final LinearLayout learnThisLayout;
    @NonNull
    public final Button listenButton;
    @NonNull
    public final Button listsButton;
    @NonNull
    public final LinearLayout measureWordsLayout;
    @NonNull
    public final LinearLayout otherDefinitionsLayout;
    @NonNull
    public final TCAbstractContentDetailLayout primaryContentDetailLayout;
    /**
     * The Sw600dp subclasses also pass null for this view, so check it before use on those
     * layouts.
     */
    @NonNull
    public final RadioButton relatedTabSegment;
    @NonNull
    public final Button trainingSettingsButton;

    /**
     * Only subclasses call this, with views already found and cast. Each argument lands in the
     * same-named field, so argument order must match the parameter list exactly. _localFieldCount
     * tells the base class how many observable fields to track, and every subclass shown passes 0.
     */
    protected FragmentContentDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
        LinearLayout adBannerLayout, ProgressBar cardProgressBar, LinearLayout cardSettingsLayout,
        RadioButton charactersTabSegment, TextView detailCardTextView,
        LinearLayout detailCharactersLayout, LinearLayout detailContentPromotionsLayout,
        LinearLayout detailExamplesLayout, LinearLayout detailFragmentLayout,
        LinearLayout detailListsLayout, TextView detailModesTextView, TextView detailNoTabContents,
        Button detailNotesButton, LinearLayout detailNotesLayout, TextView detailNotesTextView,
        TCScrollView detailScrollView, ProgressBar detailSpinner, SegmentedGroup detailTabSegments,
        Button learnThisButton, LinearLayout learnThisLayout, Button listenButton,
        Button listsButton, LinearLayout measureWordsLayout, LinearLayout otherDefinitionsLayout,
        TCAbstractContentDetailLayout primaryContentDetailLayout, RadioButton relatedTabSegment,
        Button trainingSettingsButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.adBannerLayout = adBannerLayout;
        this.cardProgressBar = cardProgressBar;
        this.cardSettingsLayout = cardSettingsLayout;
        this.charactersTabSegment = charactersTabSegment;
        this.detailCardTextView = detailCardTextView;
        this.detailCharactersLayout = detailCharactersLayout;
        this.detailContentPromotionsLayout = detailContentPromotionsLayout;
        this.detailExamplesLayout = detailExamplesLayout;
        this.detailFragmentLayout = detailFragmentLayout;
        this.detailListsLayout = detailListsLayout;
        this.detailModesTextView = detailModesTextView;
        this.detailNoTabContents = detailNoTabContents;
        this.detailNotesButton = detailNotesButton;
        this.detailNotesLayout = detailNotesLayout;
        this.detailNotesTextView = detailNotesTextView;
        this.detailScrollView = detailScrollView;
        this.detailSpinner = detailSpinner;
        this.detailTabSegments = detailTabSegments;
        this.learnThisButton = learnThisButton;
        this.learnThisLayout = learnThisLayout;
        this.listenButton = listenButton;
        this.listsButton = listsButton;
        this.measureWordsLayout = measureWordsLayout;
        this.otherDefinitionsLayout = otherDefinitionsLayout;
        this.primaryContentDetailLayout = primaryContentDetailLayout;
        this.relatedTabSegment = relatedTabSegment;
        this.trainingSettingsButton = trainingSettingsButton;
    }

    /**
     * Delegates to the four-argument overload, using the process-wide default component held by
     * DataBindingUtil.
     */
    @NonNull
    public static FragmentContentDetailBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * inflateInternal inflates R.layout.fragment_content_detail against root, adds it to root when
     * attachToRoot is true, and returns the binding built for whichever resource variant of the
     * layout was chosen.
     */
    @NonNull
    @Deprecated
    public static FragmentContentDetailBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentContentDetailBinding>inflateInternal(inflater, R.layout.fragment_content_detail, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the returned root view still has to be attached by the caller.
     */
    @NonNull
    public static FragmentContentDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Same as the four-argument form with root null and attachToRoot false.
     */
    @NonNull
    @Deprecated
    public static FragmentContentDetailBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentContentDetailBinding>inflateInternal(inflater, R.layout.fragment_content_detail, null, false, component);
    }

    /**
     * The view must be the root of an inflated fragment_content_detail layout for the lookup by
     * layout id to match.
     */
    public static FragmentContentDetailBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static FragmentContentDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast is needed because the base bind returns a general ViewDataBinding.
        return (FragmentContentDetailBinding)bind(component, view, R.layout.fragment_content_detail);
    }
}
