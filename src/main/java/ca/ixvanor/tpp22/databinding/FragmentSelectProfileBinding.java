/*
 * Abstract binding for the profile-selection layout that exposes its create-profile button,
 * profile RecyclerView and SearchView as final fields. It declares no bindable variable, so a
 * subclass has no view model to set. Static factories either inflate
 * R.layout.fragment_select_profile or bind an existing view of that layout; the shorter overloads
 * pass the default binding component on to the deprecated variants.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import ca.ixvanor.tpp22.R;

public abstract class FragmentSelectProfileBinding extends ViewDataBinding {
  @NonNull
  public final Button createNewProfile;

  @NonNull
  public final RecyclerView profilesRecyclerView;

  @NonNull
  public final SearchView searchView;

  /**
   * Stores the views found by the subclass; _localFieldCount is how many observable slots the base
   * class reserves.
   */
  protected FragmentSelectProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button createNewProfile, RecyclerView profilesRecyclerView, SearchView searchView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createNewProfile = createNewProfile;
    this.profilesRecyclerView = profilesRecyclerView;
    this.searchView = searchView;
  }

  /**
   * Inflates into root and attaches to it only when attachToRoot is true.
   */
  @NonNull
  public static FragmentSelectProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSelectProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding cast to this type.
    return ViewDataBinding.<FragmentSelectProfileBinding>inflateInternal(inflater, R.layout.fragment_select_profile, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSelectProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSelectProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false for attaching, so the returned root has no parent.
    return ViewDataBinding.<FragmentSelectProfileBinding>inflateInternal(inflater, R.layout.fragment_select_profile, null, false, component);
  }

  /**
   * Binds a view that is already inflated instead of creating a new one.
   */
  @NonNull
  public static FragmentSelectProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSelectProfileBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view coming from fragment_select_profile.
    return (FragmentSelectProfileBinding)bind(component, view, R.layout.fragment_select_profile);
  }
}
