/*
 * Binds the stick layout: a FrameLayout root holding a user container, a StickImageView, a user
 * image and a bubble layout. inflate builds the layout without attaching, adds it to the parent on
 * request, and passes the root to bind. bind finds the four children by id in order and throws a
 * NullPointerException naming the first one missing.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;
import com.taltato.hearthstone.base.brarefen.interaction.view.StickImageView;

public final class StickLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout userContainer;

  /**
   * Custom image type from the interaction view package; the lookup for iv_stick must find a view
   * of this type.
   */
  @NonNull
  public final StickImageView ivStick;

  @NonNull
  public final ImageView userImage;

  @NonNull
  public final LinearLayout bubbleLayout;

  private StickLayoutBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout userContainer,
      @NonNull StickImageView ivStick, @NonNull ImageView userImage,
      @NonNull LinearLayout bubbleLayout) {
    this.rootView = rootView;
    this.userContainer = userContainer;
    this.ivStick = ivStick;
    this.userImage = userImage;
    this.bubbleLayout = bubbleLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StickLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only this three-argument inflate exists; attach is false here so the returned view is the
    // layout root, and addView is used instead when attaching is wanted.
    View root = inflater.inflate(R.layout.stick_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StickLayoutBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // Lookup order is fl_user_container, iv_stick, iv_user, ll_bubble; the first that finds
    // nothing breaks out with id set to it, so later children are not searched.
    missingId: {
      id = R.id.fl_user_container;
      FrameLayout userContainer = ViewBindings.findChildViewById(rootView, id);
      if (userContainer == null) {
        break missingId;
      }

      id = R.id.iv_stick;
      StickImageView ivStick = ViewBindings.findChildViewById(rootView, id);
      if (ivStick == null) {
        break missingId;
      }

      id = R.id.iv_user;
      ImageView userImage = ViewBindings.findChildViewById(rootView, id);
      if (userImage == null) {
        break missingId;
      }

      id = R.id.ll_bubble;
      LinearLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      // Runs only when all four children were found; the cast requires the root to be a
      // FrameLayout and otherwise throws a ClassCastException.
      return new StickLayoutBinding((FrameLayout) rootView, userContainer, ivStick, userImage,
          bubbleLayout);
    }
    // Converts the id from the failed lookup into a resource name so the exception identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
