/*
 * Wraps the fragment_share_interaction_photo_preview_container layout, whose root is itself a
 * ViewPager2, so bind makes no child lookups and rootView and viewPager refer to the same object.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.taltato.hearthstone.R;

import androidx.viewbinding.ViewBinding;

public final class SharePhotoPreviewBinding implements ViewBinding {
  @NonNull
  private final ViewPager2 rootView;

  @NonNull
  public final ViewPager2 viewPager;

  private SharePhotoPreviewBinding(@NonNull ViewPager2 rootView, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ViewPager2 getRoot() {
    return rootView;
  }

  @NonNull
  public static SharePhotoPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SharePhotoPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, and addView attaches the view. A true
    // attachToParent with a null parent throws there.
    View root = inflater.inflate(R.layout.fragment_share_interaction_photo_preview_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharePhotoPreviewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here. The null check above makes a null
    // root fail with the message rootView instead.
    ViewPager2 viewPager = (ViewPager2) rootView;

    return new SharePhotoPreviewBinding((ViewPager2) rootView, viewPager);
  }
}
