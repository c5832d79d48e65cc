/*
 * Binds the views of the share interaction pager item layout: inflate builds the layout and passes
 * its root to bind, which finds four required children by id and wraps them with the root in one
 * immutable holder. A missing child ends binding with a NullPointerException naming that child's
 * resource.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;
import com.taltato.hearthstone.base.brarefen.interaction.view.StickContainer;

public final class InteractionVpItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout stickFrame;

  @NonNull
  public final ImageView ivBg;

  @NonNull
  public final ImageView oldIv;

  /**
   * Custom container type from the interaction view package; bind finds it by id, so the layout
   * must declare a view of this type under that id.
   */
  @NonNull
  public final StickContainer stickContainer;

  private InteractionVpItemBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout stickFrame,
      @NonNull ImageView ivBg, @NonNull ImageView oldIv,
      @NonNull StickContainer stickContainer) {
    this.rootView = rootView;
    this.stickFrame = stickFrame;
    this.ivBg = ivBg;
    this.oldIv = oldIv;
    this.stickContainer = stickContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InteractionVpItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so the returned view is always the layout's own root,
    // which bind needs; attaching happens only through the explicit addView call below.
    View root = inflater.inflate(R.layout.share_interaction_vp_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InteractionVpItemBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // The lookups run in a fixed order, and the first one that finds nothing breaks out of this
    // block with id still holding that child's id; the rest are not searched. The constructor runs
    // only if all four are found.
    missingId: {
      id = R.id.fl_stick_container;
      FrameLayout stickFrame = ViewBindings.findChildViewById(rootView, id);
      if (stickFrame == null) {
        break missingId;
      }

      id = R.id.iv_bg;
      ImageView ivBg = ViewBindings.findChildViewById(rootView, id);
      if (ivBg == null) {
        break missingId;
      }

      id = R.id.old_iv;
      ImageView oldIv = ViewBindings.findChildViewById(rootView, id);
      if (oldIv == null) {
        break missingId;
      }

      id = R.id.stick_container;
      StickContainer stickContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so binding a view of any other type fails with a
      // ClassCastException rather than the missing-view message.
      return new InteractionVpItemBinding((FrameLayout) rootView, stickFrame, ivBg, oldIv,
          stickContainer);
    }
    // Converts the numeric id left by the failed lookup into its resource name so the exception
    // says which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
