/*
 * Holds typed references to the widget_screen_time_over_limit_item_time layout, whose root is a
 * StickerView. The views are a container layout, hour and minute values with their unit labels,
 * and two further text views. inflate creates the tree and delegates to bind, which resolves each
 * child by ID in nested checks. bind returns the binding only when all seven lookups succeed, and
 * otherwise throws naming the ID that failed.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taltato.cardservice.brarefen.sticker.StickerView;
import com.taltato.hearthstone.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ScreenTimeOverLimitItemBinding implements ViewBinding {
    @NonNull
    private final StickerView root;

    @NonNull
    public final LinearLayout screenTimeContainer;

    /**
     * Same object as the root, exposed as a public field while root itself is reachable through
     * getRoot().
     */
    @NonNull
    public final StickerView stickerView;

    @NonNull
    public final TextView tvHour;

    @NonNull
    public final TextView tvHourUnit;

    @NonNull
    public final TextView tvMinute;

    @NonNull
    public final TextView tvMinuteUnit;

    @NonNull
    public final TextView tvOverLimitTxt;

    @NonNull
    public final TextView tvOverTime;

    private ScreenTimeOverLimitItemBinding(@NonNull StickerView rootView, @NonNull LinearLayout screenTimeContainer, @NonNull StickerView stickerView, @NonNull TextView tvHour, @NonNull TextView tvHourUnit, @NonNull TextView tvMinute, @NonNull TextView tvMinuteUnit, @NonNull TextView tvOverLimitTxt, @NonNull TextView tvOverTime) {
        this.root = rootView;
        this.screenTimeContainer = screenTimeContainer;
        this.stickerView = stickerView;
        this.tvHour = tvHour;
        this.tvHourUnit = tvHourUnit;
        this.tvMinute = tvMinute;
        this.tvMinuteUnit = tvMinuteUnit;
        this.tvOverLimitTxt = tvOverLimitTxt;
        this.tvOverTime = tvOverTime;
    }

    @NonNull
    @Override
    public StickerView getRoot() {
        return this.root;
    }

    @NonNull
    public static ScreenTimeOverLimitItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root comes back detached and without parent-derived layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenTimeOverLimitItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is used only for layout params here, and the view is added to it in the next step
        // only when attachToParent is set.
        View root = inflater.inflate(R.layout.widget_screen_time_over_limit_item_time, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenTimeOverLimitItemBinding bind(@NonNull View rootView) {
        // id is reassigned before every lookup, so when a check fails and control falls through to
        // the throw, id still names the missing view. For example, a layout lacking tv_minute_unit
        // passes tv_minute and then fails, and the message names tv_minute_unit.
        int id = R.id.screen_time_container;
        LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
        if (linearLayout != null) {
            // The root itself serves as stickerView. This cast runs only after the container is
            // found, so a root of another type fails with ClassCastException rather than the
            // missing-view message.
            StickerView stickerView = (StickerView) rootView;
            id = R.id.tv_hour;
            TextView tvHour = ViewBindings.findChildViewById(rootView, id);
            if (tvHour != null) {
                id = R.id.tv_hour_unit;
                TextView tvHourUnit = ViewBindings.findChildViewById(rootView, id);
                if (tvHourUnit != null) {
                    id = R.id.tv_minute;
                    TextView tvMinute = ViewBindings.findChildViewById(rootView, id);
                    if (tvMinute != null) {
                        id = R.id.tv_minute_unit;
                        TextView tvMinuteUnit = ViewBindings.findChildViewById(rootView, id);
                        if (tvMinuteUnit != null) {
                            id = R.id.tv_over_limit_txt;
                            TextView tvOverLimitTxt = ViewBindings.findChildViewById(rootView, id);
                            if (tvOverLimitTxt != null) {
                                id = R.id.tv_over_time;
                                TextView tvOverTime = ViewBindings.findChildViewById(rootView, id);
                                if (tvOverTime != null) {
                                    return new ScreenTimeOverLimitItemBinding((StickerView) rootView, linearLayout, stickerView, tvHour, tvHourUnit, tvMinute, tvMinuteUnit, tvOverLimitTxt, tvOverTime);
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
