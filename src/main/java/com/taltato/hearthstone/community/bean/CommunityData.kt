package com.taltato.hearthstone.community.bean

/**
 * The topics of one data version, ready for the card.
 */
data class CommunityData(
    val topics: List<CommunityItemData>,
    val version: Int,
)
