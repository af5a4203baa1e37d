/*
 * Abstract binding for the start-test layout that exposes a bottom anchor view and an inner
 * preference FrameLayout. It holds the bindable StartTestViewModel that its subclass pushes into
 * the layout. Static factories inflate R.layout.fragment_start_test or bind an existing view of
 * it; the shorter overloads fill in the default binding component.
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

import ca.ixvanor.tpp22.R;
import ca.ixvanor.tpp22.viewmodel.StartTestViewModel;

public abstract class FragmentStartTestBinding extends ViewDataBinding {
  @NonNull
  public final View bottomAnchor;

  @NonNull
  public final FrameLayout innerPreferenceView;

  /**
   * Written only through the subclass's setViewModel and read back by getViewModel; stays null
   * until set.
   */
  @Bindable
  protected StartTestViewModel mViewModel;

  /**
   * The subclass supplies the views it mapped and its count of observable slots.
   */
  protected FragmentStartTestBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bottomAnchor, FrameLayout innerPreferenceView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomAnchor = bottomAnchor;
    this.innerPreferenceView = innerPreferenceView;
  }

  /**
   * Implementations store the model, mark it dirty and request a rebind.
   */
  public abstract void setViewModel(@Nullable StartTestViewModel viewModel);

  @Nullable
  public StartTestViewModel getViewModel() {
    // Returns whatever setViewModel last stored, or null if it was never called.
    return mViewModel;
  }

  @NonNull
  public static FragmentStartTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentStartTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Casts the inflated binding to this type. Inflation attaches to root only when attachToRoot
    // is true.
    return ViewDataBinding.<FragmentStartTestBinding>inflateInternal(inflater, R.layout.fragment_start_test, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentStartTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentStartTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root is returned unattached.
    return ViewDataBinding.<FragmentStartTestBinding>inflateInternal(inflater, R.layout.fragment_start_test, null, false, component);
  }

  @NonNull
  public static FragmentStartTestBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentStartTestBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_start_test.
    return (FragmentStartTestBinding)bind(component, view, R.layout.fragment_start_test);
  }
}
