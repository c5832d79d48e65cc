package app.config

/**
 * What BaseScreenTimeProvider.buildCardInfo found for one screen-time card: its size (-1 when the
 * host gave none), usage access, usage state and the layout of its AOD copy.
 */
class WidgetConfig {
    var width: Int = -1
    var height: Int = -1
    var hasPermission: Boolean = false
    var state: Int = 0
    var aodLayoutId: Int = 0
}
