/*
 * Binds the fragment_share_reaction layout: a ConstraintLayout holding preview and stick
 * containers, a line indicator, a nested title binding, a send button, a ViewPager2 and three
 * Guidelines. inflate inflates the layout and passes the root to bind. bind casts the root, then
 * resolves ten children by id one after another, stopping at the first missing one with a
 * NullPointerException that names it. The binding is built only when every lookup succeeds, so no
 * public field of a returned instance is null. Only the three-argument inflate is offered.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewpager2.widget.ViewPager2;

import com.taltato.hearthstone.R;
import com.taltato.hearthstone.base.brarefen.interaction.view.LineNumberIndicator;
import com.taltato.hearthstone.base.brarefen.interaction.view.StickContainer;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareReactionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final FrameLayout stickContainer;

  @NonNull
  public final LineNumberIndicator lineIndicator;

  @NonNull
  public final ShareDialogBinding shareTitle;

  @NonNull
  public final StickContainer stick;

  @NonNull
  public final Guideline stickContainerTop;

  @NonNull
  public final Button sendReaction;

  @NonNull
  public final Guideline sendTop;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final Guideline vpTop;

  private ShareReactionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull FrameLayout previewContainer,
      @NonNull FrameLayout stickContainer, @NonNull LineNumberIndicator lineIndicator,
      @NonNull ShareDialogBinding shareTitle, @NonNull StickContainer stick,
      @NonNull Guideline stickContainerTop, @NonNull Button sendReaction,
      @NonNull Guideline sendTop, @NonNull ViewPager2 viewPager, @NonNull Guideline vpTop) {
    this.rootView = rootView;
    this.container = container;
    this.previewContainer = previewContainer;
    this.stickContainer = stickContainer;
    this.lineIndicator = lineIndicator;
    this.shareTitle = shareTitle;
    this.stick = stick;
    this.stickContainerTop = stickContainerTop;
    this.sendReaction = sendReaction;
    this.sendTop = sendTop;
    this.viewPager = viewPager;
    this.vpTop = vpTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareReactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here so that the parent only supplies layout params. The explicit addView
    // does the attaching and throws if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.fragment_share_reaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareReactionBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      // container and rootView end up as the same ConstraintLayout. A root of another type throws
      // ClassCastException before any lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.fl_preview_container;
      // The lookup order decides which id the error names. If fl_preview_container and vp are both
      // absent, the message names fl_preview_container, because the block exits at the first null.
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.fl_stick_container;
      FrameLayout stickContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickContainer == null) {
        break missingId;
      }

      id = R.id.lineIndicator;
      LineNumberIndicator lineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (lineIndicator == null) {
        break missingId;
      }

      id = R.id.share_title_layout;
      View shareTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareTitleLayout == null) {
        break missingId;
      }
      // The title area is found as a plain View and handed to ShareDialogBinding.bind. A missing
      // share_title_layout is reported by this block, but anything thrown inside the nested bind
      // propagates straight from that call.
      ShareDialogBinding binding_shareTitle = ShareDialogBinding.bind(shareTitleLayout);

      id = R.id.stick_container;
      // fl_stick_container and stick_container are distinct required ids. The first fills the
      // stickContainer field and the second fills the stick field.
      StickContainer stick = ViewBindings.findChildViewById(rootView, id);
      if (stick == null) {
        break missingId;
      }

      id = R.id.stick_container_top;
      Guideline stickContainerTop = ViewBindings.findChildViewById(rootView, id);
      if (stickContainerTop == null) {
        break missingId;
      }

      id = R.id.tv_send_reaction;
      Button sendReaction = ViewBindings.findChildViewById(rootView, id);
      if (sendReaction == null) {
        break missingId;
      }

      id = R.id.tv_send_top;
      Guideline sendTop = ViewBindings.findChildViewById(rootView, id);
      if (sendTop == null) {
        break missingId;
      }

      id = R.id.vp;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.vp_top;
      Guideline vpTop = ViewBindings.findChildViewById(rootView, id);
      if (vpTop == null) {
        break missingId;
      }

      return new ShareReactionBinding((ConstraintLayout) rootView, container, previewContainer,
          stickContainer, lineIndicator, binding_shareTitle, stick, stickContainerTop, sendReaction,
          sendTop, viewPager, vpTop);
    }
    // id still holds the id that failed, so getResourceName yields a name such as
    // <package>:id/vp_top for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
