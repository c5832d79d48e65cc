/*
 * Holds the metaInfo.ext3 fields that Gson reads by their SerializedName keys: integer fields fall
 * back to 0 when a key is missing, while shortCuts stays null. @Keep stops code shrinking from
 * removing or renaming the class, so reflection still finds its fields.
 */
package com.taltato.cardservice.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class MetaInfoExt3(
    //widget.metaInfo.ext3.previewDesc 例如：
    //{
    //	"metaInfo":{
    //		"ext3":{"previewDesc":100}
    //	}
    //}
    @SerializedName("previewDesc")
    var previewDesc: Int = 0,
    @SerializedName("multiPreviewDesc")
    var multiPreviewDesc: Int = 0,
    //{
    //	"metaInfo":{
    //		"ext3":{"sharable":0或1} 也就是支持分享
    //	}
    //}
    @SerializedName("sharable")
    var sharable: Int = 0,

    @SerializedName("shortCuts")
    var shortCuts: String? = null
)
