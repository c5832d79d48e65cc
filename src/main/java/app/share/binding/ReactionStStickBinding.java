/*
 * Binds a layout consisting of a single FrameLayout: bind casts the root and stores it as both
 * rootView and frame, with no child lookups and so no missing-view error. The inflate overloads
 * inflate without attaching, attach on request, then call bind.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.taltato.hearthstone.R;

public final class ReactionStStickBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout frame;

  private ReactionStStickBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout frame) {
    this.rootView = rootView;
    this.frame = frame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReactionStStickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReactionStStickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.share_reaction_st_stick_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReactionStStickBinding bind(@NonNull View rootView) {
    // Rejects a null root up front with an exception naming the parameter, before the cast below
    // is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields refer to one object; the root must be a FrameLayout or the cast throws a
    // ClassCastException.
    return new ReactionStStickBinding((FrameLayout) rootView, (FrameLayout) rootView);
  }
}
