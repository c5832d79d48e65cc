/*
 * Holds integer identifiers for raw resources, which are files kept byte for byte and read as a
 * stream through Resources.openRawResource.
 */
package com.taltato.hearthstone;

public final class R$raw {
    public static int bottle_has_bg_animation = 2131820544;
    public static int bottle_no_bg_animation = 2131820545;
    public static int finger_guss_animation = 2131820546;
    public static int lottie_happy = 2131820548;
    public static int lottie_happy_eye = 2131820549;
    public static int lottie_sad = 2131820550;
    public static int lottie_sad_eye = 2131820551;
    public static int photos_shortcuts_config = 2131820556;
    public static int sun_pos = 2131820558;
    public static int widget_online_config = 2131820559;

    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private R$raw() {
    }
}
