/*
 * Binds the second pedometer share page. Its StickerView root holds two LinearLayouts, one for
 * today's steps and one for the seven-day average, plus six text views, three for each metric:
 * Des, reach percent and value. inflate builds the layout, and bind resolves all eight children by
 * id in a fixed order. A binding is returned only when every child is present; otherwise the
 * NullPointerException names the first absent id in that order. root and stickerAlias are the same
 * view.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.cardservice.brarefen.sticker.StickerView;
import com.taltato.hearthstone.R;

public final class SharePedometerPage2Binding implements ViewBinding {
    private final StickerView root;

    public final StickerView stickerAlias;

    /**
     * This layout is found under ll_seven_day_average_steps. bind searches every child from the
     * root, not from inside this layout.
     */
    public final LinearLayout sevenDayAverageStepsLayout;

    public final LinearLayout todayStepsLayout;

    public final TextView sevenDayAverageDesText;

    public final TextView sevenDayAverageReachPercentText;

    public final TextView sevenDayAverageValueText;

    public final TextView todayStepsDesText;

    public final TextView todayStepsReachPercentText;

    public final TextView todayStepsValueText;

    private SharePedometerPage2Binding(StickerView root, StickerView stickerAlias,
            LinearLayout sevenDayAverageStepsLayout, LinearLayout todayStepsLayout,
            TextView sevenDayAverageDesText, TextView sevenDayAverageReachPercentText,
            TextView sevenDayAverageValueText, TextView todayStepsDesText,
            TextView todayStepsReachPercentText, TextView todayStepsValueText) {
        this.root = root;
        this.stickerAlias = stickerAlias;
        this.sevenDayAverageStepsLayout = sevenDayAverageStepsLayout;
        this.todayStepsLayout = todayStepsLayout;
        this.sevenDayAverageDesText = sevenDayAverageDesText;
        this.sevenDayAverageReachPercentText = sevenDayAverageReachPercentText;
        this.sevenDayAverageValueText = sevenDayAverageValueText;
        this.todayStepsDesText = todayStepsDesText;
        this.todayStepsReachPercentText = todayStepsReachPercentText;
        this.todayStepsValueText = todayStepsValueText;
    }

    @Override
    @NonNull
    public StickerView getRoot() {
        return root;
    }

    @NonNull
    public static SharePedometerPage2Binding inflate(@NonNull LayoutInflater inflater) {
        // This builds the page without a container, so nothing is attached and no parent layout
        // params apply.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SharePedometerPage2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_share_pedometer_page2, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SharePedometerPage2Binding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            // The cast runs first, so a root that is not a StickerView throws ClassCastException
            // before any missing child is checked.
            StickerView stickerAlias = (StickerView) rootView;

            // Lookups go layouts first, then the seven-day texts, then today's texts. For example,
            // with both ll_today_steps and today_steps_value_txt absent, the block breaks at
            // ll_today_steps and only that id is reported.
            id = R.id.ll_seven_day_average_steps;
            LinearLayout sevenDayAverageStepsLayout = ViewBindings.findChildViewById(rootView, id);
            if (sevenDayAverageStepsLayout == null) {
                break missingId;
            }

            id = R.id.ll_today_steps;
            LinearLayout todayStepsLayout = ViewBindings.findChildViewById(rootView, id);
            if (todayStepsLayout == null) {
                break missingId;
            }

            id = R.id.seven_day_average_des_txt;
            TextView sevenDayAverageDesText = ViewBindings.findChildViewById(rootView, id);
            if (sevenDayAverageDesText == null) {
                break missingId;
            }

            // Each of the six text views is a separate required lookup, so a layout that drops any
            // one of them fails binding instead of leaving a null field.
            id = R.id.seven_day_average_reach_percent_txt;
            TextView sevenDayAverageReachPercentText = ViewBindings.findChildViewById(rootView, id);
            if (sevenDayAverageReachPercentText == null) {
                break missingId;
            }

            id = R.id.seven_day_average_value_txt;
            TextView sevenDayAverageValueText = ViewBindings.findChildViewById(rootView, id);
            if (sevenDayAverageValueText == null) {
                break missingId;
            }

            id = R.id.today_steps_des_txt;
            TextView todayStepsDesText = ViewBindings.findChildViewById(rootView, id);
            if (todayStepsDesText == null) {
                break missingId;
            }

            id = R.id.today_steps_reach_percent_txt;
            TextView todayStepsReachPercentText = ViewBindings.findChildViewById(rootView, id);
            if (todayStepsReachPercentText == null) {
                break missingId;
            }

            id = R.id.today_steps_value_txt;
            TextView todayStepsValueText = ViewBindings.findChildViewById(rootView, id);
            if (todayStepsValueText == null) {
                break missingId;
            }

            return new SharePedometerPage2Binding((StickerView) rootView, stickerAlias,
                    sevenDayAverageStepsLayout, todayStepsLayout, sevenDayAverageDesText,
                    sevenDayAverageReachPercentText, sevenDayAverageValueText, todayStepsDesText,
                    todayStepsReachPercentText, todayStepsValueText);
        }
        // id holds the failing lookup because every check assigns it before searching.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
