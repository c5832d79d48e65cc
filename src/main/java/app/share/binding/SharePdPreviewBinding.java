/*
 * Gives typed access to the views of the fragment_share_interaction_pd_preview_container layout: a
 * FrameLayout root, a child wrapped in ScreenTimeNoPermissionBinding, and a ViewPager2. Both
 * inflate overloads inflate the layout and pass its root to bind. bind looks up each required
 * child by id and builds the binding only when all are found; otherwise it throws a
 * NullPointerException that names the first missing id. getRoot and the container field return the
 * same FrameLayout.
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

public final class SharePdPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final ScreenTimeNoPermissionBinding noPermission;

  @NonNull
  public final ViewPager2 vpReview;

  private SharePdPreviewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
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
  public static SharePdPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SharePdPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the parent supplies layout params
    // while addView below does the attaching. A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_share_interaction_pd_preview_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharePdPreviewBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the error.
    int id;
    missingId: {
      // container is the root itself and not a child lookup. A root that is not a FrameLayout
      // throws ClassCastException here, before any id is checked.
      FrameLayout container = (FrameLayout) rootView;

      id = R.id.share_no_permission;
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

      return new SharePdPreviewBinding((FrameLayout) rootView, container, binding_noPermission,
          vpReview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
