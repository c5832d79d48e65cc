/*
 * Binds the generic interaction history page to photo interaction history items.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo

class InteractionHistoryPageInfo : InteractionHistoryPageBaseInfo<PhotoInteractionHistoryPageItem>()
