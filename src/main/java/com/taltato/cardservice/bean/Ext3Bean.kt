/*
 * Maps the ext3 object of a widget's metaInfo through Gson by its SerializedName keys; missing
 * keys leave the numbers at 0 and originSourceExt3 empty.
 */
package com.taltato.cardservice.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Ext3Bean(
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
    @SerializedName("originSourceExt3")
    var originSourceExt3: String = ""
)
