/*
 * Stand-ins for the vendor's device hosts (test scope), which the battery cards bind:
 * - the watch app com.taltato.cmf.watch and the companion app com.taltato.smartcenter, each with a
 *   view service (action com.taltato.xService.BIND_SERVICE) that answers a device's "BATTERY" text
 *   data by address and tells its listeners when a level changes;
 * - the system XService (com.android.companiondevicemanager/com.taltato.xservicecore.XService),
 *   which answers battery requests for earbuds with their left/right/case levels and lists the
 *   vendor's address prefixes (OUIs).
 * The levels are the devices' own, set by a run (`watch`, `vendor` commands or from tests).
 * install() puts the packages (with the meta-data the app checks) on the phone and lets
 * Robolectric bind the services in-process.
 */
package host

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import app.watch.CallbackStub
import app.watch.XServiceInterface
import app.xview.service.XViewCallback
import app.xview.service.XViewService
import com.taltato.xservicecore.XDevice
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

object VendorServices {
    const val WATCH_APP = "com.taltato.cmf.watch"
    const val COMPANION_APP = "com.taltato.smartcenter"
    const val XSERVICE_PACKAGE = "com.android.companiondevicemanager"

    /** A view service: "BATTERY" of each device it knows, as text ("85%") and, for the watch app, as WATCH_BATTERY. */
    class ViewService(private val levelKey: String?) : XViewService.XViewServiceStub() {
        private val levels = ConcurrentHashMap<String, Int>()
        private val listeners = CopyOnWriteArrayList<XViewCallback>()

        override fun getTextInfo(callingPackage: String, textType: String, address: String, bundle: Bundle?): Bundle? =
            if (textType == "BATTERY") levels[address]?.let { battery(it) } else null

        override fun registerListener(callingPackage: String, listener: XViewCallback?) {
            listener?.let { listeners.addIfAbsent(it) }
        }

        override fun unregisterListener(callingPackage: String, listener: XViewCallback?) {
            listeners.remove(listener)
        }

        /** The device reports a level; listeners hear it as a change of that device's text data. */
        fun setLevel(address: String, level: Int) {
            levels[address] = level
            listeners.forEach { it.onTextDataChanged(address, battery(level)) }
        }

        private fun battery(level: Int) = Bundle().apply {
            putString("BATTERY", "$level%")
            levelKey?.let { putInt(it, level) }
        }
    }

    /** The system XService: earbuds' levels and the vendor OUIs. */
    class XService : XServiceInterface.Stub() {
        val earbuds = ConcurrentHashMap<String, XDevice>()
        val ouis = CopyOnWriteArrayList<String>()
        private val callbacks = CopyOnWriteArrayList<CallbackStub>()

        override fun registerCallback(callback: CallbackStub?) {
            callback?.let { callbacks.addIfAbsent(it) }
        }

        override fun unregisterCallback(callback: CallbackStub?) {
            callbacks.remove(callback)
        }

        override fun getVendorOuis(): List<String> = ouis.toList()

        override fun requestBatteryFrom(callingPackage: String, device: BluetoothDevice) {
            earbuds[device.address]?.let { xDevice -> callbacks.forEach { it.onDeviceChanged(xDevice, 0) } }
        }
    }

    lateinit var watchApp: ViewService
    lateinit var companionApp: ViewService
    lateinit var xService: XService

    fun install(app: Application) {
        watchApp = ViewService("WATCH_BATTERY")
        companionApp = ViewService(null)
        xService = XService()
        addPackage(app, WATCH_APP, Bundle().apply { putInt("com.taltato.cmf.watch.support_battery_status", 1) })
        addPackage(app, COMPANION_APP, Bundle().apply { putInt("com.taltato.widget.support_widget_battery_status", 1) })
        addPackage(app, XSERVICE_PACKAGE, Bundle())
        for ((pkg, binder) in listOf(WATCH_APP to watchApp, COMPANION_APP to companionApp)) {
            val intent = Intent("com.taltato.xService.BIND_SERVICE").setPackage(pkg).addCategory(Intent.CATEGORY_DEFAULT)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(pkg, "$pkg.XViewService"), binder)
        }
        val xIntent = Intent("com.taltato.xservice.XSERVICE").setPackage(XSERVICE_PACKAGE)
            .setComponent(ComponentName(XSERVICE_PACKAGE, "com.taltato.xservicecore.XService"))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(xIntent, xIntent.component, xService)
    }

    private fun addPackage(app: Application, name: String, metaData: Bundle) {
        val info = PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                enabled = true
                this.metaData = metaData
            }
            requestedPermissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        }
        shadowOf(app.packageManager).installPackage(info)
    }
}
