/*
 * Abstract data-binding type for a horizontally scrolling preview of countdown shapes, with six
 * RelativeLayout shape containers, six frame ImageViews and a description text. It only stores the
 * views handed to its constructor. It declares no inflate helpers, so instances come from a
 * subclass that has already located the views.
 */
package app.share.binding;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class CountdownShapesBinding extends ViewDataBinding {
    @NonNull
    public final ImageView countdownFrameFifth;

    @NonNull
    public final ImageView countdownFrameFirst;

    @NonNull
    public final ImageView countdownFrameFourth;

    @NonNull
    public final ImageView countdownFrameSecond;

    @NonNull
    public final ImageView countdownFrameSixth;

    @NonNull
    public final ImageView countdownFrameThird;

    @NonNull
    public final TextView countdownShapeDesc;

    @NonNull
    public final RelativeLayout countdownShapeFifth;

    @NonNull
    public final RelativeLayout countdownShapeFirst;

    @NonNull
    public final RelativeLayout countdownShapeFourth;

    @NonNull
    public final HorizontalScrollView countdownShapePreview;

    @NonNull
    public final RelativeLayout countdownShapeSecond;

    @NonNull
    public final RelativeLayout countdownShapeSixth;

    @NonNull
    public final RelativeLayout countdownShapeThird;

    /**
     * Parameters are grouped by type, not by position on screen. The six frames come first in
     * fifth, first, fourth, second, sixth, third order, then the description, then the containers
     * with the scroll view among them. A subclass must match this sequence exactly, because
     * same-typed arguments in the wrong position compile and silently swap views.
     */
    protected CountdownShapesBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView countdownFrameFifth, ImageView countdownFrameFirst, ImageView countdownFrameFourth, ImageView countdownFrameSecond, ImageView countdownFrameSixth, ImageView countdownFrameThird, TextView countdownShapeDesc, RelativeLayout countdownShapeFifth, RelativeLayout countdownShapeFirst, RelativeLayout countdownShapeFourth, HorizontalScrollView countdownShapePreview, RelativeLayout countdownShapeSecond, RelativeLayout countdownShapeSixth, RelativeLayout countdownShapeThird) {
        super(_bindingComponent, _root, _localFieldCount);
        this.countdownFrameFifth = countdownFrameFifth;
        this.countdownFrameFirst = countdownFrameFirst;
        this.countdownFrameFourth = countdownFrameFourth;
        this.countdownFrameSecond = countdownFrameSecond;
        this.countdownFrameSixth = countdownFrameSixth;
        this.countdownFrameThird = countdownFrameThird;
        this.countdownShapeDesc = countdownShapeDesc;
        this.countdownShapeFifth = countdownShapeFifth;
        this.countdownShapeFirst = countdownShapeFirst;
        this.countdownShapeFourth = countdownShapeFourth;
        this.countdownShapePreview = countdownShapePreview;
        this.countdownShapeSecond = countdownShapeSecond;
        this.countdownShapeSixth = countdownShapeSixth;
        this.countdownShapeThird = countdownShapeThird;
    }
}
