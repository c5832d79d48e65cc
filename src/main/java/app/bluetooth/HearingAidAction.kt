/*
 * Supplies the single hearing-aid ProfileAction, which pairs the HEARING_AID profile id with its
 * connection-state broadcast action and an active-device action.
 */
package app.bluetooth

import android.bluetooth.BluetoothHearingAid
import android.bluetooth.BluetoothProfile
import com.taltato.hearthstone.common.ReflectUtils

class HearingAidAction private constructor(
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
         * Must stay above instance, because the instance's constructor call reads it while the
         * companion properties are still being initialized in order. Any failure of the reflective
         * read falls back to the literal hearing-aid action string.
         */
        private val actionLazy = lazy { resolveActiveDeviceAction() }

        val instance: HearingAidAction = HearingAidAction(
            BluetoothProfile.HEARING_AID,
            "android.bluetooth.hearingaid.profile.action.CONNECTION_STATE_CHANGED",
            readActiveDeviceAction()
        )

        private fun readActiveDeviceAction(): String =
            actionLazy.value

        // Reads the hidden framework constant, falling back to its literal value
        private fun resolveActiveDeviceAction(): String =
            runCatching {
                ReflectUtils.forClass(BluetoothHearingAid::class.java)
                    .getField("ACTION_ACTIVE_DEVICE_CHANGED")
                    .getValue(null) as String
            }.getOrElse { "android.bluetooth.hearingaid.profile.action.ACTIVE_DEVICE_CHANGED" }
    }
}
