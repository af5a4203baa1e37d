/*
 * Connects the visual-field layout to an AbstractVisualFieldViewModel. Two progress bars follow
 * the left and right loading-visibility LiveData, two text views follow the left and right text
 * LiveData, and the stop button calls the model's onStop. Each of the four LiveData owns one
 * observable slot and one dirty bit; bit 4 marks a new view model and bit 5 a full rebind. Changes
 * set bits under the binding's monitor and request a rebind. executeBindings then takes and clears
 * the bits and refreshes only the views whose masks those bits hit.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.ixvanor.tpp22.BR;
import ca.ixvanor.tpp22.R;

public class FragmentVisualFieldBindingImpl extends FragmentVisualFieldBinding implements ca.ixvanor.tpp22.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Only the stimulus view is found by id, and it is placed in slot 6. Slots 0 to 5 hold the
        // other views in the order the constructor reads them.
        sViewsWithIds.put(R.id.stimulus_view, 6);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.ProgressBar mboundView1;
    @NonNull
    private final android.widget.ProgressBar mboundView3;
    /**
     * Created once in the constructor. It is put on the stop button only when bit 5, the full
     * rebind, is set.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public FragmentVisualFieldBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns a 7-slot array. Slot 0 is the root, slots 1 and 3 the left and right
        // progress bars, 2 and 4 the left and right text views, 5 the stop button and 6 the
        // stimulus view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentVisualFieldBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 4 observable slots, numbered 0 to 3 as in onFieldChange: left loading
        // visibility, left text, right loading visibility and right text.
        super(bindingComponent, root, 4
            , (com.rendatia.ktvftestandroid.StimulusSurfaceView) bindings[6]
            , (android.widget.Button) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.ProgressBar) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (android.widget.ProgressBar) bindings[3];
        this.mboundView3.setTag(null);
        this.stopButton.setTag(null);
        this.textLeft.setTag(null);
        this.textRight.setTag(null);
        setRootTag(root);
        // Built with this binding as its Listener and source id 1, so a stop-button click ends in
        // _internalCallbackOnClick. It is assigned before invalidateAll so the first pass has a
        // listener to install.
        mCallback1 = new ca.ixvanor.tpp22.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 5 alone. It falls inside every mask in executeBindings, including 0x20, the
                // only one that installs the click listener.
                mDirtyFlags = 0x20L;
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
        // Returns false for any id other than viewModel. A non-null value of the wrong type fails
        // the cast.
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((ca.ixvanor.tpp22.viewmodel.AbstractVisualFieldViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable ca.ixvanor.tpp22.viewmodel.AbstractVisualFieldViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 4 hits masks 0x31, 0x32, 0x34 and 0x38, so all four LiveData are read again from
            // the new model. It does not hit 0x20, so the click listener is not set again; the
            // listener reads mViewModel at click time anyway.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // These slot ids match the updateLiveDataRegistration calls in executeBindings. An unknown
        // slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelLeftLoadingVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeViewModelLeftText((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelRightLoadingVisibility((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 3 :
                return onChangeViewModelRightText((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    /**
     * The four handlers differ only in the bit they set: 0x1, 0x2, 0x4 and 0x8 for slots 0 to 3.
     * Each acts only on BR._all and returns false for any other id.
     */
    private boolean onChangeViewModelLeftLoadingVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelLeftLoadingVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelLeftText(androidx.lifecycle.LiveData<java.lang.String> ViewModelLeftText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRightLoadingVisibility(androidx.lifecycle.LiveData<java.lang.Integer> ViewModelRightLoadingVisibility, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRightText(androidx.lifecycle.LiveData<java.lang.String> ViewModelRightText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing the flags in one locked step means a change during the view updates
        // sets a bit for the next pass rather than being dropped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ca.ixvanor.tpp22.viewmodel.AbstractVisualFieldViewModel viewModel = mViewModel;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelLeftLoadingVisibilityGetValue = 0;
        int androidxDatabindingViewDataBindingSafeUnboxViewModelRightLoadingVisibilityGetValue = 0;
        java.lang.String viewModelLeftTextGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelLeftLoadingVisibility = null;
        java.lang.Integer viewModelLeftLoadingVisibilityGetValue = null;
        java.lang.String viewModelRightTextGetValue = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelRightText = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewModelRightLoadingVisibility = null;
        androidx.lifecycle.LiveData<java.lang.String> viewModelLeftText = null;
        java.lang.Integer viewModelRightLoadingVisibilityGetValue = null;

        // 0x3f is all six bits. Each inner mask combines one LiveData bit with bits 4 and 5.
        if ((dirtyFlags & 0x3fL) != 0) {


            // Example: a left text change sets only 0x2. 0x2 & 0x32 is nonzero, while 0x2 & 0x31,
            // 0x34 and 0x38 are all 0, so only leftText is read and only textLeft is updated.
            if ((dirtyFlags & 0x31L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.leftLoadingVisibility
                        viewModelLeftLoadingVisibility = viewModel.getLeftLoadingVisibility();
                    }
                    // Keeps slot 0 observing the LiveData of the current model, so its later
                    // changes arrive through onFieldChange case 0.
                    updateLiveDataRegistration(0, viewModelLeftLoadingVisibility);


                    if (viewModelLeftLoadingVisibility != null) {
                        // read viewModel.leftLoadingVisibility.getValue()
                        viewModelLeftLoadingVisibilityGetValue = viewModelLeftLoadingVisibility.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.leftLoadingVisibility.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelLeftLoadingVisibilityGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelLeftLoadingVisibilityGetValue);
            }
            if ((dirtyFlags & 0x32L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.leftText
                        viewModelLeftText = viewModel.getLeftText();
                    }
                    // Slot 1 now tracks the current model's leftText. It stays registered only
                    // while a pass with a mask hitting 0x32 keeps renewing it.
                    updateLiveDataRegistration(1, viewModelLeftText);


                    if (viewModelLeftText != null) {
                        // read viewModel.leftText.getValue()
                        viewModelLeftTextGetValue = viewModelLeftText.getValue();
                    }
            }
            if ((dirtyFlags & 0x34L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.rightLoadingVisibility
                        viewModelRightLoadingVisibility = viewModel.getRightLoadingVisibility();
                    }
                    // Slot 2 follows rightLoadingVisibility. As on the left, a missing value
                    // unboxes to 0 and shows the right progress bar.
                    updateLiveDataRegistration(2, viewModelRightLoadingVisibility);


                    if (viewModelRightLoadingVisibility != null) {
                        // read viewModel.rightLoadingVisibility.getValue()
                        viewModelRightLoadingVisibilityGetValue = viewModelRightLoadingVisibility.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.rightLoadingVisibility.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewModelRightLoadingVisibilityGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewModelRightLoadingVisibilityGetValue);
            }
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.rightText
                        viewModelRightText = viewModel.getRightText();
                    }
                    updateLiveDataRegistration(3, viewModelRightText);


                    if (viewModelRightText != null) {
                        // read viewModel.rightText.getValue()
                        viewModelRightTextGetValue = viewModelRightText.getValue();
                    }
            }
        }
        // The write phase uses the same masks as the read phase, so a view is touched only when
        // its value was just read in this pass.
        if ((dirtyFlags & 0x31L) != 0) {

            this.mboundView1.setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelLeftLoadingVisibilityGetValue);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            this.mboundView3.setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewModelRightLoadingVisibilityGetValue);
        }
        // Only a full rebind installs the listener, and it is the same object every time.
        if ((dirtyFlags & 0x20L) != 0) {

            this.stopButton.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x32L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textLeft, viewModelLeftTextGetValue);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textRight, viewModelRightTextGetValue);
        }
    }
    /**
     * sourceId and the clicked view are not used. mViewModel is read at click time, so whichever
     * model is current then gets onStop, and a click with no model set does nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        ca.ixvanor.tpp22.viewmodel.AbstractVisualFieldViewModel viewModel = mViewModel;
        boolean viewModelJavaLangObjectNull = false;



        viewModelJavaLangObjectNull = (viewModel) != (null);
        if (viewModelJavaLangObjectNull) {




            viewModel.onStop();
        }
    }
    // bits 0-3: view model LiveData fields, bit 4: viewModel, bit 5: full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
