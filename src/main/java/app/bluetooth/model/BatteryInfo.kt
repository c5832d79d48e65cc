package app.bluetooth.model

import app.device2.DeviceIcons.ProductModel.ProductLookup.EarSide
import app.device2.DeviceIcons.ProductModel.ProductLookup.iconsForProductSide

/**
 * Levels of a device with earbuds and a case (Fast Pair metadata), or of a device with one main
 * battery. A level that is not known is -1.
 */
class BatteryInfo(
    id: String,
    val left: Int,
    val right: Int,
    val case: Int,
    val leftCharging: Boolean,
    val rightCharging: Boolean,
    val caseCharging: Boolean,
    main: Int,
    mainCharging: Boolean = false,
    device: BluetoothDeviceInfo,
) : TrackedItem(id, main, mainCharging, false, device) {
    /** The same device with a new main level. */
    fun withLevel(level: Int) =
        BatteryInfo(id, left, right, case, leftCharging, rightCharging, caseCharging, level, charging, device)

    /** Only Fast Pair earbuds have sides and a case to draw. */
    private val hasSides: Boolean get() = category == DeviceCategory.FASTPAIR_DEVICE

    override fun left(): Int = left
    override fun right(): Int = right
    override fun caseLevel(): Int = case
    override fun earStatus(): Int = if (leftCharging || rightCharging || charging) 1 else 0
    override fun caseStatus(): Int = if (caseCharging) 1 else 0
    override fun leftImage(): List<Int>? = if (hasSides) iconsForProductSide(modelId, EarSide.LEFT, false) else null
    override fun rightImage(): List<Int>? = if (hasSides) iconsForProductSide(modelId, EarSide.RIGHT, false) else null
    override fun caseImage(): List<Int>? = if (hasSides && case > -1) iconsForProductSide(modelId, EarSide.CASE, false) else null
    override fun globalImage(): List<Int>? =
        if (category == DeviceCategory.FASTPAIR_DEVICE) iconsForProductSide(modelId, EarSide.BOTH, false)
        else super.globalImage()
}
