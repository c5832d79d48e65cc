/*
 * Converts lists of share image info to and from JSON with Gson, returning null instead of
 * throwing when conversion fails.
 */
package com.taltato.hearthstone.photo.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.taltato.cardservice.brarefen.ShareImageInfo

object ShareImageUtil {

    /**
     * An empty list gives null rather than an empty JSON array.
     */
    fun getGsonString(infoList: List<ShareImageInfo>): String? = runCatching {
        if (infoList.isNotEmpty()) Gson().toJson(infoList) else null
    }.getOrNull()

    fun parseImageInfo(jsonString: String): List<ShareImageInfo>? {
        return runCatching {
            // The TypeToken keeps the list's element type, so Gson builds ShareImageInfo items.
            val listType = object : TypeToken<List<ShareImageInfo>>() {}.type
            Gson().fromJson<List<ShareImageInfo>>(jsonString, listType)
        }.getOrNull()
    }
}
