/*
 * Binds one share interaction list item. inflate creates share_interaction_item, and bind resolves
 * nine children of its ConstraintLayout root in a fixed order: an image frame, two plain views,
 * three image views and three text views. Each lookup records its id before searching, so the
 * first absent child is the one named in the NullPointerException. A binding object is returned
 * only when all nine children are found. root and rootAlias refer to the same view.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

public final class ShareInteractionItemBinding implements ViewBinding {
    private final ConstraintLayout root;

    public final ConstraintLayout rootAlias;

    public final FrameLayout imageFrame;

    /**
     * fuZhuLengthView and fuZhuView are held as plain View, so callers get only View methods
     * unless they cast.
     */
    public final View fuZhuLengthView;

    public final View fuZhuView;

    public final ImageView ivImage;

    public final ImageView ivStick;

    public final ImageView ivUserAvatar;

    public final TextView desc;

    public final TextView messageTime;

    public final TextView userName;

    private ShareInteractionItemBinding(ConstraintLayout root, ConstraintLayout rootAlias,
            FrameLayout imageFrame, View fuZhuLengthView, View fuZhuView, ImageView ivImage,
            ImageView ivStick, ImageView ivUserAvatar, TextView desc, TextView messageTime,
            TextView userName) {
        this.root = root;
        this.rootAlias = rootAlias;
        this.imageFrame = imageFrame;
        this.fuZhuLengthView = fuZhuLengthView;
        this.fuZhuView = fuZhuView;
        this.ivImage = ivImage;
        this.ivStick = ivStick;
        this.ivUserAvatar = ivUserAvatar;
        this.desc = desc;
        this.messageTime = messageTime;
        this.userName = userName;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareInteractionItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The false here keeps inflation from attaching the view. The attachToParent branch adds
        // it afterwards, and parent must be non-null in that case.
        View root = inflater.inflate(R.layout.share_interaction_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareInteractionItemBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            // The cast happens before any lookup, so a root of the wrong type throws
            // ClassCastException rather than the missing-view error.
            ConstraintLayout rootAlias = (ConstraintLayout) rootView;

            // The search order decides which id is reported when several children are missing. For
            // example, with both iv_image and tv_desc absent, the block breaks at iv_image and
            // only that name appears in the message.
            id = R.id.fl_image;
            FrameLayout imageFrame = ViewBindings.findChildViewById(rootView, id);
            if (imageFrame == null) {
                break missingId;
            }

            id = R.id.iv_fu_zhu_length;
            View fuZhuLengthView = ViewBindings.findChildViewById(rootView, id);
            if (fuZhuLengthView == null) {
                break missingId;
            }

            id = R.id.iv_fu_zhu_view;
            View fuZhuView = ViewBindings.findChildViewById(rootView, id);
            if (fuZhuView == null) {
                break missingId;
            }

            id = R.id.iv_image;
            ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
            if (ivImage == null) {
                break missingId;
            }

            id = R.id.iv_stick;
            ImageView ivStick = ViewBindings.findChildViewById(rootView, id);
            if (ivStick == null) {
                break missingId;
            }

            id = R.id.iv_user_avatar;
            ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivUserAvatar == null) {
                break missingId;
            }

            id = R.id.tv_desc;
            TextView desc = ViewBindings.findChildViewById(rootView, id);
            if (desc == null) {
                break missingId;
            }

            id = R.id.tv_message_time;
            TextView messageTime = ViewBindings.findChildViewById(rootView, id);
            if (messageTime == null) {
                break missingId;
            }

            id = R.id.tv_user_name;
            TextView userName = ViewBindings.findChildViewById(rootView, id);
            if (userName == null) {
                break missingId;
            }

            return new ShareInteractionItemBinding((ConstraintLayout) rootView, rootAlias,
                    imageFrame, fuZhuLengthView, fuZhuView, ivImage, ivStick, ivUserAvatar, desc,
                    messageTime, userName);
        }
        // This line is reached only through a break. getResourceName turns the int left in id into
        // its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
