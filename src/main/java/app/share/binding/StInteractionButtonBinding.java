package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;

/**
 * Binds a single react button widget: a ConstraintLayout root with a button, icon and label. Both
 * inflate overloads inflate the layout without attaching, add it to the parent on request, and
 * call bind. bind looks up the three children by id in order and reuses the root as rootLayout;
 * the first child not found stops binding with a NullPointerException naming it.
 */
public final class StInteractionButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button reactButton;

  @NonNull
  public final ImageView reactIcon;

  /**
   * Filled with the root itself rather than a looked-up child, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextView reactText;

  private StInteractionButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button reactButton, @NonNull ImageView reactIcon,
      @NonNull ConstraintLayout rootLayout, @NonNull TextView reactText) {
    this.rootView = rootView;
    this.reactButton = reactButton;
    this.reactIcon = reactIcon;
    this.rootLayout = rootLayout;
    this.reactText = reactText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StInteractionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is returned unattached and the caller must add it to a view
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StInteractionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false so the inflater returns the layout root, which bind needs to cast
    // and search.
    View root = inflater.inflate(R.layout.share_st_interaction_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StInteractionButtonBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // Checks run bt_react, iv_react, tv_react; the first miss breaks out with id still naming it,
    // and the remaining lookups are skipped.
    missingId: {
      id = R.id.bt_react;
      Button reactButton = ViewBindings.findChildViewById(rootView, id);
      if (reactButton == null) {
        break missingId;
      }

      id = R.id.iv_react;
      ImageView reactIcon = ViewBindings.findChildViewById(rootView, id);
      if (reactIcon == null) {
        break missingId;
      }

      // This cast sits between lookups but never breaks out, so id still holds iv_react; a root of
      // the wrong type throws a ClassCastException here.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.tv_react;
      TextView reactText = ViewBindings.findChildViewById(rootView, id);
      if (reactText == null) {
        break missingId;
      }

      return new StInteractionButtonBinding((ConstraintLayout) rootView, reactButton, reactIcon,
          rootLayout, reactText);
    }
    // Names the missing view by resource name, taken from the id the failed lookup left behind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
