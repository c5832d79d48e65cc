/*
 * Declares the abstract data-binding type for the activity_countdown_setting screen. It exposes
 * thirty-three view fields: a coordinator and collapsing-toolbar header, rows of layouts with
 * title and description texts, two switches, a shape RecyclerView, and a tip icon and text. The
 * class only stores views handed to its constructor, and the static inflate methods obtain an
 * instance through the data-binding runtime. No data variables are declared, so callers use it
 * purely for direct view access.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.taltato.hearthstone.R;
import com.taltato.ui.support.NtMaterialSwitch;

/**
 * Abstract so that a subclass constructor supplies every view, while callers get instances from
 * inflate through ViewDataBinding.
 */
public abstract class CountdownSettingBinding extends ViewDataBinding {
    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final Toolbar actionBar;

    @NonNull
    public final TextView countdownShapeDesc;

    @NonNull
    public final TextView countdownShapeTitle;

    @NonNull
    public final CollapsingToolbarLayout collapsingToolbar;

    @NonNull
    public final CoordinatorLayout coordinatorLayout;

    @NonNull
    public final TextView dateDesc;

    @NonNull
    public final TextView dateTitle;

    @NonNull
    public final ConstraintLayout eventNameLayout;

    @NonNull
    public final TextView eventNameDesc;

    @NonNull
    public final TextView eventNameTitle;

    @NonNull
    public final RelativeLayout formatsLayout;

    @NonNull
    public final TextView formatsDesc;

    @NonNull
    public final TextView formatsTitle;

    @NonNull
    public final ImageView ivRecurringEventNameIcon;

    @NonNull
    public final ImageView ivRecurringSettingIcon;

    @NonNull
    public final ImageView ivReminderIcon;

    @NonNull
    public final RecyclerView recyclerCountdownShapes;

    @NonNull
    public final RelativeLayout recurringLayout;

    @NonNull
    public final TextView recurringDesc;

    @NonNull
    public final TextView recurringTitle;

    @NonNull
    public final RelativeLayout reminderLayout;

    @NonNull
    public final TextView reminderDesc;

    @NonNull
    public final TextView reminderTitle;

    @NonNull
    public final RelativeLayout rlDateLayout;

    @NonNull
    public final RelativeLayout rlDisplayDateLayout;

    @NonNull
    public final RelativeLayout shapeLayout;

    @NonNull
    public final NtMaterialSwitch switchDisplayDate;

    @NonNull
    public final NtMaterialSwitch switchReminder;

    @NonNull
    public final TextView settingsGeneral;

    @NonNull
    public final TextView othersTitle;

    @NonNull
    public final TextView tipsDsp;

    @NonNull
    public final ImageView tipsIcon;

    /**
     * The component, root and count of observed local fields go straight to ViewDataBinding, and
     * then each view is stored. Parameter order is not field order; for example, actionBar comes
     * before appBar. A subclass must pass views in exactly this sequence, because same-typed views
     * in the wrong position would compile and land in the wrong field.
     */
    protected CountdownSettingBinding(Object _bindingComponent, View _root, int _localFieldCount, Toolbar actionBar, AppBarLayout appBar, CollapsingToolbarLayout collapsingToolbar, CoordinatorLayout coordinatorLayout, TextView countdownShapeDesc, TextView countdownShapeTitle, ImageView ivRecurringSettingIcon, ImageView ivReminderIcon, ImageView ivRecurringEventNameIcon, RecyclerView recyclerCountdownShapes, RelativeLayout rlDateLayout, RelativeLayout rlDisplayDateLayout, ConstraintLayout eventNameLayout, RelativeLayout formatsLayout, RelativeLayout recurringLayout, RelativeLayout reminderLayout, RelativeLayout shapeLayout, NtMaterialSwitch switchDisplayDate, NtMaterialSwitch switchReminder, TextView tipsDsp, ImageView tipsIcon, TextView dateDesc, TextView dateTitle, TextView eventNameDesc, TextView eventNameTitle, TextView formatsDesc, TextView formatsTitle, TextView settingsGeneral, TextView othersTitle, TextView recurringDesc, TextView recurringTitle, TextView reminderDesc, TextView reminderTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.actionBar = actionBar;
        this.collapsingToolbar = collapsingToolbar;
        this.coordinatorLayout = coordinatorLayout;
        this.countdownShapeDesc = countdownShapeDesc;
        this.countdownShapeTitle = countdownShapeTitle;
        this.ivRecurringSettingIcon = ivRecurringSettingIcon;
        this.ivReminderIcon = ivReminderIcon;
        this.ivRecurringEventNameIcon = ivRecurringEventNameIcon;
        this.recyclerCountdownShapes = recyclerCountdownShapes;
        this.rlDateLayout = rlDateLayout;
        this.rlDisplayDateLayout = rlDisplayDateLayout;
        this.eventNameLayout = eventNameLayout;
        this.formatsLayout = formatsLayout;
        this.recurringLayout = recurringLayout;
        this.reminderLayout = reminderLayout;
        this.shapeLayout = shapeLayout;
        this.switchDisplayDate = switchDisplayDate;
        this.switchReminder = switchReminder;
        this.tipsDsp = tipsDsp;
        this.tipsIcon = tipsIcon;
        this.dateDesc = dateDesc;
        this.dateTitle = dateTitle;
        this.eventNameDesc = eventNameDesc;
        this.eventNameTitle = eventNameTitle;
        this.formatsDesc = formatsDesc;
        this.formatsTitle = formatsTitle;
        this.settingsGeneral = settingsGeneral;
        this.othersTitle = othersTitle;
        this.recurringDesc = recurringDesc;
        this.recurringTitle = recurringTitle;
        this.reminderDesc = reminderDesc;
        this.reminderTitle = reminderTitle;
    }

    /**
     * Convenience overload that uses the default DataBindingComponent DataBindingUtil currently
     * holds, which is null if none was set.
     */
    @NonNull
    public static CountdownSettingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CountdownSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and without attaching, so the returned root is detached and its
        // XML layout params are not resolved against any container. The caller must add getRoot()
        // to a hierarchy or set it as content view. The cast holds only if the runtime maps this
        // layout ID to a subclass of this type.
        return (CountdownSettingBinding) ViewDataBinding.inflateInternal(inflater, R.layout.activity_countdown_setting, null, false, component);
    }
}
