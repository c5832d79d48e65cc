/*
 * Supplies the single LE Audio ProfileAction, which pairs the LE_AUDIO profile id with its
 * connection-state broadcast action and an active-device action. The active-device action is read
 * reflectively from a differently named BluetoothLeAudio field, with a literal string as the
 * fallback. Unlike its sibling actions, this class overrides dispatch and accept, so its handler
 * calls are resolved against the LeAudioAction type rather than ProfileAction.
 */
package app.bluetooth

import android.bluetooth.BluetoothLeAudio
import android.bluetooth.BluetoothProfile
import com.taltato.hearthstone.common.ReflectUtils

class LeAudioAction private constructor(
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

    override fun dispatch(visitor: ProfileHandler) {
        // Here this is typed LeAudioAction, so the choice of onDispatch overload is made for that
        // type.
        visitor.onDispatch(this)
    }

    override fun accept(visitor: ProfileHandler) {
        visitor.onAccept(this)
    }

    companion object {
        /**
         * Declared before instance so that it is already set when the constructor argument reads
         * it during companion initialization.
         */
        private val actionLazy = lazy { resolveActiveDeviceAction() }

        val instance: LeAudioAction = LeAudioAction(
            BluetoothProfile.LE_AUDIO,
            "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED",
            readActiveDeviceAction()
        )

        private fun readActiveDeviceAction(): String =
            actionLazy.value

        // Reads the hidden framework constant, falling back to its literal value
        private fun resolveActiveDeviceAction(): String =
            runCatching {
                ReflectUtils.forClass(BluetoothLeAudio::class.java)
                    .getField("ACTION_LE_AUDIO_ACTIVE_DEVICE_CHANGED")
                    .getValue(null) as String
            }.getOrElse { "android.bluetooth.action.LE_AUDIO_ACTIVE_DEVICE_CHANGED" }
    }
}
