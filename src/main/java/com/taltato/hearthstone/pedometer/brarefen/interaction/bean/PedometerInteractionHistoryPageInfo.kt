/*
 * Binds the shared history-page base type to pedometer history items, giving a concrete page class
 * for them.
 */
package com.taltato.hearthstone.pedometer.brarefen.interaction.bean

import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo

class PedometerInteractionHistoryPageInfo : InteractionHistoryPageBaseInfo<PedometerInteractionHistoryPageItem>()
