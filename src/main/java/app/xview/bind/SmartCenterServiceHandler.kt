/*
 * A singleton that binds to an XViewService in a fixed companion package. It gives
 * BindServiceHandler the bind intent, the tag and the conversion from binder to interface. It also
 * reads that package's manifest metadata to tell whether it declares watch support.
 */
package app.xview.bind

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import app.xview.service.BindServiceHandler
import app.xview.service.XViewService

object SmartCenterServiceHandler: BindServiceHandler<XViewService>() {
    private var serviceName = "BindXServiceHandler"
    /**
     * Turns the raw binder from the service connection into the service interface.
     */
    override fun toInterface(service: IBinder): XViewService? {
        return XViewService.XViewServiceStub.asInterface(service)
    }

    /**
     * Built on first use and then shared by every bind.
     */
    private val bindIntentLazy by lazy {
        Intent("com.taltato.xService.BIND_SERVICE").apply {
            setPackage("com.taltato.smartcenter")
            addCategory(Intent.CATEGORY_DEFAULT)
        }
    }

    /**
     * Get the static Intent.
     */
    override fun getBindIntent(): Intent = bindIntentLazy

    override fun getTag(): String = serviceName

    /**
     * Check watch support
     */
    @JvmStatic
    fun isWatchSupported(context: Context): Boolean {
        // If the lookup throws, for example because the package is not installed, the result falls
        // back to 0. A null metadata bundle gives null. Both results compare unequal to 1, so only
        // a stored value of exactly 1 returns true.
        return kotlin.runCatching {
            context.packageManager.getApplicationInfo(
                "com.taltato.smartcenter",
                PackageManager.GET_META_DATA
            ).metaData?.getInt("support_watch")
        }.getOrDefault(0) == 1
    }

}
