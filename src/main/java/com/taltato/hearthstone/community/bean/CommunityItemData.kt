package com.taltato.hearthstone.community.bean

import android.net.Uri

/**
 * One topic as the card shows it: its text, the processed local images (normal and AOD mono),
 * the podcast audio URL and the forum page link.
 */
data class CommunityItemData(
    val id: Int?,
    val title: String?,
    val author: String?,
    val normalUri: Uri?,
    val monoUri: Uri?,
    val podcastUrl: String?,
    val webLink: String?,
    val createTime: String?,
)
