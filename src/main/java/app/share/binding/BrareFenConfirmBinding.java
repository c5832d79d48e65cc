/*
 * Holds typed references to the views of the dialog_share_widget_confirm layout: a
 * ConstraintLayout root, three text buttons, an avatar image, and title and description texts.
 * inflate builds the view tree and hands it to bind. bind looks up each child by ID and either
 * returns a fully populated binding or throws, naming the first ID it could not find. Every field
 * is set once in the private constructor, so instances come only from bind or inflate.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.hearthstone.R;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BrareFenConfirmBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final TextView button1;

    @NonNull
    public final TextView button2;

    @NonNull
    public final TextView button3;

    @NonNull
    public final TextView descText;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ImageView userAvatar;

    /**
     * Parameter order differs from field order, with userAvatar before descText, and bind passes
     * its arguments in this constructor order.
     */
    private BrareFenConfirmBinding(@NonNull ConstraintLayout rootView, @NonNull TextView button1, @NonNull TextView button2, @NonNull TextView button3, @NonNull ImageView userAvatar, @NonNull TextView descText, @NonNull TextView titleText) {
        this.root = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.userAvatar = userAvatar;
        this.descText = descText;
        this.titleText = titleText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static BrareFenConfirmBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToParent false lets the inflater build layout params from the
        // parent without adding the view, and the view is added in the next step only when asked.
        View root = inflater.inflate(R.layout.dialog_share_widget_confirm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BrareFenConfirmBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id first, so a break out of this block leaves id naming the
        // missing view; for example, if btn1 and btn2 resolve but btn3 is null, the message names
        // btn3's resource.
        missingId: {
            id = R.id.btn1;
            TextView button1 = ViewBindings.findChildViewById(rootView, id);
            if (button1 == null) {
                break missingId;
            }

            id = R.id.btn2;
            TextView button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 == null) {
                break missingId;
            }

            id = R.id.btn3;
            TextView button3 = ViewBindings.findChildViewById(rootView, id);
            if (button3 == null) {
                break missingId;
            }

            id = R.id.iv_user_avatar;
            ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
            if (userAvatar == null) {
                break missingId;
            }

            id = R.id.tv_desc;
            TextView descText = ViewBindings.findChildViewById(rootView, id);
            if (descText == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView titleText = ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout, so a root of another type fails here with
            // ClassCastException instead of the missing-view message.
            return new BrareFenConfirmBinding((ConstraintLayout) rootView, button1, button2,
                button3, userAvatar, descText, titleText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
