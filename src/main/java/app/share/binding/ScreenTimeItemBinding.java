package app.share.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.taltato.cardservice.brarefen.sticker.StickerView;
import com.taltato.cardwidget.PointsProgressView;
import com.taltato.hearthstone.R;

/**
 * Binds the screen time widget item that shows hours and minutes beside a points progress view,
 * under a StickerView root. inflate builds the layout without attaching, optionally adds it to the
 * parent, and calls bind. bind looks up six children by id in a fixed order and reuses the root as
 * stickerView; the first child not found aborts binding with a NullPointerException naming it,
 * otherwise all fields are set once.
 */
public final class ScreenTimeItemBinding implements ViewBinding {
  @NonNull
  private final StickerView rootView;

  @NonNull
  public final PointsProgressView pointsProgress;

  @NonNull
  public final LinearLayout screenTimeContainer;

  /**
   * Same object as the root; bind fills it by casting rather than by id lookup.
   */
  @NonNull
  public final StickerView stickerView;

  @NonNull
  public final TextView hourText;

  @NonNull
  public final TextView hourUnitText;

  @NonNull
  public final TextView minuteText;

  @NonNull
  public final TextView minuteUnitText;

  private ScreenTimeItemBinding(@NonNull StickerView rootView,
      @NonNull PointsProgressView pointsProgress,
      @NonNull LinearLayout screenTimeContainer, @NonNull StickerView stickerView,
      @NonNull TextView hourText, @NonNull TextView hourUnitText, @NonNull TextView minuteText,
      @NonNull TextView minuteUnitText) {
    this.rootView = rootView;
    this.pointsProgress = pointsProgress;
    this.screenTimeContainer = screenTimeContainer;
    this.stickerView = stickerView;
    this.hourText = hourText;
    this.hourUnitText = hourUnitText;
    this.minuteText = minuteText;
    this.minuteUnitText = minuteUnitText;
  }

  @Override
  @NonNull
  public StickerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenTimeItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent, so the returned root is left unattached for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenTimeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the returned view the layout root that bind casts to
    // StickerView.
    View root = inflater.inflate(R.layout.widget_screen_time_interaction_item_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenTimeItemBinding bind(@NonNull View rootView) {
    // id tracks the view being looked up so a missing one can be named.
    int id;
    // Order of checks is ppv, screen_time_container, tv_hour, tv_hour_unit, tv_minute,
    // tv_minute_unit; a failure breaks out with id on that view, so if tv_hour and tv_minute were
    // both missing the message names tv_hour.
    missingId: {
      id = R.id.ppv;
      PointsProgressView pointsProgress = ViewBindings.findChildViewById(rootView, id);
      if (pointsProgress == null) {
        break missingId;
      }

      id = R.id.screen_time_container;
      LinearLayout screenTimeContainer = ViewBindings.findChildViewById(rootView, id);
      if (screenTimeContainer == null) {
        break missingId;
      }

      // This cast between lookups leaves id unchanged and cannot trigger the missing-view path; a
      // root of another type throws a ClassCastException instead.
      StickerView stickerView = (StickerView) rootView;

      id = R.id.tv_hour;
      TextView hourText = ViewBindings.findChildViewById(rootView, id);
      if (hourText == null) {
        break missingId;
      }

      id = R.id.tv_hour_unit;
      TextView hourUnitText = ViewBindings.findChildViewById(rootView, id);
      if (hourUnitText == null) {
        break missingId;
      }

      id = R.id.tv_minute;
      TextView minuteText = ViewBindings.findChildViewById(rootView, id);
      if (minuteText == null) {
        break missingId;
      }

      id = R.id.tv_minute_unit;
      TextView minuteUnitText = ViewBindings.findChildViewById(rootView, id);
      if (minuteUnitText == null) {
        break missingId;
      }

      // Reached only after every lookup returned a view; the root appears twice, as rootView and
      // as stickerView.
      return new ScreenTimeItemBinding((StickerView) rootView, pointsProgress,
          screenTimeContainer, stickerView, hourText, hourUnitText, minuteText, minuteUnitText);
    }
    // Builds the exception message from the resource name of the id whose lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
