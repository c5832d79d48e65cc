/*
 * Concrete binding for the EditText layout. mapBindings fills a two-slot array, with the root
 * LinearLayout in slot 0 and the EditText in slot 1. Because no data is bound, the dirty flag only
 * records whether a rebind pass is still pending.
 */
package app.share.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.taltato.hearthstone.R;

public class CountdownSettingsEdittextBindingImpl extends CountdownSettingsEdittextBinding  {

    private static final SparseIntArray viewIdMap = new SparseIntArray();
    static {
        // Slot 1 matches the EditText constructor argument, and slot 0 is kept for the root, hence
        // the size 2 passed to mapBindings.
        viewIdMap.put(R.id.et, 1);
    }
    @NonNull
    private final LinearLayout mboundView0;
    private long mDirtyFlags = -1L;

    public CountdownSettingsEdittextBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, viewIdMap));
    }
    private CountdownSettingsEdittextBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.EditText) bindings[1]
            );
        // The root is kept as mboundView0 so its tag, already read by mapBindings, can be cleared,
        // and setRootTag then ties this binding to the root view.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // The binding stays dirty until executeBindings() resets the flag to 0.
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
    protected void executeBindings() {
        // Nothing is bound, so a pass only resets the flag that hasPendingBindings reads.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
