package app.photo

interface ConfigCallbacks {
    /**
     * Drops what is kept for this widget id.
     */
    fun removeCache(appWidgetId: Int)
}
