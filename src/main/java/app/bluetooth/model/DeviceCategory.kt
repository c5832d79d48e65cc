package app.bluetooth.model

/** Which strategy a battery entry comes from; the card's device type is its name. */
enum class DeviceCategory {
    PHONE,
    FASTPAIR_DEVICE,
    GENERAL_BLUETOOTH,
}
