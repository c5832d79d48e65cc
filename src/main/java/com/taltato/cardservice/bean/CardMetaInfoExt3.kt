/*
 * Holds extra metadata for a card: preview, sharing and shortcut settings plus an optional
 * AiWidgetMeta, with Gson names for JSON mapping. All properties are mutable vars with defaults,
 * so an instance can be created empty and filled in later. equals, hashCode and toString are
 * written out by hand over all seven properties.
 */
package com.taltato.cardservice.bean

import androidx.annotation.Keep
import aiwidget.AiWidgetMeta
import com.google.gson.annotations.SerializedName

@Keep
data class CardMetaInfoExt3(
    @SerializedName("previewDesc")
    var previewDesc: Int = 0,
    @SerializedName("multiPreviewDesc")
    var multiPreviewDesc: Int = 0,
    @SerializedName("sharable")
    var sharable: Int = 0,
    @SerializedName("sharaType")
    var sharaType: Int = 2,
    @SerializedName("shortCuts")
    var shortCuts: String? = null,
    @SerializedName("shareApiLevel")
    var shareApiLevel: Int = 0,
    @SerializedName("aiWidgetMeta")
    var aiWidgetMetaInfo: AiWidgetMeta? = null,
) {

    /**
     * Two instances are equal only if all seven properties match, including the nested
     * aiWidgetMetaInfo.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardMetaInfoExt3) return false
        if(previewDesc != other.previewDesc) return false
        if (multiPreviewDesc != other.multiPreviewDesc) return false
        if (sharable != other.sharable) return false
        if (sharaType != other.sharaType) return false
        if (shortCuts != other.shortCuts) return false
        if (shareApiLevel != other.shareApiLevel) return false
        if (aiWidgetMetaInfo != other.aiWidgetMetaInfo) return false
        return true
    }

    /**
     * Because every property is a var, changing one after an instance is put in a hash-based
     * collection changes its hash, and the collection can then no longer find it.
     */
    override fun hashCode(): Int {
        var result = previewDesc.hashCode()
        result = 31 * result + multiPreviewDesc.hashCode()
        result = 31 * result + sharable.hashCode()
        result = 31 * result + sharaType.hashCode()
        result = 31 * result + (shortCuts?.hashCode() ?: 0)
        result = 31 * result + shareApiLevel.hashCode()
        result = 31 * result + (aiWidgetMetaInfo?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every property, with nullable ones shown as "null".
     */
    override fun toString(): String {
        return "CardMetaInfoExt3(previewDesc=$previewDesc, multiPreviewDesc=$multiPreviewDesc, sharable=$sharable, sharaType=$sharaType, shortCuts=$shortCuts, shareApiLevel=$shareApiLevel, aiWidgetMetaInfo=$aiWidgetMetaInfo)"
    }
}
