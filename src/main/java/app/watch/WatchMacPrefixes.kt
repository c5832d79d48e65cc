/*
 * Answers whether a MAC address starts with one of a fixed set of prefixes or with a replaceable
 * extra set. It also checks whether a package is installed by looking it up through
 * PackageManager.
 */
package app.watch

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.text.TextUtils

object WatchMacPrefixes {
    private val macPrefixes = arrayListOf("2C:BE:EB", "3C:B0:ED")
    private val extraMacPrefixes = ArrayList<String>()

    @JvmStatic
    fun isPackageInstalled(packageName: String?, packageManager: PackageManager): Boolean {
        if (TextUtils.isEmpty(packageName)) {
            return false
        }
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = packageManager.getPackageInfo(packageName!!,
                PackageManager.GET_ACTIVITIES)
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package is reported here, and packageInfo stays null, so the result is
            // false.
            e.printStackTrace()
        }
        return packageInfo != null
    }

    @JvmStatic
    fun matchesMacPrefix(macAddress: String): Boolean {
        // startsWith is case-sensitive, so a lowercase address does not match these uppercase
        // prefixes.
        return macPrefixes.any { macAddress.startsWith(it) } ||
               extraMacPrefixes.any { macAddress.startsWith(it) }
    }

    fun getMacPrefixes(): List<String> {
        // union drops any duplicate between the two lists.
        return macPrefixes.union(extraMacPrefixes).toList()
    }

    fun setExtraMacPrefixes(prefixes: List<String>?) {
        // A null list keeps the current extras, while an empty list clears them.
        if (prefixes == null) {
            return
        }
        extraMacPrefixes.clear()
        extraMacPrefixes.addAll(prefixes)
    }
}
