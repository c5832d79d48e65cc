/*
 * Binds the generic history page base to STInteractionHistoryPageItem as its element type.
 */
package com.taltato.hearthstone.screentime.brarefen.interaction.entity

import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo

class STInteractionHistoryPageInfo: InteractionHistoryPageBaseInfo<STInteractionHistoryPageItem>()
