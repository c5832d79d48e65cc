/*
 * Decides whether a companion package can supply battery status by reading an integer flag from
 * its manifest meta-data, then checking that the package is installed, not disabled by the user,
 * and holds the Bluetooth connect permission. The flag is read once when the object is first
 * loaded and cached in isCompatible. isNothingXReady consults only that cached value, so
 * refreshCompatibility must be called to pick up a changed or newly installed package.
 */
package app.device2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.taltato.hearthstone.HearthStoneApplication
import com.taltato.hearthstone.common.CardLabLogger

object BatteryUtil {

    /**
     * True only when the meta-data value is exactly 1; an absent package, bundle or key leaves it
     * false.
     */
    private var isCompatible = readMetaDataInt(
        context = HearthStoneApplication.appContext,
        packageName = "com.taltato.smartcenter",
        key = "com.taltato.widget.support_widget_battery_status"
    ) == 1



    /**
     * Any exception, such as the package not being found, yields 0. A missing meta-data bundle
     * yields null, and Bundle.getInt gives 0 for a missing key, so only a stored 1 makes the
     * caller's comparison true.
     */
    private fun readMetaDataInt(context: Context, packageName: String, key: String): Int? {
        return runCatching {
            val info = context.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val metaData = info.metaData
            metaData?.getInt(key)
        }.getOrDefault(0)
    }

    /**
     * Levels of -1 or lower count as unknown, while 0 is a valid level.
     */
    fun isValidLevel(level: Int): Boolean = level > -1

    fun hasBluetoothConnectPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Scans the whole installed list, so packages not visible to this app are reported as absent.
     */
    private fun isPackageInstalled(packageManager: PackageManager, packageName: String): Boolean = packageManager.getInstalledPackages(0).any { it.packageName == packageName }


    private fun isAppEnabled(context: Context, packageName: String): Boolean {
        val pkg = context.packageManager
        if (!isPackageInstalled(pkg, packageName)) {
            CardLabLogger.warnTagged("BatteryUtil", "NothingXApp is not Installed.")
            return false
        }
        val setting = pkg.getApplicationEnabledSetting(packageName)
        // Only a user disable counts as off; the default state and other enabled states pass.
        return setting != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
    }




    fun refreshCompatibility(context: Context) {
        isCompatible = readMetaDataInt(
            context = context,
            packageName = "com.taltato.smartcenter",
            key = "com.taltato.widget.support_widget_battery_status"
        ) == 1
    }





    /**
     * Checks run cheapest first: cached flag, then install and enabled state, then the permission
     * held by the companion package rather than by this app.
     */
    fun isNothingXReady(context: Context): Boolean {
        if (!isCompatible) {
            CardLabLogger.warnTagged("BatteryUtil", "NothingXApp is not Compatible.")
            return false
        }
        if (!isAppEnabled(context, "com.taltato.smartcenter")) {
            CardLabLogger.warnTagged("BatteryUtil", "NothingX app si disabled.")
            return false
        }

        // If packageManager were null the comparison is false, so the result is not granted.
        val granted = context.packageManager?.checkPermission(
            Manifest.permission.BLUETOOTH_CONNECT, "com.taltato.smartcenter"
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) CardLabLogger.warnTagged("BatteryUtil", "NothingXApp is not granted Bluetooth permission.")
        return granted
    }


}
