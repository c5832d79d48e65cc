/*
 * Records battery widget settings in the inherited json object, each under a key named after its
 * setter. setBatteryInfo turns each BatteryInfo into a flat JSONObject through toBatteryJson. Each
 * of the four image lists there gives two values through getBatteryImageValue: index 0 goes to the
 * plain key and index 1 to the _aod key. Float and boolean values are wrapped in ParamInfo with a
 * type code, while the widget id and the battery list go in bare. Calling a setter again replaces
 * its earlier value.
 */
package app.player

import app.intent.BundleTypeCodes
import battery.BatteryInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * 电池容器视图类。
 * 用于显示设备的电池状态信息，包括主电池、耳机电池和充电盒电池状态。
 *
 * @param viewId 视图ID。
 */
class BatteryContainerView(viewId: Int, viewType: String = "battery_container_view") : BaseView(viewId, viewType) {
    /**
     * 将设备信息列表转换为 JSON 数组。
     */
    private fun toBatteryJson(batteryList: ArrayList<BatteryInfo>): JSONArray {
        val jsonArray = JSONArray()
        batteryList.forEach { batteryItem ->
            val jsonObject = JSONObject()
            jsonObject.put("battery_address", batteryItem.address())
            jsonObject.put("battery_device_type", batteryItem.deviceType())
            jsonObject.put("battery_device_name", batteryItem.deviceName())
            jsonObject.put("battery_main_battery", batteryItem.mainBattery())
            jsonObject.put("battery_ear_status", batteryItem.earStatus())
            jsonObject.put("battery_case_status", batteryItem.caseStatus())
            jsonObject.put("battery_case", batteryItem.caseLevel())
            jsonObject.put("battery_left", batteryItem.left())
            jsonObject.put("battery_right", batteryItem.right())
            jsonObject.put("battery_is_active", batteryItem.isActive())
            jsonObject.put("battery_connected_time", batteryItem.connectedTime())
            // A one-element image list gives its value here and -1 for the matching _aod key,
            // because index 1 is out of range.
            jsonObject.put("battery_left_image", getBatteryImageValue(batteryItem.leftImage(), 0))
            jsonObject.put("battery_left_image_aod", getBatteryImageValue(batteryItem.leftImage(), 1))
            jsonObject.put("battery_right_image", getBatteryImageValue(batteryItem.rightImage(), 0))
            jsonObject.put("battery_right_image_aod", getBatteryImageValue(batteryItem.rightImage(), 1))
            jsonObject.put("battery_case_image", getBatteryImageValue(batteryItem.caseImage(), 0))
            jsonObject.put("battery_case_image_aod", getBatteryImageValue(batteryItem.caseImage(), 1))
            jsonObject.put("battery_global_image", getBatteryImageValue(batteryItem.globalImage(), 0))
            jsonObject.put("battery_global_image_aod", getBatteryImageValue(batteryItem.globalImage(), 1))
            jsonArray.put(jsonObject)
        }
        return jsonArray
    }

    /**
     * 安全获取图片资源值。
     * 列表为空或索引越界时返回 -1。
     */
    private fun getBatteryImageValue(list: List<Int>?, index: Int): Int {
        // Index 1 needs at least two elements: for a list of [7], index 1 fails 2 > 1 and returns
        // -1, while index 0 returns 7. A null or empty list gives -1 for both indexes.
        if (list.isNullOrEmpty() || list.size < index + 1) {
            return -1
        }
        return list[index]
    }

    /**
     * 设置电池界面的显示比例。
     *
     * @param ratio 显示比例值。
     */
    fun setBatteryDisplayRatio(ratio: Float) {
        // The float is wrapped with its type code so the type stays readable in the JSON, unlike
        // the widget id below, which is stored as a bare Int.
        json.put("setBatteryDisplayRatio", ParamInfo(BundleTypeCodes.getFloatCode(), ratio))
    }

    /**
     * 更新设备信息列表。
     *
     * @param batteryList 包含设备信息的列表。
     */
    fun setBatteryInfo(batteryList: ArrayList<BatteryInfo>) {
        // The array is rebuilt from the given list on every call and replaces any earlier one; an
        // empty list stores an empty array.
        json.put("setBatteryInfo", this.toBatteryJson(batteryList))
    }

    /**
     * 设置当前组件关联的小部件 ID。
     *
     * @param widgetId 小部件唯一标识符。
     */
    fun setBatteryWidgetId(widgetId: Int) {
        json.put("setBatteryWidgetId", widgetId)
    }

    /**
     * 设置权限状态。
     *
     * @param permission 权限开关状态。
     */
    fun setPermission(permission: Boolean) {
        json.put("setPermission", ParamInfo(BundleTypeCodes.getBooleanCode(), permission))
    }

    /**
     * 设置小尺寸电池视图的显示比例。
     *
     * @param ratio 比例值。
     */
    fun setSmallBatteryDisplayRatio(ratio: Float) {
        json.put("setSmallBatteryDisplayRatio", ParamInfo(BundleTypeCodes.getFloatCode(), ratio))
    }
}
