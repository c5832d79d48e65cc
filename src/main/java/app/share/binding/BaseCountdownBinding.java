/*
 * Holds the two image views shared by countdown bindings, each assigned once in the constructor,
 * on top of the data-binding base that manages the root view.
 */
package app.share.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class BaseCountdownBinding extends ViewDataBinding {

  public final ImageView countdownFrame;
  public final ImageView countdownShape;

  protected BaseCountdownBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView countdownFrame, ImageView countdownShape) {
    super(_bindingComponent, _root, _localFieldCount);
    this.countdownFrame = countdownFrame;
    this.countdownShape = countdownShape;
  }
}
