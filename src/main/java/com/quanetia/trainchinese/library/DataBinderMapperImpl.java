/*
 * Maps inflated layouts to their data-binding classes for the one bound layout,
 * fragment_content_detail. A layout resource id is first translated to a local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP. getDataBinder then reads the root view's tag to choose the class for
 * the default, sw600dp or sw600dp-land variant. getLayoutId goes the other way, from tag string to
 * resource id. collectDependencies adds the base adapters mapper so that its bindings are looked
 * up as well.
 */
package com.quanetia.trainchinese.library;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quanetia.trainchinese.library.databinding.FragmentContentDetailBindingImpl;
import com.quanetia.trainchinese.library.databinding.FragmentContentDetailBindingSw600dpImpl;
import com.quanetia.trainchinese.library.databinding.FragmentContentDetailBindingSw600dpLandImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  public DataBinderMapperImpl() {
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for ids it does not hold, so any layout outside the table skips
    // straight to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTCONTENTDETAIL: {
          // The tag names the resource folder the layout was inflated from, so each screen
          // configuration gets its own binding class; an unrecognised tag fails fast instead of
          // returning null.
          if ("layout/fragment_content_detail_0".equals(tag)) {
            return new FragmentContentDetailBindingImpl(bindingComponent, view);
          }
          if ("layout-sw600dp-land/fragment_content_detail_0".equals(tag)) {
            return new FragmentContentDetailBindingSw600dpLandImpl(bindingComponent, view);
          }
          if ("layout-sw600dp/fragment_content_detail_0".equals(tag)) {
            return new FragmentContentDetailBindingSw600dpImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_content_detail is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Multi-root layouts have no entries here, so this overload only checks the first view's tag
    // and never returns a binding.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unknown tags map to 0, the same "no layout" value the SparseIntArray lookup gives.
    return tmpVal == null ? 0 : tmpVal;
  }

  public String convertBrIdToString(int localId) {
    // Returns null for any id other than 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static final int LAYOUT_FRAGMENTCONTENTDETAIL = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_content_detail, LAYOUT_FRAGMENTCONTENTDETAIL);
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/fragment_content_detail_0", R.layout.fragment_content_detail);
      // All three configuration tags resolve to the same resource id; only getDataBinder tells
      // them apart.
      sKeys.put("layout-sw600dp-land/fragment_content_detail_0", R.layout.fragment_content_detail);
      sKeys.put("layout-sw600dp/fragment_content_detail_0", R.layout.fragment_content_detail);
    }
  }
}
