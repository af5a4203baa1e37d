/*
 * Concrete binding for the live-query layout. It shows a progress indicator and two TextViews fed
 * by four LiveData objects on the wrapper: connected, subscribed, error and events. Each LiveData
 * has its own local field slot and dirty bit, with 0x10 for the wrapper variable and 0x20 for full
 * invalidation. executeBindings reads only the sources whose own bit or a parent bit is set, then
 * writes only the views that depend on them. The indicator is indeterminate only while subscribed
 * and connected are both true, and connected is read only when subscribed is true.
 */
package ca.ixvanor.tpp22.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import ca.ixvanor.tpp22.BR;

public class FragmentCalibLiveQueryBindingImpl extends FragmentCalibLiveQueryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view needs an ID lookup; all four views are found through their binding tags.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final com.google.android.material.progressindicator.LinearProgressIndicator mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    // variables
    private long mDirtyFlags = -1L;

    public FragmentCalibLiveQueryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: 0 the root LinearLayout, 1 the progress indicator, 2 the event-content
        // TextView and 3 the error TextView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentCalibLiveQueryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four local field slots, one per observed LiveData, numbered as in onFieldChange.
        super(bindingComponent, root, 4
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Each tag used to locate a view is cleared once that view is captured.
        this.mboundView0.setTag(null);
        this.mboundView1 = (com.google.android.material.progressindicator.LinearProgressIndicator) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is part of every mask below, so a full invalidation recomputes every view.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any input bit awaits executeBindings; bits 0x40 and 0x80 are set only on
            // the local copy there, so they never show up in this field.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Any variable id other than liveQueryData returns false and changes nothing.
        if (BR.liveQueryData == variableId) {
            setLiveQueryData((com.rendatia.parseutil.ParseLiveQueryEventLiveDataWrapper<com.parse.ParseObject>) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setLiveQueryData(@Nullable com.rendatia.parseutil.ParseLiveQueryEventLiveDataWrapper<com.parse.ParseObject> LiveQueryData) {
        this.mLiveQueryData = LiveQueryData;
        synchronized(this) {
            // 0x10 is part of every mask, so a new wrapper makes the pass read again each source
            // the views depend on.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.liveQueryData);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot numbers map to dirty bits: 0 to 0x1 for connected, 1 to 0x2 for subscribed, 2 to
        // 0x4 for error, 3 to 0x8 for events.
        switch (localFieldId) {
            case 0 :
                return onChangeLiveQueryDataConnected((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeLiveQueryDataSubscribed((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeLiveQueryDataError((androidx.lifecycle.MutableLiveData<java.lang.Throwable>) object, fieldId);
            case 3 :
                return onChangeLiveQueryDataEvents((com.rendatia.parseutil.ParseLiveQueryEventLiveData<com.parse.ParseObject>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLiveQueryDataConnected(androidx.lifecycle.LiveData<java.lang.Boolean> LiveQueryDataConnected, int fieldId) {
        // Here and in each handler below, only a whole-object notification sets the bit and asks
        // for a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveQueryDataSubscribed(androidx.lifecycle.MutableLiveData<java.lang.Boolean> LiveQueryDataSubscribed, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveQueryDataError(androidx.lifecycle.MutableLiveData<java.lang.Throwable> LiveQueryDataError, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLiveQueryDataEvents(com.rendatia.parseutil.ParseLiveQueryEventLiveData<com.parse.ParseObject> LiveQueryDataEvents, int fieldId) {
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
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copy and clear under the lock, so changes arriving mid-bind set new bits for the
            // next pass.
            mDirtyFlags = 0;
        }
        java.lang.String liveQueryDataErrorGetValueToString = null;
        java.lang.Boolean liveQueryDataConnectedGetValue = null;
        boolean boxLiveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue = false;
        java.lang.Boolean liveQueryDataSubscribedGetValue_1 = null;
        boolean liveQueryDataSubscribedGetValue = false;
        java.lang.String liveQueryDataEventsGetValueObjGetStringContent = null;
        com.rendatia.parseutil.ParseLiveQueryEventLiveDataWrapper<com.parse.ParseObject> liveQueryData = mLiveQueryData;
        boolean liveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataSubscribedGetValue = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataConnectedGetValue = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> liveQueryDataConnected = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> liveQueryDataSubscribed = null;
        androidx.lifecycle.MutableLiveData<java.lang.Throwable> liveQueryDataError = null;
        java.lang.Throwable liveQueryDataErrorGetValue = null;
        com.rendatia.parseutil.ParseLiveQueryEventLiveData<com.parse.ParseObject> liveQueryDataEvents = null;
        com.rendatia.parseutil.ParseLiveQueryEvent<com.parse.ParseObject> liveQueryDataEventsGetValue = null;
        com.parse.ParseObject liveQueryDataEventsGetValueObj = null;

        // 0x3f covers all six input bits; when none is set, nothing is read from the wrapper.
        if ((dirtyFlags & 0x3fL) != 0) {


            // 0x33 selects connected, subscribed, the wrapper or invalidation, which are the
            // inputs to the indicator expression.
            if ((dirtyFlags & 0x33L) != 0) {

                    if (liveQueryData != null) {
                        // read liveQueryData.subscribed
                        liveQueryDataSubscribed = liveQueryData.getSubscribed();
                    }
                    // Slot 1 follows the current wrapper's subscribed LiveData, or is cleared when
                    // the wrapper is null.
                    updateLiveDataRegistration(1, liveQueryDataSubscribed);


                    if (liveQueryDataSubscribed != null) {
                        // read liveQueryData.subscribed.getValue()
                        liveQueryDataSubscribedGetValue_1 = liveQueryDataSubscribed.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(liveQueryData.subscribed.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataSubscribedGetValue = androidx.databinding.ViewDataBinding.safeUnbox(liveQueryDataSubscribedGetValue_1);
                // A null wrapper, a null LiveData or an unset value all unbox to false.
                liveQueryDataSubscribedGetValue = androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataSubscribedGetValue;
                if((dirtyFlags & 0x33L) != 0) {
                    // These bits go only into the local copy: 0x80 means connected must be read
                    // further down, and 0x40 marks the false branch, which needs no more reads.
                    if(liveQueryDataSubscribedGetValue) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
            }

            // 0x34 selects error, the wrapper or invalidation; with no Throwable the text stays
            // null and the error TextView is cleared.
            if ((dirtyFlags & 0x34L) != 0) {
                    if (liveQueryData != null) {
                        // read liveQueryData.error
                        liveQueryDataError = liveQueryData.getError();
                    }
                    updateLiveDataRegistration(2, liveQueryDataError);


                    if (liveQueryDataError != null) {
                        // read liveQueryData.error.getValue()
                        liveQueryDataErrorGetValue = liveQueryDataError.getValue();
                    }


                    if (liveQueryDataErrorGetValue != null) {
                        // read liveQueryData.error.getValue().toString()
                        liveQueryDataErrorGetValueToString = liveQueryDataErrorGetValue.toString();
                    }
            }
            // 0x38 selects events, the wrapper or invalidation; the content string is pulled
            // through the event, its object and the "content" key, and stays null at the first
            // null link.
            if ((dirtyFlags & 0x38L) != 0) {

                    if (liveQueryData != null) {
                        // read liveQueryData.events
                        liveQueryDataEvents = liveQueryData.getEvents();
                    }
                    // Registration comes before the value read, so later event changes set 0x8.
                    updateLiveDataRegistration(3, liveQueryDataEvents);


                    if (liveQueryDataEvents != null) {
                        // read liveQueryData.events.getValue()
                        liveQueryDataEventsGetValue = liveQueryDataEvents.getValue();
                    }


                    if (liveQueryDataEventsGetValue != null) {
                        // read liveQueryData.events.getValue().getObj()
                        liveQueryDataEventsGetValueObj = liveQueryDataEventsGetValue.getObj();
                    }


                    if (liveQueryDataEventsGetValueObj != null) {
                        // read liveQueryData.events.getValue().getObj().getString("content")
                        liveQueryDataEventsGetValueObjGetStringContent = liveQueryDataEventsGetValueObj.getString("content");
                    }
            }
        }
        // Reached only when subscribed was true in this pass; otherwise connected is neither read
        // nor registered again.
        if ((dirtyFlags & 0x80L) != 0) {

                if (liveQueryData != null) {
                    // read liveQueryData.connected
                    liveQueryDataConnected = liveQueryData.getConnected();
                }
                updateLiveDataRegistration(0, liveQueryDataConnected);


                if (liveQueryDataConnected != null) {
                    // read liveQueryData.connected.getValue()
                    liveQueryDataConnectedGetValue = liveQueryDataConnected.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(liveQueryData.connected.getValue())
                androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataConnectedGetValue = androidx.databinding.ViewDataBinding.safeUnbox(liveQueryDataConnectedGetValue);
        }

        // Example: subscribed true and connected true gives true; subscribed true with connected
        // null gives false; subscribed false gives false without looking at connected.
        if ((dirtyFlags & 0x33L) != 0) {

            // read liveQueryData.subscribed ? androidx.databinding.ViewDataBinding.safeUnbox(liveQueryData.connected.getValue()) : false
            boxLiveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue = ((liveQueryDataSubscribedGetValue) ? (androidxDatabindingViewDataBindingSafeUnboxLiveQueryDataConnectedGetValue) : (false));
            liveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue = boxLiveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue;
        }
        if ((dirtyFlags & 0x33L) != 0) {

            // Written whenever any input to the indicator expression changed.
            this.mboundView1.setIndeterminate(liveQueryDataConnectedIndeterminateLiveQueryDataSubscribedGetValue);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            // A null string here leaves the TextView empty, as happens while there is no event
            // object or content.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, liveQueryDataEventsGetValueObjGetStringContent);
        }
        if ((dirtyFlags & 0x34L) != 0) {

            // Shows the Throwable's toString, or null when there is no error.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, liveQueryDataErrorGetValueToString);
        }
    }
}
