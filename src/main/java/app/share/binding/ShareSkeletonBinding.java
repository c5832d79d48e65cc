/*
 * Binds the fragment_share_interaction_skeleton layout, whose ConstraintLayout root holds
 * SkeletonView and SkeletonViewGroup placeholders alongside image, text, plain View and
 * ConstraintLayout children. Both inflate overloads inflate the layout and pass its root to bind.
 * bind resolves twenty-one children by id, in alphabetical order of the ids, and throws a
 * NullPointerException naming the first id not found. The root is also exposed as skeletonRoot, so
 * that field and getRoot return the same ConstraintLayout. A binding exists only for a fully
 * resolved layout.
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

import com.taltato.common.widgets.skeleton.view.SkeletonView;
import com.taltato.common.widgets.skeleton.view.SkeletonViewGroup;
import com.taltato.hearthstone.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareSkeletonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView avatarSkeleton1;

  @NonNull
  public final TextView avatarSkeleton2;

  @NonNull
  public final TextView avatarSkeleton3;

  @NonNull
  public final ConstraintLayout clRoot1;

  @NonNull
  public final ConstraintLayout clRoot2;

  @NonNull
  public final ConstraintLayout clRoot3;

  @NonNull
  public final SkeletonView descSkeleton1;

  @NonNull
  public final SkeletonView descSkeleton2;

  @NonNull
  public final SkeletonView descSkeleton3;

  @NonNull
  public final SkeletonViewGroup itemSkeletonGroup;

  @NonNull
  public final SkeletonView nameSkeleton1;

  @NonNull
  public final SkeletonView nameSkeleton2;

  @NonNull
  public final SkeletonView nameSkeleton3;

  @NonNull
  public final View shareInteractionButton1;

  @NonNull
  public final View shareInteractionButton2;

  @NonNull
  public final ConstraintLayout skeletonRoot;

  @NonNull
  public final SkeletonView timeSkeleton;

  @NonNull
  public final TextView tvShareHistory;

  @NonNull
  public final TextView tvSkeletonCamera;

  @NonNull
  public final TextView tvSkeletonReact;

  @NonNull
  public final SkeletonView vpSkeleton;

  @NonNull
  public final SkeletonViewGroup vpSkeletonGroup;

  private ShareSkeletonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView avatarSkeleton1, @NonNull TextView avatarSkeleton2,
      @NonNull TextView avatarSkeleton3, @NonNull ConstraintLayout clRoot1,
      @NonNull ConstraintLayout clRoot2, @NonNull ConstraintLayout clRoot3,
      @NonNull SkeletonView descSkeleton1, @NonNull SkeletonView descSkeleton2,
      @NonNull SkeletonView descSkeleton3, @NonNull SkeletonViewGroup itemSkeletonGroup,
      @NonNull SkeletonView nameSkeleton1, @NonNull SkeletonView nameSkeleton2,
      @NonNull SkeletonView nameSkeleton3, @NonNull View shareInteractionButton1,
      @NonNull View shareInteractionButton2, @NonNull ConstraintLayout skeletonRoot,
      @NonNull SkeletonView timeSkeleton, @NonNull TextView tvShareHistory,
      @NonNull TextView tvSkeletonCamera, @NonNull TextView tvSkeletonReact,
      @NonNull SkeletonView vpSkeleton, @NonNull SkeletonViewGroup vpSkeletonGroup) {
    this.rootView = rootView;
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
    this.shareInteractionButton2 = shareInteractionButton2;
    this.skeletonRoot = skeletonRoot;
    this.timeSkeleton = timeSkeleton;
    this.tvShareHistory = tvShareHistory;
    this.tvSkeletonCamera = tvSkeletonCamera;
    this.tvSkeletonReact = tvSkeletonReact;
    this.vpSkeleton = vpSkeleton;
    this.vpSkeletonGroup = vpSkeletonGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the parent only supplies layout params, and the addView below attaches. A
    // true flag with a null parent throws there.
    View root = inflater.inflate(R.layout.fragment_share_interaction_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareSkeletonBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.avatar_skeleton1;
      // Lookups run strictly in sequence. If desc_skeleton2 and tv_skeleton_react are both absent,
      // the block exits at desc_skeleton2 and the message names it, and the later lookup never
      // runs.
      ImageView avatarSkeleton1 = ViewBindings.findChildViewById(rootView, id);
      if (avatarSkeleton1 == null) {
        break missingId;
      }

      id = R.id.avatar_skeleton2;
      // The declared types must match the layout: avatar_skeleton1 must be an ImageView, while
      // avatar_skeleton2 and avatar_skeleton3 must be TextViews. A view of another class under one
      // of these ids throws ClassCastException at the assignment instead of the missing-id error.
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
      // This child is typed only as View, so a view of any class under this id is accepted, and
      // the same holds for share_interaction_button2.
      View shareInteractionButton1 = ViewBindings.findChildViewById(rootView, id);
      if (shareInteractionButton1 == null) {
        break missingId;
      }

      id = R.id.share_interaction_button2;
      View shareInteractionButton2 = ViewBindings.findChildViewById(rootView, id);
      if (shareInteractionButton2 == null) {
        break missingId;
      }

      // skeletonRoot is the root itself, not a child lookup, so id is left unchanged. Because the
      // cast comes after fifteen lookups, a missing child among those is reported before a root
      // that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout skeletonRoot = (ConstraintLayout) rootView;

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

      id = R.id.tv_skeleton_camera;
      TextView tvSkeletonCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvSkeletonCamera == null) {
        break missingId;
      }

      id = R.id.tv_skeleton_react;
      TextView tvSkeletonReact = ViewBindings.findChildViewById(rootView, id);
      if (tvSkeletonReact == null) {
        break missingId;
      }

      id = R.id.vp_skeleton;
      // vp_skeleton is a single SkeletonView, while vp_skeleton_group and item_skeleton_group must
      // be SkeletonViewGroup instances. Both kinds are required.
      SkeletonView vpSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (vpSkeleton == null) {
        break missingId;
      }

      id = R.id.vp_skeleton_group;
      SkeletonViewGroup vpSkeletonGroup = ViewBindings.findChildViewById(rootView, id);
      if (vpSkeletonGroup == null) {
        break missingId;
      }

      // This is reached only after all twenty-one lookups succeed. The root is passed twice, as
      // rootView and as skeletonRoot.
      return new ShareSkeletonBinding((ConstraintLayout) rootView, avatarSkeleton1, avatarSkeleton2,
          avatarSkeleton3, clRoot1, clRoot2, clRoot3, descSkeleton1, descSkeleton2, descSkeleton3,
          itemSkeletonGroup, nameSkeleton1, nameSkeleton2, nameSkeleton3, shareInteractionButton1,
          shareInteractionButton2, skeletonRoot, timeSkeleton, tvShareHistory, tvSkeletonCamera,
          tvSkeletonReact, vpSkeleton, vpSkeletonGroup);
    }
    // id still names the failed lookup, so getResourceName gives a name such as
    // <package>:id/vp_skeleton_group for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
