/*
 * Binds the create-profile screen to a CreateProfileViewModel in both directions. The id,
 * first-name and last-name fields show their LiveData values and write user edits back through
 * inverse listeners. The date-of-birth field shows a read-only string, and its layout's helper
 * text shows the age. setViewModel, invalidateAll and the per-LiveData change handlers record what
 * changed as bits in mDirtyFlags, under the object's lock, and request a rebind. executeBindings
 * then takes and clears those bits, re-registers each affected LiveData, and writes only the views
 * whose masks match. The constructor must end with invalidateAll so that the first pass fills
 * every view and installs the text watchers.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;

import ca.ixvanor.tpp22.BR;
import ca.ixvanor.tpp22.R;

public class FragmentCreateProfileBindingImpl extends FragmentCreateProfileBinding {

    /**
     * Null because this layout includes no other layouts; it is passed to mapBindings as is.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids of views that have no binding expression to their slots in the bindings array:
        // 6 to 9, after the bound views in slots 0 to 5. Together these give the 10 slots the
        // constructor asks mapBindings for.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.id_field, 6);
        sViewsWithIds.put(R.id.first_name_field, 7);
        sViewsWithIds.put(R.id.last_name_field, 8);
        sViewsWithIds.put(R.id.save_button, 9);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView1;
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView2;
    @NonNull
    private final com.google.android.material.textfield.TextInputEditText mboundView3;
    // listeners
    private InverseBindingListener mboundView1androidTextAttrChanged = new InverseBindingListener() {
        // Runs when the id field's text changes and copies that text into viewModel.patientId. The
        // view model is read at change time, so a view model swapped in later is used without
        // reinstalling this listener.
        @Override
        public void onChange() {
            // Inverse of viewModel.patientId.getValue()
            //         is viewModel.patientId.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView1);
            // localize variables for thread safety
            // viewModel
            ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel viewModel = mViewModel;
            // viewModel.patientId
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientId = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.patientId != null
            boolean viewModelPatientIdJavaLangObjectNull = false;



            // Both null checks are needed: with no view model set, or a null patientId LiveData,
            // the edit is dropped instead of throwing.
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPatientId = viewModel.getPatientId();

                viewModelPatientIdJavaLangObjectNull = (viewModelPatientId) != (null);
                if (viewModelPatientIdJavaLangObjectNull) {




                    // When the binding observes this LiveData in slot 0, the new value sets flag
                    // 0x1, so a later pass writes the id field from the LiveData again.
                    viewModelPatientId.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener mboundView2androidTextAttrChanged = new InverseBindingListener() {
        // Same path as the id listener, but reads the first-name field and writes
        // viewModel.patientFirstName; it is dropped when either the view model or that LiveData is
        // null.
        @Override
        public void onChange() {
            // Inverse of viewModel.patientFirstName.getValue()
            //         is viewModel.patientFirstName.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView2);
            // localize variables for thread safety
            // viewModel
            ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel viewModel = mViewModel;
            // viewModel.patientFirstName != null
            boolean viewModelPatientFirstNameJavaLangObjectNull = false;
            // viewModel.patientFirstName
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientFirstName = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;



            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPatientFirstName = viewModel.getPatientFirstName();

                viewModelPatientFirstNameJavaLangObjectNull = (viewModelPatientFirstName) != (null);
                if (viewModelPatientFirstNameJavaLangObjectNull) {




                    viewModelPatientFirstName.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener mboundView3androidTextAttrChanged = new InverseBindingListener() {
        // Same path for the last-name field into viewModel.patientLastName. A null view model or a
        // null LiveData drops the edit.
        @Override
        public void onChange() {
            // Inverse of viewModel.patientLastName.getValue()
            //         is viewModel.patientLastName.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg_0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView3);
            // localize variables for thread safety
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel viewModel = mViewModel;
            // viewModel.patientLastName
            androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientLastName = null;
            // viewModel.patientLastName != null
            boolean viewModelPatientLastNameJavaLangObjectNull = false;




            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {


                viewModelPatientLastName = viewModel.getPatientLastName();

                viewModelPatientLastNameJavaLangObjectNull = (viewModelPatientLastName) != (null);
                if (viewModelPatientLastNameJavaLangObjectNull) {




                    viewModelPatientLastName.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };

    /**
     * mapBindings walks the root's view tree and fills a 10-slot array. Views with binding
     * expressions land in slots 0 to 5 by their tags; the views listed in sViewsWithIds land in
     * slots 6 to 9.
     */
    public FragmentCreateProfileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentCreateProfileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 is the number of LiveData slots (0 to 4) that onFieldChange handles. The casts must
        // follow the superclass parameter order: dob field 5, dob layout 4, first-name layout 7,
        // id layout 6, last-name layout 8, save button 9.
        super(bindingComponent, root, 5
            , (android.widget.AutoCompleteTextView) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[8]
            , (android.widget.Button) bindings[9]
            );
        // Clears the tags that mapBindings used to find these views.
        this.dobField.setTag(null);
        this.dobFieldLayout.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.google.android.material.textfield.TextInputEditText) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (com.google.android.material.textfield.TextInputEditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (com.google.android.material.textfield.TextInputEditText) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // Narrows the all-ones starting flags to 0x40 and requests the first pass, which fills
        // every view and attaches the three text watchers.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of OR-ing, because bit 0x40 alone is enough: every mask in
                // executeBindings contains 0x40. For example, 0x40 & 0x61 gives 0x40, which is
                // non-zero.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a pass is pending, including the all-ones value the field starts
            // with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than BR.viewModel, so the caller can tell this layout has
        // no such variable. A value of the wrong type fails at the cast.
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x20 is part of all five read masks (0x61, 0x62, 0x64, 0x68, 0x70). A new view
            // model therefore re-fetches every LiveData, swaps every observer, and rewrites every
            // bound view.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration, and slot n sets flag 1 <<
        // n. Slot 0 is id, 1 is age, 2 is last name, 3 is dob string, and 4 is first name. An
        // unknown slot returns false and schedules nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelPatientId((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 1 :
                return onChangeViewModelPatientAge((androidx.lifecycle.LiveData<java.lang.Double>) object, fieldId);
            case 2 :
                return onChangeViewModelPatientLastName((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewModelPatientDobString((androidx.lifecycle.LiveData<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewModelPatientFirstName((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelPatientId(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelPatientId, int fieldId) {
        // LiveData changes arrive as BR._all. Returning true tells the base class to schedule a
        // rebind, and any other field id is ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPatientAge(androidx.lifecycle.LiveData<java.lang.Double> ViewModelPatientAge, int fieldId) {
        // Flag 0x2 drives both reading the age and the helper text written from it.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPatientLastName(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelPatientLastName, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPatientDobString(androidx.lifecycle.LiveData<java.lang.String> ViewModelPatientDobString, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelPatientFirstName(androidx.lifecycle.MutableLiveData<java.lang.String> ViewModelPatientFirstName, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags in one locked step. A change that arrives during this pass
        // sets new bits and gets its own pass instead of being wiped out.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // viewModel
        ca.ixvanor.tpp22.viewmodel.CreateProfileViewModel viewModel = mViewModel;
        // viewModel.patientId.getValue()
        java.lang.String viewModelPatientIdGetValue = null;
        // viewModel.patientAge
        androidx.lifecycle.LiveData<java.lang.Double> viewModelPatientAge = null;
        // viewModel.patientId
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientId = null;
        // viewModel.patientLastName.getValue()
        java.lang.String viewModelPatientLastNameGetValue = null;
        // viewModel.patientLastName
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientLastName = null;
        // viewModel.patientDobString
        androidx.lifecycle.LiveData<java.lang.String> viewModelPatientDobString = null;
        // viewModel.patientFirstName.getValue()
        java.lang.String viewModelPatientFirstNameGetValue = null;
        // viewModel.patientDobString.getValue()
        java.lang.String viewModelPatientDobStringGetValue = null;
        // viewModel.patientFirstName
        androidx.lifecycle.MutableLiveData<java.lang.String> viewModelPatientFirstName = null;
        // viewModel.patientAge.getValue()
        java.lang.Double viewModelPatientAgeGetValue = null;
        // String.format("%.1f yr", viewModel.patientAge.getValue())
        java.lang.String stringFormat1f = null;

        // 0x7f covers bits 0 to 6, so any flag at all enters the read phase.
        if ((dirtyFlags & 0x7fL) != 0) {


            // 0x61 is patientId (0x1), viewModel (0x20) and invalidateAll (0x40). A change to
            // patientId alone gives 0x1, which matches only this mask, so the other four LiveData
            // are neither re-read nor re-registered.
            if ((dirtyFlags & 0x61L) != 0) {
                    // viewModel.patientId
                if (viewModel != null) {
                    viewModelPatientId = viewModel.getPatientId();
                }
                else {
                    viewModelPatientId = null;
                }
                // Re-registering slot 0 moves the observer from any earlier patientId LiveData to
                // the current one, or drops it when the current one is null.
                updateLiveDataRegistration(0, viewModelPatientId);


                if (viewModelPatientId != null) {
                    // read viewModel.patientId.getValue()
                    viewModelPatientIdGetValue = viewModelPatientId.getValue();
                }
            }
            if ((dirtyFlags & 0x62L) != 0) {
                    // viewModel.patientAge
                if (viewModel != null) {
                    viewModelPatientAge = viewModel.getPatientAge();
                }
                else {
                    viewModelPatientAge = null;
                }
                updateLiveDataRegistration(1, viewModelPatientAge);


                if (viewModelPatientAge != null) {
                    // read viewModel.patientAge.getValue()
                    viewModelPatientAgeGetValue = viewModelPatientAge.getValue();
                }


                // read String.format("%.1f yr", viewModel.patientAge.getValue())
                stringFormat1f = String.format("%.1f yr", viewModelPatientAgeGetValue);
            }
            if ((dirtyFlags & 0x64L) != 0) {
                    // viewModel.patientLastName
                if (viewModel != null) {
                    viewModelPatientLastName = viewModel.getPatientLastName();
                }
                else {
                    viewModelPatientLastName = null;
                }
                // Slot 2 ties changes to this LiveData back to flag 0x4 through onFieldChange.
                updateLiveDataRegistration(2, viewModelPatientLastName);


                if (viewModelPatientLastName != null) {
                    // read viewModel.patientLastName.getValue()
                    viewModelPatientLastNameGetValue = viewModelPatientLastName.getValue();
                }
            }
            if ((dirtyFlags & 0x68L) != 0) {
                    // viewModel.patientDobString
                if (viewModel != null) {
                    viewModelPatientDobString = viewModel.getPatientDobString();
                }
                else {
                    viewModelPatientDobString = null;
                }
                updateLiveDataRegistration(3, viewModelPatientDobString);


                if (viewModelPatientDobString != null) {
                    // read viewModel.patientDobString.getValue()
                    viewModelPatientDobStringGetValue = viewModelPatientDobString.getValue();
                }
            }
            if ((dirtyFlags & 0x70L) != 0) {
                    // viewModel.patientFirstName
                if (viewModel != null) {
                    viewModelPatientFirstName = viewModel.getPatientFirstName();
                }
                else {
                    viewModelPatientFirstName = null;
                }
                updateLiveDataRegistration(4, viewModelPatientFirstName);


                if (viewModelPatientFirstName != null) {
                    // read viewModel.patientFirstName.getValue()
                    viewModelPatientFirstNameGetValue = viewModelPatientFirstName.getValue();
                }
            }
        }
        // Each view write uses the same mask as the read that fed it, so a view is written only
        // when its value was actually re-read in this pass.
        if ((dirtyFlags & 0x68L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dobField, viewModelPatientDobStringGetValue);
        }
        if ((dirtyFlags & 0x62L) != 0) {

            // The date-of-birth layout's helper text shows the formatted age from slot 1.
            this.dobFieldLayout.setHelperText(stringFormat1f);
        }
        if ((dirtyFlags & 0x61L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelPatientIdGetValue);
        }
        // Runs only on invalidateAll (bit 0x40), so the three watchers are attached once.
        // setViewModel alone does not re-attach them, because each listener reads mViewModel when
        // it fires.
        if ((dirtyFlags & 0x40L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView1, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView1androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView2, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView2androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView3, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView3androidTextAttrChanged);
        }
        if ((dirtyFlags & 0x70L) != 0) {

            // 0x70 is patientFirstName (0x10), viewModel and invalidateAll.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelPatientFirstNameGetValue);
        }
        if ((dirtyFlags & 0x64L) != 0) {

            // 0x64 is patientLastName (0x4), viewModel and invalidateAll.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelPatientLastNameGetValue);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.patientId
        flag 1 (0x2L): viewModel.patientAge
        flag 2 (0x4L): viewModel.patientLastName
        flag 3 (0x8L): viewModel.patientDobString
        flag 4 (0x10L): viewModel.patientFirstName
        flag 5 (0x20L): viewModel
        flag 6 (0x40L): all bindings (invalidateAll)
    flag mapping end*/
}
