package app.bluetooth.model

/** A device with one battery level (the phone, or a device with a single battery). */
open class TrackedItem(
    id: String,
    level: Int,
    val charging: Boolean,
    val powerSave: Boolean,
    val device: BluetoothDeviceInfo,
) : BluetoothDeviceInfo(
    id, device.deviceName, device.modelId, device.category, device.type,
    device.status.state, device.status.connectedTime, device.status.isConnected, device.bluetoothClass,
    device.status,
) {
    val level: Int = level

    fun id(): String = id

    fun getDeviceAddress(): String = device.address

    override fun mainBattery(): Int = level
    override fun earStatus(): Int = if (charging) 1 else 0
}
