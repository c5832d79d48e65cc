package photoconfig

/**
 * Display settings of one photo widget: frame on (1), mono pictures on (1) and the desktop
 * refresh style. refreshData asks for the photo lists to be reloaded.
 */
data class PhotoConfigBean(
    val frameOpen: Int,
    val monoOpen: Int,
    var desktopRefreshStyle: Int,
    var refreshData: Boolean = false,
)
