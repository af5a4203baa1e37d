/*
 * Declares the typed binding for the results_item layout. It holds five text views named title,
 * date, summary, indicatorOd and indicatorOs as final fields. Static inflate and bind factories
 * create or attach the binding through ViewDataBinding with the results_item layout id. No
 * bindable variable is declared, so these fields are the only access this class gives to the
 * views.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.R;

public abstract class ResultsItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView date;

  @NonNull
  public final TextView indicatorOd;

  @NonNull
  public final TextView indicatorOs;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  /**
   * The views are stored as passed. _localFieldCount is forwarded to ViewDataBinding as the count
   * of observable slots.
   */
  protected ResultsItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull TextView date, @NonNull TextView indicatorOd, @NonNull TextView indicatorOs,
      @NonNull TextView summary, @NonNull TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.date = date;
    this.indicatorOd = indicatorOd;
    this.indicatorOs = indicatorOs;
    this.summary = summary;
    this.title = title;
  }

  @NonNull
  public static ResultsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent. attachToRoot true adds the inflated tree to root;
    // false uses root only for layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ResultsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ResultsItemBinding>inflateInternal(inflater, R.layout.results_item, root, attachToRoot, component);
  }

  @NonNull
  public static ResultsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root's layout parameters are not
    // resolved against any container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ResultsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ResultsItemBinding>inflateInternal(inflater, R.layout.results_item, null, false, component);
  }

  @NonNull
  public static ResultsItemBinding bind(@NonNull View view) {
    // Binds a view tree already inflated from results_item, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ResultsItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The generic ViewDataBinding.bind result for the results_item layout id is cast to this type.
    return (ResultsItemBinding)bind(component, view, R.layout.results_item);
  }
}
