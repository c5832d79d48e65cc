/*
 * Binds the pedometer share page layout to typed fields. inflate inflates the layout without
 * attaching it, adds it to the parent itself when asked, and then hands the root to bind. bind
 * looks up the widget container and the sticker container by id and builds the binding only when
 * both are found. The instance then just holds the three views, and getRoot returns the root
 * frame.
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

/**
 * Typed view references for share_interaction_pedometer_vp_item: the pedometer page's container and
 * the sticker container over it.
 */
public final class PedometerPreviewItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout widgetContainer;

  @NonNull
  public final StickContainer stickContainer;

  private PedometerPreviewItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout widgetContainer, @NonNull StickContainer stickContainer) {
    this.rootView = rootView;
    this.widgetContainer = widgetContainer;
    this.stickContainer = stickContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PedometerPreviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent; attaching
    // happens next. When attachToParent is true, parent must not be null or addView throws.
    View root = inflater.inflate(R.layout.share_interaction_pedometer_vp_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PedometerPreviewItemBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id looked up, so breaking out of this labelled block reports the
    // first view that was not found.
    missingId: {
      id = R.id.fl_container;
      FrameLayout widgetContainer = ViewBindings.findChildViewById(rootView, id);
      if (widgetContainer == null) {
        break missingId;
      }

      id = R.id.stick_container;
      StickContainer stickContainer = ViewBindings.findChildViewById(rootView, id);
      if (stickContainer == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new PedometerPreviewItemBinding((FrameLayout) rootView, widgetContainer,
          stickContainer);
    }
    // Reached only by a break: the missing id's resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
