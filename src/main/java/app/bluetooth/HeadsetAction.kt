/*
 * Supplies the single headset ProfileAction, which pairs the HEADSET profile id with its
 * connection-state broadcast action and an active-device action. The active-device action is
 * resolved once, when the companion initializes, so actionLazy has to stay declared above
 * instance.
 */
package app.bluetooth

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import com.taltato.hearthstone.common.ReflectUtils

class HeadsetAction private constructor(
    private val id: Int,
    private val connectionStateAction: String,
    private val activeChangedAction: String?
) : ProfileAction(id, connectionStateAction, activeChangedAction) {

    override val connectAction: String
        get() = connectionStateAction

    override val activeDeviceAction: String?
        get() = activeChangedAction

    override val profileId: Int
        get() = id

    companion object {
        private val actionLazy = lazy { resolveActiveDeviceAction() }

        val instance: HeadsetAction = HeadsetAction(
            BluetoothProfile.HEADSET,
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED",
            readActiveDeviceAction()
        )

        private fun readActiveDeviceAction(): String =
            actionLazy.value

        // Reads the hidden framework constant, falling back to its literal value
        private fun resolveActiveDeviceAction(): String =
            runCatching {
                // The reflective read, the static field lookup with a null receiver and the String
                // cast all run inside runCatching, so any exception from them yields the literal
                // fallback.
                ReflectUtils.forClass(BluetoothHeadset::class.java)
                    .getField("ACTION_ACTIVE_DEVICE_CHANGED")
                    .getValue(null) as String
            }.getOrElse { "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED" }
    }
}
