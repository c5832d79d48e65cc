/*
 * Generic response wrapper whose Gson-filled data field holds a page of interaction history items
 * of type T, which both getDataValue and getData return; it is open so a subclass can fix T.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName
import com.taltato.hearthstone.base.brarefen.interaction.bean.InteractionHistoryPageBaseInfo

open class InteractionHistoryData<T> : BaseResponse() {
    @SerializedName("data")
    private var data: InteractionHistoryPageBaseInfo<T>? = null

    override fun getDataValue() : InteractionHistoryPageBaseInfo<T>? = data

    fun getData() : InteractionHistoryPageBaseInfo<T>? = data
}
