/*
 * Acts as the data-binding mapper for this module but binds no layouts of its own. The layout and
 * tag tables are empty, so both getDataBinder overloads return null and getLayoutId returns 0 for
 * any tag. Only BR id 0 maps to a name. The mapper that collectDependencies returns from the
 * base-adapters library is the one further lookups are passed to.
 */
package com.callator.youyizhuan;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Empty and never filled, so get() returns the default 0 for every layout id and the tag checks
   * below never throw.
   */
  private static final SparseIntArray tagRequiredIds;

  static  {
    tagRequiredIds = new SparseIntArray(0);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (tagRequiredIds.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIdHolder.layoutIds.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // Null or empty arrays return early, so views[0] is never read on them.
    if (views == null || views.length == 0) {
      return null;
    }
    if (tagRequiredIds.get(layoutId) > 0) {
      if (views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int id) {
    return BrIdHolder.brNames.get(id);
  }

  private static class BrIdHolder {
    static final SparseArray<String> brNames;
    
    static  {
      // Id 0 is the only entry; convertBrIdToString returns null for any other id.
      brNames = new SparseArray<String>(1);
      brNames.put(0, "_all");
    }
  }

  private static class LayoutIdHolder {
    static final HashMap<String, Integer> layoutIds;
    
    static  {
      layoutIds = new HashMap<String, Integer>(0);
    }
  }
}
