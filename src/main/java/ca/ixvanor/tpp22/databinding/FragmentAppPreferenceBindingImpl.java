/*
 * Concrete binding for the app preference layout. It holds the root LinearLayout and a
 * LinearProgressIndicator, and drives the indicator's indeterminate state from a Boolean LiveData
 * on the view model. Changes are tracked as bits in mDirtyFlags: setViewModel, invalidateAll and
 * the observed LiveData each set a bit and request a rebind. executeBindings later takes and
 * clears all bits under the same lock before writing to the view.
 */
package ca.ixvanor.tpp22.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.BR;
import ca.ixvanor.tpp22.R;

public class FragmentAppPreferenceBindingImpl extends FragmentAppPreferenceBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the FrameLayout is looked up by ID; it lands in slot 2 of the array that
        // mapBindings fills.
        sViewsWithIds.put(R.id.inner_preference_view, 2);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final com.google.android.material.progressindicator.LinearProgressIndicator mboundView1;
    // variables
    private long mDirtyFlags = -1L;

    public FragmentAppPreferenceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills three slots: 0 the root, 1 the progress indicator, 2 the FrameLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentAppPreferenceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot, index 0, is reserved for the LiveData that onFieldChange watches.
        super(bindingComponent, root, 1
            , (android.widget.FrameLayout) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.google.android.material.progressindicator.LinearProgressIndicator) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so the first pass writes the indicator even before any view
        // model is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is waiting for executeBindings to consume it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((ca.ixvanor.tpp22.AppPreferenceViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable ca.ixvanor.tpp22.AppPreferenceViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 lies inside the 0x7 mask, so the next pass reads the LiveData again from the
            // new model.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelProgressIndeterminateBoolean((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelProgressIndeterminateBoolean(androidx.lifecycle.LiveData<java.lang.Boolean> ViewModelProgressIndeterminateBoolean, int fieldId) {
        // Only whole-object notifications mark the binding dirty; returning false for any other id
        // tells the runtime no rebind is needed.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Flags are copied and cleared atomically, so a change that arrives during the bind
            // sets fresh bits and gets another pass instead of being lost.
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelProgressIndeterminateBoolean = null;
        java.lang.Boolean viewModelProgressIndeterminateBooleanGetValue = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewModelProgressIndeterminateBooleanGetValue = false;
        ca.ixvanor.tpp22.AppPreferenceViewModel viewModel = mViewModel;
        boolean viewModelProgressIndeterminateValue = false;

        if ((dirtyFlags & 0x7L) != 0) {



                if (viewModel != null) {
                    // read viewModel.progressIndeterminate
                    viewModelProgressIndeterminateBoolean = viewModel.getProgressIndeterminateBoolean();
                }
                // Slot 0 is registered again on every pass, moving the observer to the current
                // model's LiveData or dropping it when that LiveData is null.
                updateLiveDataRegistration(0, viewModelProgressIndeterminateBoolean);


                if (viewModelProgressIndeterminateBoolean != null) {
                    // read viewModel.progressIndeterminate.getValue()
                    viewModelProgressIndeterminateBooleanGetValue = viewModelProgressIndeterminateBoolean.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.progressIndeterminate.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewModelProgressIndeterminateBooleanGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelProgressIndeterminateBooleanGetValue);
            // safeUnbox turns a null Boolean into false, so a missing view model, a missing
            // LiveData or an unset value each leave the indicator determinate.
            viewModelProgressIndeterminateValue = androidxDatabindingViewDataBindingSafeUnboxViewModelProgressIndeterminateBooleanGetValue;
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.mboundView1.setIndeterminate(viewModelProgressIndeterminateValue);
        }
    }
}
