/*
 * Holds one resource ID, taken from a string entry of another package's R class.
 */
package app.vendor;

public abstract class VendorIconRes {
    public static int  iconRes =   com.taltato.hearthstone.R.string.watch_battery_status;
}
