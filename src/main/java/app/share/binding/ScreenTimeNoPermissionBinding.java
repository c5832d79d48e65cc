/*
 * Binds the screen time no-permission widget layout, a FrameLayout root holding one required text
 * view. inflate creates the layout without attaching, attaches it if asked, and passes the root to
 * bind. bind reuses the root as the frame field and looks up the text by id, failing with a
 * NullPointerException that names it when it is absent.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

public final class ScreenTimeNoPermissionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Not a child view: bind stores the root here, so frame and getRoot return the same object.
   */
  @NonNull
  public final FrameLayout frame;

  @NonNull
  public final TextView noPermissionText;

  private ScreenTimeNoPermissionBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout frame, @NonNull TextView noPermissionText) {
    this.rootView = rootView;
    this.frame = frame;
    this.noPermissionText = noPermissionText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenTimeNoPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenTimeNoPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_screen_time_no_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenTimeNoPermissionBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    missingId: {
      // The cast comes before id is set and cannot break out, so a root that is not a FrameLayout
      // throws a ClassCastException rather than the missing-view message.
      FrameLayout frame = (FrameLayout) rootView;

      // The only lookup, so any missing-view error from this method names tv_no_permission.
      id = R.id.tv_no_permission;
      TextView noPermissionText = ViewBindings.findChildViewById(rootView, id);
      if (noPermissionText == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as frame.
      return new ScreenTimeNoPermissionBinding(frame, frame, noPermissionText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
