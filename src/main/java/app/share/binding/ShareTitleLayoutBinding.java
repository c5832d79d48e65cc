/*
 * Binds a title bar whose ConstraintLayout root holds close and setting image views and a title
 * text. The class offers only bind, so it works on a view already inflated inside another layout,
 * as ShareHistorySettingsBinding uses it.
 */
package app.share.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

public final class ShareTitleLayoutBinding implements ViewBinding {
    private final ConstraintLayout root;

    public final ImageView closeIcon;

    public final ImageView settingIcon;

    public final TextView titleText;

    private ShareTitleLayoutBinding(ConstraintLayout root, ImageView closeIcon,
            ImageView settingIcon, TextView titleText) {
        this.root = root;
        this.closeIcon = closeIcon;
        this.settingIcon = settingIcon;
        this.titleText = titleText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    /**
     * Looks up close, setting and title in that order. With both the setting and title views
     * absent, id stops at iv_share_dialog_setting and that name is reported.
     */
    @NonNull
    public static ShareTitleLayoutBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            id = R.id.iv_share_dialog_close;
            ImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
            if (closeIcon == null) {
                break missingId;
            }

            id = R.id.iv_share_dialog_setting;
            ImageView settingIcon = ViewBindings.findChildViewById(rootView, id);
            if (settingIcon == null) {
                break missingId;
            }

            id = R.id.tv_share_dialog_title;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The root cast comes last, after all three lookups, so a missing child is reported
            // ahead of a wrong root type.
            return new ShareTitleLayoutBinding((ConstraintLayout) rootView, closeIcon, settingIcon,
                    titleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
