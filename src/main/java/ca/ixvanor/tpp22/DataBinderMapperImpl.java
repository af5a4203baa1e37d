/*
 * Turns an inflated layout's root view into the matching generated binding object. A layout
 * resource id is first translated to a small local constant through INTERNAL_LAYOUT_ID_LOOKUP, and
 * the switch then checks the view's tag against the single tag accepted for that layout before
 * constructing the binding. getLayoutId runs the other way, from a tag string back to a resource
 * id, and convertBrIdToString maps the property ids declared in BR to their names.
 * collectDependencies returns one further mapper from the base adapters library alongside this
 * one.
 */
package ca.ixvanor.tpp22;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.databinding.FragmentAppPreferenceBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentCalibLiveQueryBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentCreateProfileBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentSelectProfileBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentStartTestBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentViewReportBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentViewResultsBindingImpl;
import ca.ixvanor.tpp22.databinding.FragmentVisualFieldBindingImpl;
import ca.ixvanor.tpp22.databinding.ResultsItemBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 is
   * kept to mean the layout does not belong to this mapper.
   */
  private static final int LAYOUT_FRAGMENTAPPPREFERENCE = 1;

  private static final int LAYOUT_FRAGMENTCALIBLIVEQUERY = 2;

  private static final int LAYOUT_FRAGMENTCREATEPROFILE = 3;

  private static final int LAYOUT_FRAGMENTSELECTPROFILE = 4;

  private static final int LAYOUT_FRAGMENTSTARTTEST = 5;

  private static final int LAYOUT_FRAGMENTVIEWREPORT = 6;

  private static final int LAYOUT_FRAGMENTVIEWRESULTS = 7;

  private static final int LAYOUT_FRAGMENTVISUALFIELD = 8;

  private static final int LAYOUT_RESULTSITEM = 9;

  /**
   * Capacity 9 matches the nine layouts put in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

  static {
    // Runs once when the class is initialised, so the table is full before any getDataBinder call
    // reads it.
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_app_preference, LAYOUT_FRAGMENTAPPPREFERENCE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_calib_live_query, LAYOUT_FRAGMENTCALIBLIVEQUERY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_create_profile, LAYOUT_FRAGMENTCREATEPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_select_profile, LAYOUT_FRAGMENTSELECTPROFILE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_start_test, LAYOUT_FRAGMENTSTARTTEST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_view_report, LAYOUT_FRAGMENTVIEWREPORT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_view_results, LAYOUT_FRAGMENTVIEWRESULTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_visual_field, LAYOUT_FRAGMENTVISUALFIELD);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.results_item, LAYOUT_RESULTSITEM);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields 0, which skips the whole block and falls through to return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is the only thing that tells which layout variant was inflated, so a view without
      // one cannot be bound and fails at once.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_FRAGMENTAPPPREFERENCE: {
          // Each layout accepts only its "_0" tag; for example layoutId R.layout.results_item maps
          // to 9, and any tag other than "layout/results_item_0" throws an
          // IllegalArgumentException that quotes the received tag.
          if ("layout/fragment_app_preference_0".equals(tag)) {
            return new FragmentAppPreferenceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_app_preference is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCALIBLIVEQUERY: {
          if ("layout/fragment_calib_live_query_0".equals(tag)) {
            return new FragmentCalibLiveQueryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_calib_live_query is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTCREATEPROFILE: {
          if ("layout/fragment_create_profile_0".equals(tag)) {
            return new FragmentCreateProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_create_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSELECTPROFILE: {
          if ("layout/fragment_select_profile_0".equals(tag)) {
            return new FragmentSelectProfileBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_select_profile is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSTARTTEST: {
          if ("layout/fragment_start_test_0".equals(tag)) {
            return new FragmentStartTestBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_start_test is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIEWREPORT: {
          if ("layout/fragment_view_report_0".equals(tag)) {
            return new FragmentViewReportBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_view_report is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVIEWRESULTS: {
          if ("layout/fragment_view_results_0".equals(tag)) {
            return new FragmentViewResultsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_view_results is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTVISUALFIELD: {
          if ("layout/fragment_visual_field_0".equals(tag)) {
            return new FragmentVisualFieldBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_visual_field is invalid. Received: " + tag);
        }
        case  LAYOUT_RESULTSITEM: {
          if ("layout/results_item_0".equals(tag)) {
            return new ResultsItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for results_item is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts not in the lookup table, since every known constant either returns
    // a binding or throws.
    return null;
  }

  /**
   * The multi-view form never builds a binding: it returns null for a null or empty array, and for
   * a known layout it only checks that the first view has a tag, throwing if it does not, before
   * returning null.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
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

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as a tag that is not in the table.
    if (tag == null) {
      return 0;
    }
    // The null check before unboxing avoids a NullPointerException for unknown tags, which map to
    // 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an absent key, so localId 1 gives "liveQueryData" while
    // localId 3 gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized for the one dependency mapper added next.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * The nested holder is initialised only on its first use, so the name table is built on the
   * first convertBrIdToString call; its keys 0 to 2 mirror the constants in BR.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "liveQueryData");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Keys are the same tag strings that getDataBinder compares against, and the values are resource
   * ids, so getLayoutId undoes the tag check for each of the nine layouts.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(9);

    static {
      sKeys.put("layout/fragment_app_preference_0", R.layout.fragment_app_preference);
      sKeys.put("layout/fragment_calib_live_query_0", R.layout.fragment_calib_live_query);
      sKeys.put("layout/fragment_create_profile_0", R.layout.fragment_create_profile);
      sKeys.put("layout/fragment_select_profile_0", R.layout.fragment_select_profile);
      sKeys.put("layout/fragment_start_test_0", R.layout.fragment_start_test);
      sKeys.put("layout/fragment_view_report_0", R.layout.fragment_view_report);
      sKeys.put("layout/fragment_view_results_0", R.layout.fragment_view_results);
      sKeys.put("layout/fragment_visual_field_0", R.layout.fragment_visual_field);
      sKeys.put("layout/results_item_0", R.layout.results_item);
    }
  }
}
