/*
 * Binds the profile selection layout, which has no expressions, so the binding only finds its
 * views and tracks whether a rebind is pending. The constructor maps the view tree into slots,
 * hands slots 1 to 3 to the base class with their casts, and marks everything dirty. mDirtyFlags
 * is read and written under the instance lock, and it is the only state that invalidateAll,
 * hasPendingBindings and executeBindings share.
 */
package ca.ixvanor.tpp22.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ca.ixvanor.tpp22.R;

/**
 * Binding for the profile selection layout: the create button, the profile list and the search view.
 */
public class FragmentSelectProfileBindingImpl extends FragmentSelectProfileBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Views found by id; slot 0 is the root, found through its tag.
        sViewsWithIds.put(R.id.create_new_profile, 1);
        sViewsWithIds.put(R.id.profiles_recycler_view, 2);
        sViewsWithIds.put(R.id.search_view, 3);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentSelectProfileBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are 4 slots: the root at 0 plus the three ids put in sViewsWithIds; if a view's
        // type changes in the layout, its cast below throws ClassCastException.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentSelectProfileBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (android.widget.SearchView) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Queues the first rebind, which only clears the dirty flags.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0 and replaces the all-bits starting value, so hasPendingBindings
                // stays true until executeBindings runs.
                mDirtyFlags = 0x1L;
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
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observables are tracked, so a field change never asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // No expressions to bind.
    }
    // bit 0: full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
