/*
 * A Paint subclass that clamps alpha to the 0 to 255 range and ignores text locale changes; two
 * constructors also install a PorterDuff transfer mode built from the given mode.
 */
package app.paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

public class ClampedPaint extends Paint {
    public ClampedPaint() {
    }

    /**
     * The int goes to Paint as its flags, as in the fourth constructor.
     */
    public ClampedPaint(int i) {
        super(i);
    }

    public ClampedPaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public ClampedPaint(int i, PorterDuff.Mode mode) {
        super(i);
        setXfermode(new PorterDuffXfermode(mode));
    }

    /**
     * Alpha goes through MathUtils.clamp with bounds 0 and 255 before it reaches Paint.
     */
    @Override
    public void setAlpha(int i) {
        // For example, 300 is passed on as 255 and -20 as 0.
        super.setAlpha(MathUtils.clamp(i, 0, 255));
    }

    // Text locale changes are ignored.
    @Override
    public void setTextLocales(LocaleList localeList) {
    }
}
