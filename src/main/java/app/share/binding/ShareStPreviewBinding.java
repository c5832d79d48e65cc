/*
 * Binds the fragment_share_interaction_st_preview_container layout using the same two child ids as
 * the pd preview binding: share_no_permission, wrapped in ScreenTimeNoPermissionBinding, and
 * vp_review as a ViewPager2. Both inflate overloads inflate the layout and hand the root to bind.
 * bind returns a binding only if both children are present, and otherwise throws a
 * NullPointerException naming the missing id. The FrameLayout root is exposed both through getRoot
 * and as container.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.taltato.hearthstone.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ShareStPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ScreenTimeNoPermissionBinding noPermission;

  @NonNull
  public final ViewPager2 vpReview;

  private ShareStPreviewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull ScreenTimeNoPermissionBinding noPermission, @NonNull ViewPager2 vpReview) {
    this.rootView = rootView;
    this.container = container;
    this.noPermission = noPermission;
    this.vpReview = vpReview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareStPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareStPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the parent only lends layout params, and addView attaches when requested.
    // A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_share_interaction_st_preview_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareStPreviewBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      // A root that is not a FrameLayout fails here with ClassCastException, ahead of the id
      // lookups.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.share_no_permission;
      // share_no_permission is checked before vp_review, so when both are absent the error names
      // share_no_permission. The found view is then passed to the nested bind, whose own failures
      // propagate from that call.
      View noPermission = ViewBindings.findChildViewById(rootView, id);
      if (noPermission == null) {
        break missingId;
      }
      ScreenTimeNoPermissionBinding binding_noPermission = ScreenTimeNoPermissionBinding.bind(noPermission);

      id = R.id.vp_review;
      ViewPager2 vpReview = ViewBindings.findChildViewById(rootView, id);
      if (vpReview == null) {
        break missingId;
      }

      return new ShareStPreviewBinding((FrameLayout) rootView, container, binding_noPermission,
          vpReview);
    }
    // id holds the id of the failed lookup, which getResourceName turns into a full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
