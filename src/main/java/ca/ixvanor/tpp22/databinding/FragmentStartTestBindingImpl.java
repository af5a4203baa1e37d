/*
 * Binds a StartTestViewModel's progressIndeterminateBoolean LiveData to whether a linear progress
 * indicator is indeterminate. setViewModel, invalidateAll and the LiveData's change handler set
 * bits in mDirtyFlags and request a rebind. executeBindings clears those bits, re-registers the
 * LiveData and applies its value. The constructor ends with invalidateAll so the indicator is set
 * on the first pass.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.ixvanor.tpp22.BR;
import ca.ixvanor.tpp22.R;

public class FragmentStartTestBindingImpl extends FragmentStartTestBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 2 and 3 hold views without expressions, after the bound root (0) and indicator
        // (1), which gives the 4 slots requested from mapBindings.
        sViewsWithIds.put(R.id.inner_preference_view, 2);
        sViewsWithIds.put(R.id.bottom_anchor, 3);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final com.google.android.material.progressindicator.LinearProgressIndicator mboundView1;

    public FragmentStartTestBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentStartTestBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 reserves the single LiveData slot that onFieldChange handles as case 0.
        super(bindingComponent, root, 1
            , (android.view.View) bindings[3]
            , (android.widget.FrameLayout) bindings[2]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.google.android.material.progressindicator.LinearProgressIndicator) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Replaces the all-ones starting flags with 0x4 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 falls inside the 0x7 mask, so this forces the indicator to be rewritten.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any variable id other than BR.viewModel returns false and leaves the binding unchanged.
        if (BR.viewModel == variableId) {
            setViewModel((ca.ixvanor.tpp22.viewmodel.StartTestViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ca.ixvanor.tpp22.viewmodel.StartTestViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x2 also falls inside mask 0x7, so a new model re-registers slot 0 on its LiveData.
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
        // Only BR._all, the way LiveData changes are reported, sets flag 0x1. Returning true asks
        // the base class to rebind.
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
            // Takes and clears the flags under the lock, so changes made during the pass are kept
            // for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // viewModel
        ca.ixvanor.tpp22.viewmodel.StartTestViewModel viewModel = mViewModel;
        // viewModel.progressIndeterminateBoolean.getValue()
        java.lang.Boolean viewModelProgressIndeterminateBooleanGetValue = null;
        // viewModel.progressIndeterminateBoolean
        androidx.lifecycle.LiveData<java.lang.Boolean> viewModelProgressIndeterminateBoolean = null;

        // The three flags share one mask, so any change re-reads and re-registers the LiveData.
        if ((dirtyFlags & 0x7L) != 0) {



                // viewModel.progressIndeterminateBoolean
                if (viewModel != null) {
                    viewModelProgressIndeterminateBoolean = viewModel.getProgressIndeterminateBoolean();
                }
                else {
                    viewModelProgressIndeterminateBoolean = null;
                }
                // Moves the slot 0 observer to the current LiveData, or drops it when the view
                // model or LiveData is null.
                updateLiveDataRegistration(0, viewModelProgressIndeterminateBoolean);


                if (viewModelProgressIndeterminateBoolean != null) {
                    // read viewModel.progressIndeterminateBoolean.getValue()
                    viewModelProgressIndeterminateBooleanGetValue = viewModelProgressIndeterminateBoolean.getValue();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // safeUnbox turns a null Boolean into false, whether it came from no model, no
            // LiveData or no value yet. The indicator then becomes determinate instead of failing
            // on unboxing.
            this.mboundView1.setIndeterminate(androidx.databinding.ViewDataBinding.safeUnbox(viewModelProgressIndeterminateBooleanGetValue));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.progressIndeterminateBoolean
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): all bindings (invalidateAll)
    flag mapping end*/
}
