/*
 * Public static, non-final integer identifiers named for item dimensions, spacing, text size, icon
 * size and background.
 */
package app.resourceids;

public abstract class ResourceIdsSecondary {
    public static int itemHeight =  2131361874;
    public static int itemWidth =  2131361875;
    public static int itemSpacing =  2131361876;
    public static int itemTextSize =  2131361877;
    public static int itemIconSize =  2131361878;
    
    public static int itemBackground =  2131361942;
}
