/*
 * Records progress commands as JSON entries under setMaxProgress and setProgress, each a ParamInfo
 * pairing the int type code with the value.
 */
package app.player;

import app.intent.BundleTypeCodes;

public final class PointsProgressViewElement extends BaseView {
    public PointsProgressViewElement(int id) {
        // The id and the type name "view" go to BaseView.
        super(id, "view");
    }

    public final void setMaxProgress(int value) {
        try {
            getJson().put("setMaxProgress",
                    new ParamInfo(BundleTypeCodes.Companion.getIntCode(), Integer.valueOf(value)));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void setProgress(int value) {
        try {
            getJson().put("setProgress",
                    new ParamInfo(BundleTypeCodes.Companion.getIntCode(), Integer.valueOf(value)));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Checked exceptions from put escape unwrapped, because the cast to T is unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
