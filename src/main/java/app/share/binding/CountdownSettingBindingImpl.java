/*
 * Concrete binding for the countdown settings layout, which has no variables and no observed
 * fields. Its work is to locate the views once and keep the dirty-flag bookkeeping that
 * ViewDataBinding expects. viewIdMap tells mapBindings which slot of a 33-element array each view
 * ID fills, and the private constructor casts each slot to the superclass field it belongs to.
 * After construction, invalidateAll marks the binding dirty and requests a rebind, and
 * executeBindings just clears the flag because nothing is bound to the views.
 */
package app.share.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.taltato.hearthstone.R;

public class CountdownSettingBindingImpl extends CountdownSettingBinding  {

    /**
     * Maps each view ID to its slot in the bindings array. Slot 0 is kept for the root, so this
     * map fills slots 1 to 32 and mapBindings is sized 33. Adding a view means taking the next
     * free number, raising that size by one and passing the new slot to the superclass
     * constructor.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();
    static {
        viewIdMap.put(R.id.app_bar, 1);
        viewIdMap.put(R.id.collapsing_toolbar, 2);
        viewIdMap.put(R.id.action_bar, 3);
        viewIdMap.put(R.id.tv_countdown_setting_general, 4);
        viewIdMap.put(R.id.rl_countdown_setting_event_name, 5);
        viewIdMap.put(R.id.tv_countdown_setting_event_name_title, 6);
        viewIdMap.put(R.id.iv_recurring_event_name_icon, 7);
        viewIdMap.put(R.id.tv_countdown_setting_event_name_desc, 8);
        viewIdMap.put(R.id.rl_countdown_setting_date, 9);
        viewIdMap.put(R.id.tv_countdown_setting_date_title, 10);
        viewIdMap.put(R.id.tv_countdown_setting_date_desc, 11);
        viewIdMap.put(R.id.rl_countdown_setting_formats, 12);
        viewIdMap.put(R.id.tv_countdown_setting_formats_title, 13);
        viewIdMap.put(R.id.tv_countdown_setting_formats_desc, 14);
        viewIdMap.put(R.id.rl_countdown_setting_shape, 15);
        viewIdMap.put(R.id.countdown_shape_title, 16);
        viewIdMap.put(R.id.recycler_countdown_shapes, 17);
        viewIdMap.put(R.id.countdown_shape_desc, 18);
        viewIdMap.put(R.id.tv_countdown_setting_others, 19);
        viewIdMap.put(R.id.rl_countdown_setting_display_date, 20);
        viewIdMap.put(R.id.switch_countdown_setting_display_date, 21);
        viewIdMap.put(R.id.rl_countdown_setting_recurring, 22);
        viewIdMap.put(R.id.iv_countdown_setting_recurring, 23);
        viewIdMap.put(R.id.tv_countdown_setting_recurring_title, 24);
        viewIdMap.put(R.id.tv_countdown_setting_recurring_desc, 25);
        viewIdMap.put(R.id.rl_countdown_setting_reminder, 26);
        viewIdMap.put(R.id.iv_countdown_setting_reminder, 27);
        viewIdMap.put(R.id.tv_countdown_setting_reminder_title, 28);
        viewIdMap.put(R.id.tv_countdown_setting_reminder_desc, 29);
        viewIdMap.put(R.id.switch_countdown_setting_reminder, 30);
        viewIdMap.put(R.id.tips_icon, 31);
        viewIdMap.put(R.id.tips_dsp, 32);
    }
    /**
     * Starts with every bit set. The constructor resets it to 1 through invalidateAll, and hasPendingBindings()
     * then reports pending work until executeBindings() clears it.
     */
    private long mDirtyFlags = -1L;

    public CountdownSettingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root's tree once and fills the array by these slots; the null
        // argument means no included layouts are mapped.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 33, null, viewIdMap));
    }
    private CountdownSettingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The zero is the count of observable local fields. Each cast picks a slot in superclass
        // parameter order; for example, R.id.action_bar was given slot 3, and bindings[3] is the
        // first view argument, actionBar. Slot 0, the root, is passed as coordinatorLayout.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.Toolbar) bindings[3]
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (com.google.android.material.appbar.CollapsingToolbarLayout) bindings[2]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[16]
            , (android.widget.ImageView) bindings[23]
            , (android.widget.ImageView) bindings[27]
            , (android.widget.ImageView) bindings[7]
            , (androidx.recyclerview.widget.RecyclerView) bindings[17]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[20]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[22]
            , (android.widget.RelativeLayout) bindings[26]
            , (android.widget.RelativeLayout) bindings[15]
            , (com.taltato.ui.support.NtMaterialSwitch) bindings[21]
            , (com.taltato.ui.support.NtMaterialSwitch) bindings[30]
            , (android.widget.TextView) bindings[32]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[28]
            );
        // Clears the root's tag, which mapBindings read while matching views. setRootTag then
        // attaches this binding to the root so it can be found again from the view.
        this.coordinatorLayout.setTag(null);
        setRootTag(root);
        // Sets the dirty flag and calls requestRebind() only once every field is assigned.
        invalidateAll();
    }

    /**
     * The single dirty bit is written under the lock before requestRebind schedules a pass, so
     * that pass finds pending work.
     */
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reading under the same lock that invalidateAll and executeBindings take makes the latest
        // 64-bit flag value visible across threads.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Nothing in the layout depends on data, so a pass only clears the flag, and
        // hasPendingBindings then returns false until the next invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout declares no variables.
        return false;
    }

    /**
     * The local field count passed to the superclass is 0, so no observable is registered and
     * false tells the runtime that no rebind is needed.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
