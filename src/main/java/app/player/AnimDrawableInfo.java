/*
 * Records animation settings as keys in the JSON held by JsonObjectBase.
 */
package app.player;

public final class AnimDrawableInfo extends JsonObjectBase {
    public final void setPlayOnce(boolean value) {
        try {
            getJson().put("playOnce", value);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public final void start() {
        try {
            getJson().put("start", true);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Rethrows unchanged: the cast to T is unchecked, so checked exceptions escape without
     * wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
