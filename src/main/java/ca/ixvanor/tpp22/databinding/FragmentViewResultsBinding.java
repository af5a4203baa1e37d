/*
 * Abstract binding for the results layout that exposes a results RecyclerView and holds a bindable
 * ResultsViewModel for the layout's expressions. Static factories inflate
 * R.layout.fragment_view_results or bind an existing view of it; the shorter overloads pass the
 * default binding component on to the deprecated ones. Applying the model to views is left to the
 * subclass's setViewModel.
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
import androidx.recyclerview.widget.RecyclerView;

import ca.ixvanor.tpp22.R;
import ca.ixvanor.tpp22.ResultsViewModel;

public abstract class FragmentViewResultsBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView resultsRecyclerView;

  /**
   * Stays null until setViewModel stores a model, and getViewModel returns this field.
   */
  @Bindable
  protected ResultsViewModel mViewModel;

  /**
   * The subclass passes the RecyclerView it mapped and the number of observable slots it needs.
   */
  protected FragmentViewResultsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView resultsRecyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.resultsRecyclerView = resultsRecyclerView;
  }

  /**
   * Implementations store the model and request a rebind so that the layout's expressions use it.
   */
  public abstract void setViewModel(@Nullable ResultsViewModel viewModel);

  @Nullable
  public ResultsViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentViewResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentViewResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Attaches the inflated root to root only when attachToRoot is true.
    return ViewDataBinding.<FragmentViewResultsBinding>inflateInternal(inflater, R.layout.fragment_view_results, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentViewResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentViewResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false means the returned root is not attached anywhere.
    return ViewDataBinding.<FragmentViewResultsBinding>inflateInternal(inflater, R.layout.fragment_view_results, null, false, component);
  }

  @NonNull
  public static FragmentViewResultsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentViewResultsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from fragment_view_results.
    return (FragmentViewResultsBinding)bind(component, view, R.layout.fragment_view_results);
  }
}
