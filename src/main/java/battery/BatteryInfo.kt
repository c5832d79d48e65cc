package battery

/** One device of the battery card, in the fields the card's battery container sends to the host. */
interface BatteryInfo {
    fun address(): String
    fun deviceType(): String
    fun deviceName(): String?
    fun mainBattery(): Int
    fun earStatus(): Int
    fun caseStatus(): Int
    fun caseLevel(): Int
    fun left(): Int
    fun right(): Int
    fun isActive(): Boolean
    fun connectedTime(): Long
    fun leftImage(): List<Int>?
    fun rightImage(): List<Int>?
    fun caseImage(): List<Int>?
    fun globalImage(): List<Int>?
}
