package app.vendor;

/**
 * The field is not final, so any code may reassign it.
 */
public abstract class VendorIconRes {
    public static int  iconRes =   2131887432;
}
