package photoconfig

/**
 * Sizes worked out while a photo card is built: size in px, corner radius of the card and of the
 * share card, and the share card's layout id.
 */
class WidgetLayoutParams {
    var width: Int = 0
    var height: Int = 0
    var radius: Float = 0f
    var innerRadius: Float = 0f
    var layoutId: Int = 0
}
