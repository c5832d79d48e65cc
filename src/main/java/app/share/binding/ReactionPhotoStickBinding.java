/*
 * Binds a layout whose root is itself the only view of interest: bind casts the root to ImageView
 * and stores it as both the root and the image field. Both inflate overloads inflate without
 * attaching, add the root to the parent on request, then delegate to bind.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.taltato.hearthstone.R;

public final class ReactionPhotoStickBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  @NonNull
  public final ImageView image;

  private ReactionPhotoStickBinding(@NonNull ImageView rootView, @NonNull ImageView image) {
    this.rootView = rootView;
    this.image = image;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactionPhotoStickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactionPhotoStickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.share_reaction_photo_stick_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactionPhotoStickBinding bind(@NonNull View rootView) {
    // Explicit guard so a null root fails with a message naming the parameter instead of a later
    // cast or field error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same ImageView fills both fields; a root of any other type fails here with a
    // ClassCastException.
    return new ReactionPhotoStickBinding((ImageView) rootView, (ImageView) rootView);
  }
}
