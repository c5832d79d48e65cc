/*
 * Holds integer identifiers under margin, padding and icon size names as public static fields;
 * they are not final and so can be reassigned.
 */
package app.resourceids;

/**
 * 资源ID常量类
 */
public abstract class ResourceIdsPrimary {
    public static int marginSmall =  2131099720;
    public static int marginMedium =  2131099721;
    public static int marginLarge =  2131099722;
    public static int paddingSmall =  2131099723;
    public static int paddingMedium =  2131099724;
    public static int paddingLarge =  2131099726;
    public static int iconSize =  2131099728;
    public static int iconPadding =  2131099729;
}
