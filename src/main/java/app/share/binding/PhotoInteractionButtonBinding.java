package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

/**
 * Binds the photo interaction button bar, built from four groups (camera, photo, react, share),
 * each with a container, a button, an icon and a label. Both inflate overloads lead to bind, which
 * looks up sixteen children by id and treats the root as one more field. The first child not found
 * stops binding with a NullPointerException naming it; otherwise every field is set once and never
 * changes.
 */
public final class PhotoInteractionButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonCamera;

  @NonNull
  public final Button buttonPhoto;

  @NonNull
  public final Button buttonReact;

  @NonNull
  public final Button buttonShare;

  /**
   * Not a separate child: bind fills this with the root view itself, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ImageView ivCamera;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final ImageView ivReact;

  @NonNull
  public final ImageView ivShare;

  /**
   * Per-group containers; each of the four ll fields is looked up by id like the buttons, icons
   * and labels of its group.
   */
  @NonNull
  public final ConstraintLayout llCamera;

  @NonNull
  public final ConstraintLayout llPhoto;

  @NonNull
  public final ConstraintLayout llReact;

  @NonNull
  public final ConstraintLayout llShare;

  @NonNull
  public final TextView tvCamera;

  @NonNull
  public final TextView tvPhoto;

  @NonNull
  public final TextView tvReact;

  @NonNull
  public final TextView tvShare;

  private PhotoInteractionButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonCamera, @NonNull Button buttonPhoto, @NonNull Button buttonReact,
      @NonNull Button buttonShare, @NonNull ConstraintLayout rootLayout,
      @NonNull ImageView ivCamera, @NonNull ImageView ivPhoto, @NonNull ImageView ivReact,
      @NonNull ImageView ivShare, @NonNull ConstraintLayout llCamera,
      @NonNull ConstraintLayout llPhoto, @NonNull ConstraintLayout llReact,
      @NonNull ConstraintLayout llShare, @NonNull TextView tvCamera, @NonNull TextView tvPhoto,
      @NonNull TextView tvReact, @NonNull TextView tvShare) {
    this.rootView = rootView;
    this.buttonCamera = buttonCamera;
    this.buttonPhoto = buttonPhoto;
    this.buttonReact = buttonReact;
    this.buttonShare = buttonShare;
    this.rootLayout = rootLayout;
    this.ivCamera = ivCamera;
    this.ivPhoto = ivPhoto;
    this.ivReact = ivReact;
    this.ivShare = ivShare;
    this.llCamera = llCamera;
    this.llPhoto = llPhoto;
    this.llReact = llReact;
    this.llShare = llShare;
    this.tvCamera = tvCamera;
    this.tvPhoto = tvPhoto;
    this.tvReact = tvReact;
    this.tvShare = tvShare;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotoInteractionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent; the view is then never attached here and the caller
    // must add the root to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotoInteractionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the layout root as the returned view, which bind expects; attaching is
    // done afterwards with addView only when attachToParent is true.
    View root = inflater.inflate(R.layout.share_photo_interaction_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotoInteractionButtonBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // Lookups go buttons, then icons, then containers, then labels, each group in camera, photo,
    // react, share order; the first miss breaks out with id naming that view, so a layout missing
    // both bt_react and iv_share reports bt_react.
    missingId: {
      id = R.id.bt_camera;
      Button buttonCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonCamera == null) {
        break missingId;
      }

      id = R.id.bt_photo;
      Button buttonPhoto = ViewBindings.findChildViewById(rootView, id);
      if (buttonPhoto == null) {
        break missingId;
      }

      id = R.id.bt_react;
      Button buttonReact = ViewBindings.findChildViewById(rootView, id);
      if (buttonReact == null) {
        break missingId;
      }

      id = R.id.bt_share;
      Button buttonShare = ViewBindings.findChildViewById(rootView, id);
      if (buttonShare == null) {
        break missingId;
      }

      // This cast needs no id and cannot cause a break, so it sits between lookups without
      // changing id; a root that is not a ConstraintLayout fails here with a ClassCastException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.iv_camera;
      ImageView ivCamera = ViewBindings.findChildViewById(rootView, id);
      if (ivCamera == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.iv_react;
      ImageView ivReact = ViewBindings.findChildViewById(rootView, id);
      if (ivReact == null) {
        break missingId;
      }

      id = R.id.iv_share;
      ImageView ivShare = ViewBindings.findChildViewById(rootView, id);
      if (ivShare == null) {
        break missingId;
      }

      id = R.id.ll_camera;
      ConstraintLayout llCamera = ViewBindings.findChildViewById(rootView, id);
      if (llCamera == null) {
        break missingId;
      }

      id = R.id.ll_photo;
      ConstraintLayout llPhoto = ViewBindings.findChildViewById(rootView, id);
      if (llPhoto == null) {
        break missingId;
      }

      id = R.id.ll_react;
      ConstraintLayout llReact = ViewBindings.findChildViewById(rootView, id);
      if (llReact == null) {
        break missingId;
      }

      id = R.id.ll_share;
      ConstraintLayout llShare = ViewBindings.findChildViewById(rootView, id);
      if (llShare == null) {
        break missingId;
      }

      id = R.id.tv_camera;
      TextView tvCamera = ViewBindings.findChildViewById(rootView, id);
      if (tvCamera == null) {
        break missingId;
      }

      id = R.id.tv_photo;
      TextView tvPhoto = ViewBindings.findChildViewById(rootView, id);
      if (tvPhoto == null) {
        break missingId;
      }

      id = R.id.tv_react;
      TextView tvReact = ViewBindings.findChildViewById(rootView, id);
      if (tvReact == null) {
        break missingId;
      }

      id = R.id.tv_share;
      TextView tvShare = ViewBindings.findChildViewById(rootView, id);
      if (tvShare == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the root is passed twice, as rootView and
      // as rootLayout.
      return new PhotoInteractionButtonBinding((ConstraintLayout) rootView, buttonCamera,
          buttonPhoto, buttonReact, buttonShare, rootLayout, ivCamera, ivPhoto, ivReact, ivShare,
          llCamera, llPhoto, llReact, llShare, tvCamera, tvPhoto, tvReact, tvShare);
    }
    // Names the view whose id was left set by the failed lookup, using its resource name rather
    // than the raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
