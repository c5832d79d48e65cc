package app.res2;

/**
 * Holds a single resource id in a public static field that is not final, so any caller can
 * reassign it.
 */
public abstract class ResourceIdsB {
    // Raw resource id value.
    public static int resId = 2131952857;
}
