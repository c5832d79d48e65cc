/*
 * Maps the third_party_intent_config JSON object for Gson, binding each property to the snake_case
 * key named in its SerializedName.
 */
package com.taltato.hearthstone.base.onlineconfig

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so an absent key reads as null; single and array forms of package,
 * class and base URI sit side by side.
 */
data class ThirdPartyIntentConfig(

    @SerializedName("package_name")
    val packageName: String?,
    @SerializedName("class_name")
    val className: String?,
    @SerializedName("base_uri")
    val baseUri: String?,

    @SerializedName("package_name_array")
    val packageNameArray: List<String>?,
    @SerializedName("class_name_array")
    val classNameArray: List<String>?,
    @SerializedName("base_uri_array")
    val baseUriArray: List<String>?,
    @SerializedName("query_array")
    val queryArray: List<QueryData>?,

    @SerializedName("version_code")
    val versionCode: Int?
)
