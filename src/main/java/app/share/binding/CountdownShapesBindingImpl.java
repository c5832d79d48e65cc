/*
 * Concrete binding for the countdown shape preview layout. shapeIdMap gives each view ID a slot,
 * mapBindings fills a 15-slot array from the root RelativeLayout down, and the private constructor
 * casts the slots into the superclass fields. There are no variables or observable fields, so the
 * dirty flag only tracks whether a scheduled rebind has run.
 */
package app.share.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.taltato.hearthstone.R;

public class CountdownShapesBindingImpl extends CountdownShapesBinding  {

    /**
     * Slots alternate container then frame for each shape, for example first at 2 and 3 and second
     * at 4 and 5, up to sixth at 12 and 13. The scroll view is at 1 and the description at 14, and
     * slot 0 is the root, hence the size 15.
     */
    private static final SparseIntArray shapeIdMap = new SparseIntArray();
    static {
        shapeIdMap.put(R.id.countdown_shape_preview, 1);
        shapeIdMap.put(R.id.countdown_shape_first, 2);
        shapeIdMap.put(R.id.countdown_frame_first, 3);
        shapeIdMap.put(R.id.countdown_shape_second, 4);
        shapeIdMap.put(R.id.countdown_frame_second, 5);
        shapeIdMap.put(R.id.countdown_shape_third, 6);
        shapeIdMap.put(R.id.countdown_frame_third, 7);
        shapeIdMap.put(R.id.countdown_shape_fourth, 8);
        shapeIdMap.put(R.id.countdown_frame_fourth, 9);
        shapeIdMap.put(R.id.countdown_shape_fifth, 10);
        shapeIdMap.put(R.id.countdown_frame_fifth, 11);
        shapeIdMap.put(R.id.countdown_shape_sixth, 12);
        shapeIdMap.put(R.id.countdown_frame_sixth, 13);
        shapeIdMap.put(R.id.countdown_shape_desc, 14);
    }
    @NonNull
    private final RelativeLayout mboundView0;
    private long mDirtyFlags = -1L;

    public CountdownShapesBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, null, shapeIdMap));
    }
    private CountdownShapesBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the superclass parameter order, not slot order; for example, the first
        // parameter is countdownFrameFifth, which R.id.countdown_frame_fifth mapped to slot 11.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[14]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.HorizontalScrollView) bindings[1]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.RelativeLayout) bindings[6]
            );
        // The root RelativeLayout in slot 0 has its tag cleared after mapBindings used it, and
        // setRootTag then attaches this binding to it.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Marks the binding dirty. It stays dirty until executeBindings() resets it to 0.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * The layout declares no variables, so every variable ID is rejected with false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
