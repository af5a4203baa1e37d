/*
 * Binds one results row by finding the five TextViews for the adapter to fill, and keeps only a
 * pending-rebind flag, since the layout has no variables or expressions. The constructor maps the
 * row's tree into six slots and casts slots 1 to 5 in the order date, indicator_od, indicator_os,
 * summary, title, then queues the first rebind. invalidateAll, hasPendingBindings and
 * executeBindings share mDirtyFlags under the instance lock.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.ixvanor.tpp22.R;

/**
 * Binding for one row of the results list: five TextViews that the adapter fills in.
 */
public class ResultsItemBindingImpl extends ResultsItemBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Views found by id; slot 0 is the root, found through its tag.
        sViewsWithIds.put(R.id.date, 1);
        sViewsWithIds.put(R.id.indicator_od, 2);
        sViewsWithIds.put(R.id.indicator_os, 3);
        sViewsWithIds.put(R.id.summary, 4);
        sViewsWithIds.put(R.id.title, 5);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ResultsItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are 6 slots: the root at 0, then the five ids at the numbers sViewsWithIds gives
        // them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ResultsItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the layout tag by which mapBindings found the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        // Posts the rebind rather than running it now; executeBindings later clears the flags.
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
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is all a rebind does, so hasPendingBindings turns false after it.
            mDirtyFlags = 0;
        }
        // No expressions to bind.
    }
    // bit 0: full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
