/*
 * Binds the fragment_share_reaction_vp_item layout: a ConstraintLayout with nine ImageViews under
 * ids iv1 to iv9, exposed as reactionIcon1 to reactionIcon9. inflate inflates the item and passes
 * it to bind. bind casts the root and looks up the nine images in ascending order, throwing a
 * NullPointerException that names the first absent id. A binding is returned only when all nine
 * are present, so no icon field of a returned instance is null.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.taltato.hearthstone.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareReactionVpItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView reactionIcon1;

  @NonNull
  public final ImageView reactionIcon2;

  @NonNull
  public final ImageView reactionIcon3;

  @NonNull
  public final ImageView reactionIcon4;

  @NonNull
  public final ImageView reactionIcon5;

  @NonNull
  public final ImageView reactionIcon6;

  @NonNull
  public final ImageView reactionIcon7;

  @NonNull
  public final ImageView reactionIcon8;

  @NonNull
  public final ImageView reactionIcon9;

  private ShareReactionVpItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull ImageView reactionIcon1,
      @NonNull ImageView reactionIcon2, @NonNull ImageView reactionIcon3,
      @NonNull ImageView reactionIcon4, @NonNull ImageView reactionIcon5,
      @NonNull ImageView reactionIcon6, @NonNull ImageView reactionIcon7,
      @NonNull ImageView reactionIcon8, @NonNull ImageView reactionIcon9) {
    this.rootView = rootView;
    this.container = container;
    this.reactionIcon1 = reactionIcon1;
    this.reactionIcon2 = reactionIcon2;
    this.reactionIcon3 = reactionIcon3;
    this.reactionIcon4 = reactionIcon4;
    this.reactionIcon5 = reactionIcon5;
    this.reactionIcon6 = reactionIcon6;
    this.reactionIcon7 = reactionIcon7;
    this.reactionIcon8 = reactionIcon8;
    this.reactionIcon9 = reactionIcon9;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareReactionVpItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the parent only provides layout params, and addView attaches when asked.
    // A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_share_reaction_vp_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareReactionVpItemBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      // The root doubles as container. If the root is not a ConstraintLayout, the cast throws
      // ClassCastException before the first image lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Ids and fields pair by number, iv1 with reactionIcon1 through iv9 with reactionIcon9. If
      // iv4 and iv8 are both absent, the error names iv4, because the block exits at the first
      // null.
      id = R.id.iv1;
      ImageView reactionIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon1 == null) {
        break missingId;
      }

      id = R.id.iv2;
      ImageView reactionIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon2 == null) {
        break missingId;
      }

      id = R.id.iv3;
      ImageView reactionIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon3 == null) {
        break missingId;
      }

      id = R.id.iv4;
      ImageView reactionIcon4 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon4 == null) {
        break missingId;
      }

      id = R.id.iv5;
      ImageView reactionIcon5 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon5 == null) {
        break missingId;
      }

      id = R.id.iv6;
      ImageView reactionIcon6 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon6 == null) {
        break missingId;
      }

      id = R.id.iv7;
      ImageView reactionIcon7 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon7 == null) {
        break missingId;
      }

      id = R.id.iv8;
      ImageView reactionIcon8 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon8 == null) {
        break missingId;
      }

      id = R.id.iv9;
      ImageView reactionIcon9 = ViewBindings.findChildViewById(rootView, id);
      if (reactionIcon9 == null) {
        break missingId;
      }

      // This is reached only after all nine lookups return non-null views. The root is stored both
      // as rootView and as container.
      return new ShareReactionVpItemBinding((ConstraintLayout) rootView, container, reactionIcon1,
          reactionIcon2, reactionIcon3, reactionIcon4, reactionIcon5, reactionIcon6, reactionIcon7,
          reactionIcon8, reactionIcon9);
    }
    // id is the last id tried, which is the missing one. With only iv9 absent, the message reads
    // Missing required view with ID: <package>:id/iv9.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
