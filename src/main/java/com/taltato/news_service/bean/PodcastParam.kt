/*
 * Bundles a list of integer category ids with a language string.
 */
package com.taltato.news_service.bean

import androidx.annotation.Keep

@Keep
data class PodcastParam(
    val categoryIdList: List<Int>,
    val language: String,
)
