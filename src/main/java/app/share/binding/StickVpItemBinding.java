/*
 * Binds the stick pager item layout, a FrameLayout root with a container frame and a
 * StickContainer. inflate creates the layout without attaching, attaches it on request, and calls
 * bind. bind looks up the two children by id, container first, and throws a NullPointerException
 * naming the first one that is missing.
 */
package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.hearthstone.R;
import com.taltato.hearthstone.base.brarefen.interaction.view.StickContainer;

public final class StickVpItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final StickContainer stickContainer;

  private StickVpItemBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull StickContainer stickContainer) {
    this.rootView = rootView;
    this.container = container;
    this.stickContainer = stickContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StickVpItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so bind always receives the layout's own root; addView
    // attaches it only when attachToParent is true.
    View root = inflater.inflate(R.layout.share_interaction_st_vp_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StickVpItemBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // If both children are missing, the container is checked first and fl_container is the name
    // reported.
    missingId: {
      id = R.id.fl_container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.stick_container;
      StickContainer stickContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickContainer == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after both children are found; another root type
      // throws a ClassCastException here.
      return new StickVpItemBinding((FrameLayout) rootView, container, stickContainer);
    }
    // Looks up the resource name for the id left by the failed lookup to build the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
