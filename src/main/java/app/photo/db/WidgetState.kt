package app.photo.db

// 小组件状态
data class WidgetState(
    var widgetId: Int,
    var shareId: String,
    var shareState: Int,
    var widgetAdd: Int  // 是否已添加到桌面
)
