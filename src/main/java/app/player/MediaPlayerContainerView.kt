/*
 * Records media player display state in the inherited json object. It holds a float display ratio
 * wrapped with its type code, track metadata under music_* keys, and bare integers for position,
 * playing state and widget id. Each setter overwrites its keys, so only the values from the last
 * call remain.
 */
package app.player

import app.intent.BundleTypeCodes

/**
 * 多媒体播放器信息视图类。
 * 用于显示当前播放的媒体信息及播放控制状态。
 *
 * @param viewId 视图ID。
 */
class MediaPlayerContainerView(viewId: Int, viewType: String = "media_player_container_view") : BaseView(viewId, viewType) {

    /**
     * 设置小部件的显示比例。
     */
    fun setDisplayRatio(ratio: Float) {
        this.json.put("setDisplayRatio", ParamInfo(BundleTypeCodes.getFloatCode(), ratio))
    }

    /**
     * 写入当前音乐的基础信息（艺术家、专辑、时长等）。
     */
    fun setMusicInfo(name: String, artistName: String?, albumName: String?, duration: Int, packageName: String?) {
        // A null artist, album or package name is passed straight to JSONObject.put, which removes
        // that key instead of storing null.
        this.json.put("music_name", name)
        this.json.put("artist_name", artistName)
        this.json.put("album_name", albumName)
        this.json.put("music_duration", duration)
        this.json.put("music_package_name", packageName)
    }

    /**
     * 同步当前音乐的播放进度。
     *
     * @param position 播放进度时间偏移。
     */
    fun setMusicPlayingPosition(position: Int) {
        this.json.put("setMusicPlayingPosition", position)
    }

    /**
     * 控制音乐状态显示。
     *
     * @param state 媒体状态代码。
     */
    fun setMusicPlayingState(state: Int) {
        this.json.put("setMusicPlayingState", state)
    }

    /**
     * 设置关联的小部件 ID。
     */
    fun setWidgetId(widgetId: Int) {
        this.json.put("setWidgetId", widgetId)
    }
}
