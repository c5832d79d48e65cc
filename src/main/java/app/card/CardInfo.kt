/*
 * Builds one JSON object for a card. The object holds config_info, made from the constructor
 * arguments, and three arrays, view_info, action_info and custom_info, which the add methods fill.
 * Optional schedule_info and simple_card_info are set by the setters. json and toString both
 * serialize the current state.
 */
package app.card

import app.player.BaseView
import app.player.BroadcastConfig
import app.player.CallMethodInfo
import app.player.PackageLayoutInfo
import app.player.PagerController
import org.json.JSONArray
import org.json.JSONObject

class CardInfo(
    profileId: Int,
    packageName: String,
    authority: String
) {
    private val root = JSONObject()
    private val viewInfo = JSONArray()
    private val actionInfo = JSONArray()
    private val customInfo = JSONArray()

    val json: String get() = root.toString()

    /**
     * The arrays go into root here and are mutated in place afterwards, so items added later still
     * appear when root is serialized.
     */
    init {
        root.put("config_info", PackageLayoutInfo(profileId, packageName, authority))
        root.put("view_info", viewInfo)
        root.put("action_info", actionInfo)
        root.put("custom_info", customInfo)
    }

    fun addActions(vararg actions: PagerController) {
        actions.forEach(actionInfo::put)
    }

    fun addCustomInfo(vararg infos: CallMethodInfo) {
        infos.forEach(customInfo::put)
    }

    fun setScheduleInfo(scheduleInfo: BroadcastConfig) {
        // Calling this again replaces the earlier value, because put overwrites an existing key.
        root.put("schedule_info", scheduleInfo)
    }

    fun setSimpleCard(cardInfo: CardInfo) {
        root.put("simple_card_info", cardInfo)
    }

    /**
     * Appends in argument order; calling with no arguments leaves view_info unchanged.
     */
    fun addViews(vararg views: BaseView) {
        views.forEach(viewInfo::put)
    }

    override fun toString(): String = root.toString()
}
