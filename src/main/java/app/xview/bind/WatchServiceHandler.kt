/*
 * A singleton that binds to the same XViewService action as the smart-center handler, but targets
 * a separate watch package. It gives BindServiceHandler the intent, the tag and the conversion
 * from binder to interface. It also checks the watch package's metadata to tell whether battery
 * status is supported.
 */
package app.xview.bind

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import app.xview.service.BindServiceHandler
import app.xview.service.XViewService

object WatchServiceHandler: BindServiceHandler<XViewService>() {
    private var serviceName = "BindWatchXServiceHandler"
    /**
     * Turns the raw binder from the service connection into the service interface.
     */
    override fun toInterface(service: IBinder): XViewService? {
        return XViewService.XViewServiceStub.asInterface(service)
    }

    /**
     * Built once on first use and shared by every bind through getBindIntent.
     */
    private val bindIntentLazy by lazy {
        Intent("com.taltato.xService.BIND_SERVICE").apply {
            setPackage("com.taltato.cmf.watch")
            addCategory(Intent.CATEGORY_DEFAULT)
        }
    }

    /**
     * Get the static Intent.
     */
    override fun getBindIntent(): Intent = bindIntentLazy

    override fun getTag(): String = serviceName

    /**
     * Check battery status supported with watch
     */
    @JvmStatic
    fun isBatteryStatusSupported(context: Context): Boolean {
        // Errors such as the package not being installed become 0. Null metadata stays null. So
        // the method returns true only when the flag is exactly 1; a value of 2 returns false.
        return kotlin.runCatching {
            context.packageManager.getApplicationInfo(
                "com.taltato.cmf.watch",
                PackageManager.GET_META_DATA
            ).metaData?.getInt("com.taltato.cmf.watch.support_battery_status")
        }.getOrDefault(0) == 1
    }

}
