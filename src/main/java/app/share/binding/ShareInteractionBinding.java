/*
 * Holds typed references to the fragment_share_interaction layout: a ConstraintLayout root, two
 * ViewStubs, several FrameLayout containers, a user image, a history list, two text views and a
 * nested binding for an included title layout. inflate builds the tree and passes it to bind. bind
 * resolves each child by ID in a fixed order and either returns a complete binding or throws with
 * the name of the first missing ID. The nested ShareTitleLayoutBinding is built inside bind from
 * the included view, so the two bindings share that subtree.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.hearthstone.R;
import com.taltato.hearthstone.base.brarefen.interaction.view.BSDRecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareInteractionBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout root;

    @NonNull
    public final ConstraintLayout container;

    /**
     * Holds the stub itself; once a ViewStub is inflated it removes itself from the hierarchy, so
     * this reference then points to a detached stub rather than the inflated content.
     */
    @NonNull
    public final ViewStub emptyStub;

    @NonNull
    public final ViewStub noNetStub;

    @NonNull
    public final FrameLayout skeletonLayout;

    @NonNull
    public final FrameLayout userContainer;

    @NonNull
    public final FrameLayout viewPagerLayout;

    @NonNull
    public final ImageView userAvatar;

    @NonNull
    public final BSDRecyclerView shareHistoryList;

    @NonNull
    public final FrameLayout interactionButtonLayout;

    /**
     * Nested binding over the included title layout, created by bind from the view found under
     * share_title_layout.
     */
    @NonNull
    public final ShareTitleLayoutBinding shareTitle;

    @NonNull
    public final TextView tvLastUpdateTime;

    @NonNull
    public final TextView shareHistoryText;

    private ShareInteractionBinding(@NonNull ConstraintLayout rootView,
        @NonNull ConstraintLayout container, @NonNull ViewStub emptyStub,
        @NonNull ViewStub noNetStub, @NonNull FrameLayout skeletonLayout,
        @NonNull FrameLayout userContainer, @NonNull FrameLayout viewPagerLayout,
        @NonNull ImageView userAvatar, @NonNull BSDRecyclerView shareHistoryList,
        @NonNull FrameLayout interactionButtonLayout, @NonNull ShareTitleLayoutBinding shareTitle,
        @NonNull TextView tvLastUpdateTime, @NonNull TextView shareHistoryText) {
        this.root = rootView;
        this.container = container;
        this.emptyStub = emptyStub;
        this.noNetStub = noNetStub;
        this.skeletonLayout = skeletonLayout;
        this.userContainer = userContainer;
        this.viewPagerLayout = viewPagerLayout;
        this.userAvatar = userAvatar;
        this.shareHistoryList = shareHistoryList;
        this.interactionButtonLayout = interactionButtonLayout;
        this.shareTitle = shareTitle;
        this.tvLastUpdateTime = tvLastUpdateTime;
        this.shareHistoryText = shareHistoryText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareInteractionBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params, and attachment happens in the next step when
        // requested.
        View root = inflater.inflate(R.layout.fragment_share_interaction, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareInteractionBinding bind(@NonNull View rootView) {
        int id;
        // Every lookup stores its ID in id before searching, so breaking out of this block reaches
        // the throw with id naming the missing view. For example, if only rv_share_history is
        // absent, the six lookups before it succeed and the message names that ID.
        missingId: {
            // container is the root view itself, cast rather than looked up, so it is never
            // reported as missing, and a root that is not a ConstraintLayout fails here with
            // ClassCastException.
            ConstraintLayout container = (ConstraintLayout) rootView;

            id = R.id.fl_empty_layout;
            ViewStub emptyStub = ViewBindings.findChildViewById(rootView, id);
            if (emptyStub == null) {
                break missingId;
            }

            id = R.id.fl_no_net_layout;
            ViewStub noNetStub = ViewBindings.findChildViewById(rootView, id);
            if (noNetStub == null) {
                break missingId;
            }

            id = R.id.fl_Skeletion;
            FrameLayout skeletonLayout = ViewBindings.findChildViewById(rootView, id);
            if (skeletonLayout == null) {
                break missingId;
            }

            id = R.id.fl_user_container;
            FrameLayout userContainer = ViewBindings.findChildViewById(rootView, id);
            if (userContainer == null) {
                break missingId;
            }

            id = R.id.fl_vp;
            FrameLayout viewPagerLayout = ViewBindings.findChildViewById(rootView, id);
            if (viewPagerLayout == null) {
                break missingId;
            }

            id = R.id.iv_user;
            ImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
            if (userAvatar == null) {
                break missingId;
            }

            id = R.id.rv_share_history;
            BSDRecyclerView shareHistoryList = ViewBindings.findChildViewById(rootView, id);
            if (shareHistoryList == null) {
                break missingId;
            }

            id = R.id.share_interaction_button;
            FrameLayout interactionButtonLayout = ViewBindings.findChildViewById(rootView, id);
            if (interactionButtonLayout == null) {
                break missingId;
            }

            id = R.id.share_title_layout;
            // Looked up as a plain View because the child binding does its own lookups on this
            // subtree next.
            View shareTitle = ViewBindings.findChildViewById(rootView, id);
            if (shareTitle == null) {
                break missingId;
            }
            // Runs before the remaining lookups, so a failure inside the child bind surfaces ahead
            // of a missing tv_last_update_time or tv_share_history.
            ShareTitleLayoutBinding binding_shareTitle = ShareTitleLayoutBinding.bind(shareTitle);

            id = R.id.tv_last_update_time;
            TextView tvLastUpdateTime = ViewBindings.findChildViewById(rootView, id);
            if (tvLastUpdateTime == null) {
                break missingId;
            }

            id = R.id.tv_share_history;
            TextView shareHistoryText = ViewBindings.findChildViewById(rootView, id);
            if (shareHistoryText == null) {
                break missingId;
            }

            // rootView is passed twice, as the private root and as container, so both fields
            // reference the same ConstraintLayout.
            return new ShareInteractionBinding((ConstraintLayout) rootView, container, emptyStub,
                noNetStub, skeletonLayout, userContainer, viewPagerLayout, userAvatar,
                shareHistoryList, interactionButtonLayout, binding_shareTitle, tvLastUpdateTime,
                shareHistoryText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
