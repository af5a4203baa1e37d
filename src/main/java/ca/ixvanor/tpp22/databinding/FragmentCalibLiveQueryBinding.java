/*
 * Declares the abstract binding for the fragment_calib_live_query layout, which carries one
 * variable: a wrapper whose LiveData the concrete subclass observes. It exposes no view fields.
 * The inflate and bind overloads pass this layout's resource to the data-binding runtime, which
 * returns the concrete implementation.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.R;

import com.parse.ParseObject;
import com.rendatia.parseutil.ParseLiveQueryEventLiveDataWrapper;

public abstract class FragmentCalibLiveQueryBinding extends ViewDataBinding {
  /**
   * Only the subclass's setLiveQueryData writes this field; null leaves every bound view in its
   * empty or false state.
   */
  @Bindable
  protected ParseLiveQueryEventLiveDataWrapper<ParseObject> mLiveQueryData;

  protected FragmentCalibLiveQueryBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * The concrete subclass stores the value, marks its dirty bit and requests a rebind.
   */
  public abstract void setLiveQueryData(
      @Nullable ParseLiveQueryEventLiveDataWrapper<ParseObject> liveQueryData);

  @Nullable
  public ParseLiveQueryEventLiveDataWrapper<ParseObject> getLiveQueryData() {
    return mLiveQueryData;
  }

  @NonNull
  public static FragmentCalibLiveQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCalibLiveQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The runtime inflates fragment_calib_live_query, attaching to root only when asked.
    return ViewDataBinding.<FragmentCalibLiveQueryBinding>inflateInternal(inflater, R.layout.fragment_calib_live_query, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCalibLiveQueryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCalibLiveQueryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller places the returned root.
    return ViewDataBinding.<FragmentCalibLiveQueryBinding>inflateInternal(inflater, R.layout.fragment_calib_live_query, null, false, component);
  }

  @NonNull
  public static FragmentCalibLiveQueryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCalibLiveQueryBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from fragment_calib_live_query.
    return (FragmentCalibLiveQueryBinding)bind(component, view, R.layout.fragment_calib_live_query);
  }
}
