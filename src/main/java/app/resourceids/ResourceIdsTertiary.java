/*
 * Public static, non-final integer identifiers named for title and body text styles.
 */
package app.resourceids;

public abstract class ResourceIdsTertiary {
    public static int textStyleTitle =  2131558546;
    public static int textStyleBody =  2131558666;
}
