/*
 * Declares the abstract data-binding contract for the fragment_app_preference layout: one
 * FrameLayout child and a view-model variable whose setter a concrete subclass supplies. Every
 * static inflate and bind overload hands this layout's resource to the data-binding runtime. The
 * runtime then returns the concrete implementation registered for that layout.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.AppPreferenceViewModel;
import ca.ixvanor.tpp22.R;

public abstract class FragmentAppPreferenceBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout innerPreferenceView;

  /**
   * Only the subclass's setViewModel writes this field; getViewModel and the subclass's binding
   * pass read it.
   */
  @Bindable
  protected AppPreferenceViewModel mViewModel;

  protected FragmentAppPreferenceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout innerPreferenceView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.innerPreferenceView = innerPreferenceView;
  }

  public abstract void setViewModel(@Nullable AppPreferenceViewModel viewModel);

  @Nullable
  public AppPreferenceViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentAppPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAppPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The runtime inflates fragment_app_preference, attaching to root only when asked, and builds
    // the matching binding class.
    return ViewDataBinding.<FragmentAppPreferenceBinding>inflateInternal(inflater, R.layout.fragment_app_preference, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAppPreferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAppPreferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller places the returned root.
    return ViewDataBinding.<FragmentAppPreferenceBinding>inflateInternal(inflater, R.layout.fragment_app_preference, null, false, component);
  }

  @NonNull
  public static FragmentAppPreferenceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAppPreferenceBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view; the cast holds only for a view inflated from
    // fragment_app_preference.
    return (FragmentAppPreferenceBinding)bind(component, view, R.layout.fragment_app_preference);
  }
}
