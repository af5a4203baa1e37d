/*
 * Declares the typed binding for the fragment_visual_field layout. It exposes the stimulus view,
 * stop button and two text views as final fields and holds the bindable view model. Its static
 * inflate and bind factories all end in ViewDataBinding.inflateInternal or bind with that layout
 * id. A subclass such as FragmentVisualFieldBindingImpl supplies setViewModel and passes the found
 * views to the constructor.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.R;
import ca.ixvanor.tpp22.viewmodel.AbstractVisualFieldViewModel;

import com.rendatia.ktvftestandroid.StimulusSurfaceView;

public abstract class FragmentVisualFieldBinding extends ViewDataBinding {
  @NonNull
  public final StimulusSurfaceView stimulusView;

  @NonNull
  public final Button stopButton;

  @NonNull
  public final TextView textLeft;

  @NonNull
  public final TextView textRight;

  @Bindable
  protected AbstractVisualFieldViewModel mViewModel;

  /**
   * _localFieldCount is the number of observable slots the subclass uses. The view arguments are
   * stored exactly as given.
   */
  protected FragmentVisualFieldBinding(Object _bindingComponent, View _root, int _localFieldCount,
      @NonNull StimulusSurfaceView stimulusView, @NonNull Button stopButton,
      @NonNull TextView textLeft, @NonNull TextView textRight) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stimulusView = stimulusView;
    this.stopButton = stopButton;
    this.textLeft = textLeft;
    this.textRight = textRight;
  }

  public abstract void setViewModel(@Nullable AbstractVisualFieldViewModel viewModel);

  @Nullable
  public AbstractVisualFieldViewModel getViewModel() {
    // Null until a model is set, and null again after setViewModel(null).
    return mViewModel;
  }

  @NonNull
  public static FragmentVisualFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent. With attachToRoot false, root only supplies layout
    // parameters for the inflated tree.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentVisualFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVisualFieldBinding>inflateInternal(inflater, R.layout.fragment_visual_field, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVisualFieldBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root view's layout parameters are not
    // resolved against any container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentVisualFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentVisualFieldBinding>inflateInternal(inflater, R.layout.fragment_visual_field, null, false, component);
  }

  @NonNull
  public static FragmentVisualFieldBinding bind(@NonNull View view) {
    // Binds a view tree already inflated from fragment_visual_field, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static FragmentVisualFieldBinding bind(@NonNull View view, @Nullable Object component) {
    // The library's generic bind result is cast to this type for the fragment_visual_field layout
    // id.
    return (FragmentVisualFieldBinding)bind(component, view, R.layout.fragment_visual_field);
  }
}
