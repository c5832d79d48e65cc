/*
 * Models a device shown on the battery card and answers the battery.BatteryInfo getters for it.
 * The base class reports every level as -1 and both statuses as 0. It picks its icons from the
 * category and reads activeness and connection time from its DeviceStatus. TrackedItem and
 * BatteryInfo override the level getters. batteryInfo copies the current answers into a Snapshot,
 * so later changes to the mutable DeviceStatus do not reach the copy.
 */
package app.bluetooth.model

import android.bluetooth.BluetoothClass
import app.device2.DeviceIcons

/** The live state of a shown device: 0 is ready, whether it is the active one and since when it is connected. */
class DeviceStatus(var state: Int, var connectedTime: Long, var isConnected: Boolean)

/**
 * A device as the battery card shows it. The base class carries no level; TrackedItem and
 * BatteryInfo add the levels.
 */
open class BluetoothDeviceInfo(
    val id: String,
    val deviceName: String?,
    val modelId: String?,
    val category: DeviceCategory,
    val type: DeviceType?,
    state: Int,
    connectedTime: Long,
    isConnected: Boolean,
    val bluetoothClass: BluetoothClass? = null,
    val status: DeviceStatus = DeviceStatus(state, connectedTime, isConnected),
) : battery.BatteryInfo {
    /**
     * Same value as id, which address() also returns.
     */
    val address: String get() = id

    /** The entry's values now, in the form the card's battery container takes. */
    fun batteryInfo(): battery.BatteryInfo = Snapshot(
        address(), deviceType(), deviceName(), mainBattery(), earStatus(), caseStatus(), caseLevel(), left(), right(),
        isActive(), connectedTime(), leftImage(), rightImage(), caseImage(), globalImage(),
    )

    /**
     * Filled by calling the overridable getters, so a subclass's levels and images end up in the
     * copy. The values are fixed at the time of the copy.
     */
    private data class Snapshot(
        val address: String, val deviceType: String, val deviceName: String?, val mainBattery: Int, val earStatus: Int,
        val caseStatus: Int, val caseLevel: Int, val left: Int, val right: Int, val active: Boolean, val connectedTime: Long,
        val leftImage: List<Int>?, val rightImage: List<Int>?, val caseImage: List<Int>?, val globalImage: List<Int>?,
    ) : battery.BatteryInfo {
        override fun address() = address
        override fun deviceType() = deviceType
        override fun deviceName() = deviceName
        override fun mainBattery() = mainBattery
        override fun earStatus() = earStatus
        override fun caseStatus() = caseStatus
        override fun caseLevel() = caseLevel
        override fun left() = left
        override fun right() = right
        override fun isActive() = active
        override fun connectedTime() = connectedTime
        override fun leftImage() = leftImage
        override fun rightImage() = rightImage
        override fun caseImage() = caseImage
        override fun globalImage() = globalImage
    }

    override fun address(): String = id
    override fun deviceType(): String = category.name
    override fun deviceName(): String? = deviceName
    /**
     * -1 means no level is known. TrackedItem overrides this with its level.
     */
    override fun mainBattery(): Int = -1
    override fun earStatus(): Int = 0
    override fun caseStatus(): Int = 0
    override fun caseLevel(): Int = -1
    override fun left(): Int = -1
    override fun right(): Int = -1
    /**
     * TrackedItem passes the wrapped device's own status object, so a change to isConnected there
     * shows in both entries.
     */
    override fun isActive(): Boolean = status.isConnected
    override fun connectedTime(): Long = status.connectedTime
    override fun leftImage(): List<Int>? = null
    override fun rightImage(): List<Int>? = null
    override fun caseImage(): List<Int>? = null
    /**
     * Phones use the theme's phone icons. Every other category picks icons from the Bluetooth type
     * and class, either of which may be null.
     */
    override fun globalImage(): List<Int>? = when (category) {
        DeviceCategory.PHONE -> DeviceIcons.iconsForPhoneTheme()
        else -> DeviceIcons.iconsForDeviceCategory(type, bluetoothClass)
    }

    /**
     * Goes through the getters, so a subclass's levels appear in the text instead of the base
     * class's -1.
     */
    override fun toString(): String =
        "${javaClass.simpleName}(id=$id, name=$deviceName, category=$category, type=$type, main=${mainBattery()}, left=${left()}, right=${right()}, case=${caseLevel()})"
}
