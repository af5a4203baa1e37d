/*
 * Declares the abstract binding for the fragment_create_profile layout. It exposes six child views
 * (four TextInputLayouts, one AutoCompleteTextView and one Button) and a view-model variable whose
 * setter a concrete subclass provides. The subclass passes the views into the constructor. The
 * static inflate and bind overloads go through the data-binding runtime with this layout, so the
 * concrete class is picked by layout.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.R;
import ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel;

import com.google.android.material.textfield.TextInputLayout;

public abstract class FragmentCreateProfileBinding extends ViewDataBinding {
  @NonNull
  public final AutoCompleteTextView dobField;

  @NonNull
  public final TextInputLayout dobFieldLayout;

  @NonNull
  public final TextInputLayout firstNameField;

  @NonNull
  public final TextInputLayout idField;

  @NonNull
  public final TextInputLayout lastNameField;

  @NonNull
  public final Button saveButton;

  /**
   * Only the subclass's setViewModel writes this field; getViewModel reads it back.
   */
  @Bindable
  protected CreateProfileViewModel mViewModel;

  /**
   * The subclass supplies the views it found in the inflated layout; the constructor stores them
   * as they are in final fields.
   */
  protected FragmentCreateProfileBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AutoCompleteTextView dobField, TextInputLayout dobFieldLayout,
      TextInputLayout firstNameField, TextInputLayout idField, TextInputLayout lastNameField,
      Button saveButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dobField = dobField;
    this.dobFieldLayout = dobFieldLayout;
    this.firstNameField = firstNameField;
    this.idField = idField;
    this.lastNameField = lastNameField;
    this.saveButton = saveButton;
  }

  /**
   * Abstract; the class the runtime creates for this layout decides how a new model reaches the
   * views.
   */
  public abstract void setViewModel(@Nullable CreateProfileViewModel viewModel);

  @Nullable
  public CreateProfileViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentCreateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument form with DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCreateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The runtime inflates fragment_create_profile, attaching to root only when asked, and returns
    // the binding built for it.
    return ViewDataBinding.<FragmentCreateProfileBinding>inflateInternal(inflater, R.layout.fragment_create_profile, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCreateProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentCreateProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the caller places the returned root.
    return ViewDataBinding.<FragmentCreateProfileBinding>inflateInternal(inflater, R.layout.fragment_create_profile, null, false, component);
  }

  @NonNull
  public static FragmentCreateProfileBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentCreateProfileBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects a view inflated from fragment_create_profile, the layout the runtime uses to pick
    // the binding class for the cast.
    return (FragmentCreateProfileBinding)bind(component, view, R.layout.fragment_create_profile);
  }
}
