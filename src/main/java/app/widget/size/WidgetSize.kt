/*
 * Fixed set of widget sizes. Each subclass sets a width and height, and both are private, so only
 * the base class body can read them.
 */
package app.widget.size

/**
 * 表示桌面小组件的尺寸描述类。
 *
 * 该类用于封装 Widget 在桌面上的宽高信息。
 */
sealed class WidgetSize private constructor(
    private val width: Int,
    private val height: Int,
) {
    class WidgetSize2x1 : WidgetSize(width = 2, height = 1)
    class WidgetSize2x2 : WidgetSize(width = 2, height = 2)
    class WidgetSize1x1 : WidgetSize(width = 1, height = 1)
    class WidgetSize1x2 : WidgetSize(width = 1, height = 2)
}
