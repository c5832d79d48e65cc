package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.cardservice.brarefen.sticker.StickerView;
import com.taltato.hearthstone.R;

/**
 * Binds the screen time expression widget item, whose root is a StickerView. inflate creates the
 * layout and hands its root to bind, which requires one child, the lottie_view image, and reuses
 * the root as stickerView. If that child is absent, binding fails with a NullPointerException
 * naming it.
 */
public final class ScreenTimeExpressionBinding implements ViewBinding {
  @NonNull
  private final StickerView rootView;

  @NonNull
  public final ImageView lottieView;

  @NonNull
  public final StickerView stickerView;

  private ScreenTimeExpressionBinding(@NonNull StickerView rootView,
      @NonNull ImageView lottieView, @NonNull StickerView stickerView) {
    this.rootView = rootView;
    this.lottieView = lottieView;
    this.stickerView = stickerView;
  }

  @Override
  @NonNull
  public StickerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenTimeExpressionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenTimeExpressionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_screen_time_interaction_item_expression, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenTimeExpressionBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // Only one lookup can break out of this block, so any missing-view error here always names
    // lottie_view.
    missingId: {
      id = R.id.lottie_view;
      ImageView lottieView = ViewBindings.findChildViewById(rootView, id);
      if (lottieView == null) {
        break missingId;
      }

      // The root is reused rather than searched for, so stickerView and getRoot return the same
      // object; a root that is not a StickerView fails with a ClassCastException.
      StickerView stickerView = (StickerView) rootView;

      return new ScreenTimeExpressionBinding((StickerView) rootView, lottieView, stickerView);
    }
    // Resolves the id left from the failed lookup into a resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
