package com.taltato.hearthstone.photo.brarefen.interaction.bean

/**
 * Stateless history list item type whose parceling is inherited unchanged from HistoryBaseBean.
 */
class HistoryLoadMoreBean : HistoryBaseBean()
