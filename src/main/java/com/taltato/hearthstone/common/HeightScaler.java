/*
 * Scales a size in proportion to the height stored under "height" in an options bundle. When no
 * positive height remains after bottom padding is subtracted, it returns the size unchanged. The
 * static three-argument form and the mask-based default form both end in the four-argument
 * instance method.
 */
package com.taltato.hearthstone.common;

import android.os.Bundle;

public final class HeightScaler {

    public static final HeightScaler INSTANCE = new HeightScaler();

    private HeightScaler() {
    }

    /**
     * Bit 8 of the mask marks an omitted bottom padding, which then defaults to 0; no other mask
     * bit is checked here.
     */
    public static float scaleByHeight$default(HeightScaler heightScaler, Bundle bundle, float baseHeight, float originalValue, float bottomPadding, int mask, Object unused) {
        if ((mask & 8) != 0) {
            bottomPadding = 0.0f;
        }
        return heightScaler.scaleByHeight(bundle, baseHeight, originalValue, bottomPadding);
    }

    public static float scaleByHeight(Bundle options, float baseHeight, float originalValue) {
        return INSTANCE.scaleByHeight(options, baseHeight, originalValue, 0.0f);
    }

    public final float scaleByHeight(Bundle options, float baseHeight, float originalValue, float bottomPadding) {
        int maxHeight = options != null ? options.getInt("height") : 0;
        float usableHeight = maxHeight - bottomPadding;
        // A null bundle or a missing key reads as height 0, so with no padding the input comes
        // back unchanged. For example, height 200, padding 20, base 100 and value 10 give 10 * 180
        // / 100 = 18.
        if (usableHeight <= 0.0f) {
            return originalValue;
        }
        return (originalValue * usableHeight) / baseHeight;
    }
}
