/*
 * Holds the integer ID for a single drawable in a mutable static field.
 */
package app.res;

public abstract class DrawableRes {
    public static int icon = 2131230967;
}
