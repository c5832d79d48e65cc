/*
 * Binds the share interaction skeleton screen, a ConstraintLayout root holding placeholder views.
 * These include avatar, container, name and description views numbered 1 to 3, two
 * SkeletonViewGroups, time and vp placeholders, two text views and a plain view. inflate builds
 * fragment_share_st_interaction_skeleton, and bind resolves nineteen children by id. A binding
 * exists only when every lookup succeeds; otherwise the NullPointerException names the first
 * absent id. root and rootAlias are the same view.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.common.widgets.skeleton.view.SkeletonView;
import com.taltato.common.widgets.skeleton.view.SkeletonViewGroup;
import com.taltato.hearthstone.R;

public final class ShareStInteractionSkeletonBinding implements ViewBinding {
    private final ConstraintLayout root;

    /**
     * avatarSkeleton1 is an ImageView, while avatarSkeleton2 and avatarSkeleton3 are TextViews.
     * Code that treats the three alike must stick to View methods.
     */
    public final ImageView avatarSkeleton1;

    public final TextView avatarSkeleton2;

    public final TextView avatarSkeleton3;

    public final ConstraintLayout clRoot1;

    public final ConstraintLayout clRoot2;

    public final ConstraintLayout clRoot3;

    public final SkeletonView descSkeleton1;

    public final SkeletonView descSkeleton2;

    public final SkeletonView descSkeleton3;

    /**
     * The group views are looked up like any other child. bind does not check whether the
     * SkeletonView fields sit inside them.
     */
    public final SkeletonViewGroup itemSkeletonGroup;

    public final SkeletonView nameSkeleton1;

    public final SkeletonView nameSkeleton2;

    public final SkeletonView nameSkeleton3;

    /**
     * This field is held as a plain View, so callers get only View methods unless they cast.
     */
    public final View shareInteractionButton1;

    /**
     * This is the same object as root, assigned by casting rootView partway through bind.
     */
    public final ConstraintLayout rootAlias;

    public final SkeletonView timeSkeleton;

    /**
     * tvShareHistory and tvSkeletonReact are ordinary TextViews among the placeholders, and both
     * are required like every other child.
     */
    public final TextView tvShareHistory;

    public final TextView tvSkeletonReact;

    /**
     * vpSkeleton and vpSkeletonGroup are separate required lookups. Losing either one from the
     * layout fails binding.
     */
    public final SkeletonView vpSkeleton;

    public final SkeletonViewGroup vpSkeletonGroup;

    private ShareStInteractionSkeletonBinding(ConstraintLayout root, ImageView avatarSkeleton1,
            TextView avatarSkeleton2, TextView avatarSkeleton3, ConstraintLayout clRoot1,
            ConstraintLayout clRoot2, ConstraintLayout clRoot3, SkeletonView descSkeleton1,
            SkeletonView descSkeleton2, SkeletonView descSkeleton3,
            SkeletonViewGroup itemSkeletonGroup, SkeletonView nameSkeleton1,
            SkeletonView nameSkeleton2, SkeletonView nameSkeleton3, View shareInteractionButton1,
            ConstraintLayout rootAlias, SkeletonView timeSkeleton, TextView tvShareHistory,
            TextView tvSkeletonReact, SkeletonView vpSkeleton, SkeletonViewGroup vpSkeletonGroup) {
        this.root = root;
        this.avatarSkeleton1 = avatarSkeleton1;
        this.avatarSkeleton2 = avatarSkeleton2;
        this.avatarSkeleton3 = avatarSkeleton3;
        this.clRoot1 = clRoot1;
        this.clRoot2 = clRoot2;
        this.clRoot3 = clRoot3;
        this.descSkeleton1 = descSkeleton1;
        this.descSkeleton2 = descSkeleton2;
        this.descSkeleton3 = descSkeleton3;
        this.itemSkeletonGroup = itemSkeletonGroup;
        this.nameSkeleton1 = nameSkeleton1;
        this.nameSkeleton2 = nameSkeleton2;
        this.nameSkeleton3 = nameSkeleton3;
        this.shareInteractionButton1 = shareInteractionButton1;
        this.rootAlias = rootAlias;
        this.timeSkeleton = timeSkeleton;
        this.tvShareHistory = tvShareHistory;
        this.tvSkeletonReact = tvSkeletonReact;
        this.vpSkeleton = vpSkeleton;
        this.vpSkeletonGroup = vpSkeletonGroup;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return root;
    }

    @NonNull
    public static ShareStInteractionSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ShareStInteractionSkeletonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches directly. The flag only drives the addView below, which needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_share_st_interaction_skeleton, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ShareStInteractionSkeletonBinding bind(@NonNull View rootView) {
        // id holds the last looked-up view id, reported if that view is missing
        int id;
        missingId: {
            // Lookups run in the constructor's argument order. For example, with both
            // name_skeleton2 and vp_skeleton absent, the block breaks at name_skeleton2 and only
            // that id is reported.
            id = R.id.avatar_skeleton1;
            ImageView avatarSkeleton1 = ViewBindings.findChildViewById(rootView, id);
            if (avatarSkeleton1 == null) {
                break missingId;
            }

            id = R.id.avatar_skeleton2;
            TextView avatarSkeleton2 = ViewBindings.findChildViewById(rootView, id);
            if (avatarSkeleton2 == null) {
                break missingId;
            }

            id = R.id.avatar_skeleton3;
            TextView avatarSkeleton3 = ViewBindings.findChildViewById(rootView, id);
            if (avatarSkeleton3 == null) {
                break missingId;
            }

            id = R.id.cl_root1;
            ConstraintLayout clRoot1 = ViewBindings.findChildViewById(rootView, id);
            if (clRoot1 == null) {
                break missingId;
            }

            id = R.id.cl_root2;
            ConstraintLayout clRoot2 = ViewBindings.findChildViewById(rootView, id);
            if (clRoot2 == null) {
                break missingId;
            }

            id = R.id.cl_root3;
            ConstraintLayout clRoot3 = ViewBindings.findChildViewById(rootView, id);
            if (clRoot3 == null) {
                break missingId;
            }

            id = R.id.desc_skeleton1;
            SkeletonView descSkeleton1 = ViewBindings.findChildViewById(rootView, id);
            if (descSkeleton1 == null) {
                break missingId;
            }

            id = R.id.desc_skeleton2;
            SkeletonView descSkeleton2 = ViewBindings.findChildViewById(rootView, id);
            if (descSkeleton2 == null) {
                break missingId;
            }

            id = R.id.desc_skeleton3;
            SkeletonView descSkeleton3 = ViewBindings.findChildViewById(rootView, id);
            if (descSkeleton3 == null) {
                break missingId;
            }

            // itemSkeletonGroup is checked after the numbered avatar, container and description
            // views and before the names. So if it is missing, none of the name views are
            // searched.
            id = R.id.item_skeleton_group;
            SkeletonViewGroup itemSkeletonGroup = ViewBindings.findChildViewById(rootView, id);
            if (itemSkeletonGroup == null) {
                break missingId;
            }

            id = R.id.name_skeleton1;
            SkeletonView nameSkeleton1 = ViewBindings.findChildViewById(rootView, id);
            if (nameSkeleton1 == null) {
                break missingId;
            }

            id = R.id.name_skeleton2;
            SkeletonView nameSkeleton2 = ViewBindings.findChildViewById(rootView, id);
            if (nameSkeleton2 == null) {
                break missingId;
            }

            id = R.id.name_skeleton3;
            SkeletonView nameSkeleton3 = ViewBindings.findChildViewById(rootView, id);
            if (nameSkeleton3 == null) {
                break missingId;
            }

            id = R.id.share_interaction_button1;
            View shareInteractionButton1 = ViewBindings.findChildViewById(rootView, id);
            if (shareInteractionButton1 == null) {
                break missingId;
            }

            // The root cast comes after fourteen lookups: three avatars, three containers, three
            // descriptions, the item group, three names and the button. A wrong root type with all
            // of those present fails here with ClassCastException, while a missing earlier child
            // fails first with the NullPointerException.
            ConstraintLayout rootAlias = (ConstraintLayout) rootView;

            id = R.id.time_skeleton;
            SkeletonView timeSkeleton = ViewBindings.findChildViewById(rootView, id);
            if (timeSkeleton == null) {
                break missingId;
            }

            id = R.id.tv_share_history;
            TextView tvShareHistory = ViewBindings.findChildViewById(rootView, id);
            if (tvShareHistory == null) {
                break missingId;
            }

            id = R.id.tv_skeleton_react;
            TextView tvSkeletonReact = ViewBindings.findChildViewById(rootView, id);
            if (tvSkeletonReact == null) {
                break missingId;
            }

            id = R.id.vp_skeleton;
            SkeletonView vpSkeleton = ViewBindings.findChildViewById(rootView, id);
            if (vpSkeleton == null) {
                break missingId;
            }

            id = R.id.vp_skeleton_group;
            SkeletonViewGroup vpSkeletonGroup = ViewBindings.findChildViewById(rootView, id);
            if (vpSkeletonGroup == null) {
                break missingId;
            }

            // Argument order must match the constructor's parameters. Several share a type, such
            // as the eight SkeletonView arguments, so a swap would still compile but bind the
            // wrong views.
            return new ShareStInteractionSkeletonBinding((ConstraintLayout) rootView, avatarSkeleton1,
                    avatarSkeleton2, avatarSkeleton3, clRoot1, clRoot2, clRoot3, descSkeleton1,
                    descSkeleton2, descSkeleton3, itemSkeletonGroup, nameSkeleton1, nameSkeleton2,
                    nameSkeleton3, shareInteractionButton1, rootAlias, timeSkeleton, tvShareHistory,
                    tvSkeletonReact, vpSkeleton, vpSkeletonGroup);
        }
        // getResourceName expands the int id into its full resource name, so the message shows the
        // layout's id name rather than a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
