/*
 * Tracks an on/off flag kept in system settings under the key nt_airpods_switch, and answers
 * whether a Bluetooth device counts as AirPods. Construction reads the flag once, then registers
 * an AirpodsSwitchObserver on the main looper. Each settings change calls back onSwitchChanged,
 * which rereads the flag into airpodsSwitchOn. Device checks delegate to the UUID match in
 * NothingDeviceChecker, and the cached flag gates them only when requireSwitchOn is true.
 * unregisterObserver detaches the observer; until then the resolver keeps it registered.
 */
package app.watch

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings

open class AirpodsManager(private val context: Context) : BaseDeviceDetector(),
    AirpodsSwitchObserver.SwitchListener {
    /**
     * Kept so that unregisterObserver can remove the exact instance that init registered.
     */
    private var switchObserver: AirpodsSwitchObserver? = null

    /**
     * 获取Airpods开关状态
     * @return airpods开关状态
     */
    private var airpodsSwitchOn: Boolean = false

    /**
     * 开关改变
     * @param switchIsOn 是否打开
     */
    override fun onSwitchChanged(switchIsOn: Boolean) {
        // 如果开关状态改变，读取最新的状态
        readAirpodsSwitch()
    }

    /**
     * The flag is read before registering, so isAirpodsSwitchOn is already correct if no change
     * ever fires. The Handler on the main looper makes change callbacks run on the main thread.
     */
    init {
        readAirpodsSwitch()
        switchObserver = AirpodsSwitchObserver(Handler(Looper.getMainLooper()), this)
        // notifyForDescendants is false, so only this exact settings URI triggers the observer.
        context.contentResolver.registerContentObserver(
            Settings.System.getUriFor("nt_airpods_switch"),
            false,
            switchObserver!!
        )
    }

    /**
     * 判断target设备是否是airpods
     * @param btDevice 目标设备
     */
    fun isAirpods(btDevice: BluetoothDevice?): Boolean {
        return isAirpodsDevice(btDevice, false)
    }

    /**
     * 判断target设备是否是airpods
     * @param btDevice 目标设备
     */
    fun isAirpodsDevice(btDevice: BluetoothDevice?, requireSwitchOn: Boolean): Boolean {
        XLog.debug("isAirPods name:" + btDevice?.getName() + " address:" + btDevice?.getAddress() + ", uuid:" + btDevice?.getUuids())
        // With requireSwitchOn true, the switch must also be on. isAirpods passes false, so it checks
        // the UUIDs only.
        return if (requireSwitchOn) {
            isAirpodsSwitchOn() && NothingDeviceChecker.isAirpods(btDevice)
        } else {
            NothingDeviceChecker.isAirpods(btDevice)
        }
    }

    /**
     * Returns the cached value, which reflects settings only as of the last readAirpodsSwitch
     * call.
     */
    fun isAirpodsSwitchOn(): Boolean {
        return airpodsSwitchOn
    }

    fun unregisterObserver() {
        if (switchObserver != null) {
            context.contentResolver.unregisterContentObserver(switchObserver!!)
        }
    }

    /**
     * Only a stored 1 reads as on; a missing key defaults to 0, and any other value, such as 2,
     * gives false.
     */
    fun readAirpodsSwitch() {
        airpodsSwitchOn = (Settings.System.getInt(
            context.contentResolver, "nt_airpods_switch", 0
        ) == 1)
        XLog.info("AirpodsManager readAirpodsSwitch $airpodsSwitchOn")
    }
}
