package taltelin

/**
 * Told the new list of modes, in order, after the user reorders them.
 */
interface GptSettingListener {
    fun onTalteLinChanged(gptSetting: MutableList<WidgetChoice>)
}
