/*
 * Binds a RelativeLayout root and two image views for data binding, with no variables and no
 * observed fields. The only mutable state is the dirty-flag word: invalidateAll sets it and
 * schedules a rebind, hasPendingBindings reads it, and executeBindings clears it.
 */
package app.share.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.taltato.hearthstone.R;

public class ImageCountdownBinding extends BaseCountdownBinding {

  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  /**
   * Starts at -1 with every bit set, so hasPendingBindings is true even before the constructor's
   * invalidateAll narrows the value to 0x1.
   */
  private long mDirtyFlags = -1L;

  private final RelativeLayout rootLayout;

  // Child view ids mapped to their index in the bindings array
  static {
    sViewsWithIds.put(R.id.image_countdown_frame, 1);
    sViewsWithIds.put(R.id.image_countdown_shape, 2);
  }

  public ImageCountdownBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // Three slots are used: slot 0 is left unmapped by sViewsWithIds and is read as the root
    // layout, while slots 1 and 2 become countdownFrame and countdownShape.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }
  private ImageCountdownBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        ,(ImageView) bindings[1],  (ImageView) bindings[2]);

    this.rootLayout = (RelativeLayout) bindings[0];
    // The layout's own tag is cleared before setRootTag, so the root tag ends up pointing at this
    // binding.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // There are no bound values to push into views, so executing a rebind only marks the binding
    // clean.
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
