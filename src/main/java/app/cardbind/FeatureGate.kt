package app.cardbind

/**
 * The card service version from which each version-gated API is available.
 */
object FeatureGate {
    private val minServiceVersions = mapOf(
        "isThemeColorModeEnabled" to 2,
        "midnightAlarm" to 2
    )

    /**
     * Unknown APIs count as unsupported.
     */
    fun isSupported(api: String, serviceVersion: Int): Boolean {
        val minVersion = minServiceVersions[api] ?: return false
        return serviceVersion >= minVersion
    }
}
