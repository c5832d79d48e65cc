/*
 * Supplies the single A2DP ProfileAction, which pairs the A2DP profile id with its
 * connection-state broadcast action and an active-device action. The active-device action is
 * resolved once, while the companion initializes, by a reflective read of a framework constant. If
 * that read fails, a literal action string is used instead.
 */
package app.bluetooth

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothProfile
import com.taltato.hearthstone.common.ReflectUtils

class A2dpAction private constructor(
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
        /**
         * Must stay declared above instance, because companion properties initialize in order and
         * building instance reads this lazy, which would still be unset if it came later.
         */
        private val actionLazy = lazy { resolveActiveDeviceAction() }

        val instance: A2dpAction = A2dpAction(
            BluetoothProfile.A2DP,
            "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED",
            readActiveDeviceAction()
        )

        private fun readActiveDeviceAction(): String =
            actionLazy.value

        // Reads the hidden framework constant, falling back to its literal value
        private fun resolveActiveDeviceAction(): String =
            runCatching {
                ReflectUtils.forClass(BluetoothA2dp::class.java)
                    .getField("ACTION_ACTIVE_DEVICE_CHANGED")
                    .getValue(null) as String
            }.getOrElse { "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" }
    }
}
