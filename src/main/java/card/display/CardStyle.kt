/*
 * Holds the look of a card that shows charging, device and battery states, read from XML
 * attributes: a text, an AOD flag, enter and exit animators, drawables and colors. loadAttributes
 * resolves each attribute name to a resource id at runtime and asks ResourcesHelper which of them
 * occur in the given AttributeSet and at what index. It then fills each matching property through
 * the ResourcesHelper getter for that value's type. Every property has a private setter, so
 * loadAttributes is the only place that changes them, and they keep their defaults until it runs.
 */
package card.display

import android.animation.Animator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.cardwidget.AttrIds

class CardStyle {
    var permissionText: String? = null
        private set
    
    /**
     * Nullable although it starts as false: it becomes null when the isAod entry is matched while
     * attrs is null.
     */
    var isAod: Boolean? = false
        private set
    
    var chargingEnterAnimator: Animator? = null
        private set
    
    var chargingExitAnimator: Animator? = null
        private set
    
    var deviceEnterAnimator: Animator? = null
        private set
    
    var deviceExitAnimator: Animator? = null
        private set
    
    var batteryEnterAnimator: Animator? = null
        private set
    
    var batteryExitAnimator: Animator? = null
        private set
    
    var aodPermissionDrawable: Drawable? = null
        private set
    
    var chargingDrawable: Drawable? = null
        private set
    
    var powerSaveDrawable: Drawable? = null
        private set
    
    var permissionBgDrawable: Drawable? = null
        private set
    
    /**
     * Color values are stored as whatever int getColorFromAttr returns; null until a matching
     * attribute is loaded.
     */
    var normalLevelColor: Int? = null
        private set
    
    var lowBatteryLevelColor: Int? = null
        private set
    
    var batteryLevelTvColor: Int? = null
        private set
    
    var permissionTvColor: Int? = null
        private set
    
    fun loadAttributes(attrs: AttributeSet?, context: Context) {
        // Pairs each runtime attribute resource id, looked up by name, with the framework's
        // AttrIds constant; because this is a map, if two names ever resolve to the same id only
        // the later pair remains.
        val keyToAttrId = mapOf(
            ResourcesHelper.getAttrResourceId(context, "permissionStr") to AttrIds.permissionStr,
            ResourcesHelper.getAttrResourceId(context, "isAod") to AttrIds.isAod,
            ResourcesHelper.getAttrResourceId(
                context,
                "animChargingEnter"
            ) to AttrIds.animChargingEnter,
            ResourcesHelper.getAttrResourceId(context, "animChargingExit") to AttrIds.animChargingExit,
            ResourcesHelper.getAttrResourceId(context, "animDeviceEnter") to AttrIds.animDeviceEnter,
            ResourcesHelper.getAttrResourceId(context, "animDeviceExit") to AttrIds.animDeviceExit,
            ResourcesHelper.getAttrResourceId(context, "animBatteryEnter") to AttrIds.animBatteryEnter,
            ResourcesHelper.getAttrResourceId(context, "animBatteryExit") to AttrIds.animBatteryExit,
            ResourcesHelper.getAttrResourceId(
                context,
                "aodPermissionDrawable"
            ) to AttrIds.aodPermissionDrawable,
            ResourcesHelper.getAttrResourceId(context, "chargingDrawable") to AttrIds.chargingDrawable,
            ResourcesHelper.getAttrResourceId(context, "powerSaveDrawable") to AttrIds.powerSaveDrawable,
            ResourcesHelper.getAttrResourceId(
                context,
                "permissionBgDrawable"
            ) to AttrIds.permissionBgDrawable,
            ResourcesHelper.getAttrResourceId(context, "normalLevelColor") to AttrIds.normalLevelColor,
            ResourcesHelper.getAttrResourceId(
                context,
                "lowBatteryLevelColor"
            ) to AttrIds.lowBatteryLevelColor,
            ResourcesHelper.getAttrResourceId(context, "batteryLevelTvColor") to AttrIds.batteryLevelTvColor,
            ResourcesHelper.getAttrResourceId(context, "permissionTvColor") to AttrIds.permissionTvColor
        )

        // The result holds only the AttrIds that ResourcesHelper matched, each with its index in
        // attrs. Properties whose attribute is absent are not assigned and keep their earlier
        // values, so a second call only overwrites what it finds.
        val attrIdToIndex = ResourcesHelper.mapAttributeIndices(attrs, keyToAttrId)

        // Without an attribute set every matched value is reset to null
        attrIdToIndex.forEach { (attrId, index) ->
            when (attrId) {
                // Each branch reads the value at the matched index with the getter for its type;
                // the boolean getter is passed false as its fallback.
                AttrIds.permissionStr -> permissionText = attrs?.let { ResourcesHelper.getStringFromAttr(context, it, index) }
                AttrIds.isAod -> isAod = attrs?.let { ResourcesHelper.getBooleanFromAttr(context, it, index, false) }
                // Animators are stored as returned and are not started here.
                AttrIds.animChargingEnter -> chargingEnterAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.animChargingExit -> chargingExitAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.animDeviceEnter -> deviceEnterAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.animDeviceExit -> deviceExitAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.animBatteryEnter -> batteryEnterAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.animBatteryExit -> batteryExitAnimator = attrs?.let { ResourcesHelper.loadAnimatorFromAttr(context, it, index) }
                AttrIds.aodPermissionDrawable -> aodPermissionDrawable = attrs?.let { ResourcesHelper.getDrawableFromAttr(context, it, index) }
                AttrIds.chargingDrawable -> chargingDrawable = attrs?.let { ResourcesHelper.getDrawableFromAttr(context, it, index) }
                AttrIds.powerSaveDrawable -> powerSaveDrawable = attrs?.let { ResourcesHelper.getDrawableFromAttr(context, it, index) }
                AttrIds.permissionBgDrawable -> permissionBgDrawable = attrs?.let { ResourcesHelper.getDrawableFromAttr(context, it, index) }
                AttrIds.normalLevelColor -> normalLevelColor = attrs?.let { ResourcesHelper.getColorFromAttr(context, it, index) }
                AttrIds.lowBatteryLevelColor -> lowBatteryLevelColor = attrs?.let { ResourcesHelper.getColorFromAttr(context, it, index) }
                AttrIds.batteryLevelTvColor -> batteryLevelTvColor = attrs?.let { ResourcesHelper.getColorFromAttr(context, it, index) }
                AttrIds.permissionTvColor -> permissionTvColor = attrs?.let { ResourcesHelper.getColorFromAttr(context, it, index) }
            }
        }
    }
}
