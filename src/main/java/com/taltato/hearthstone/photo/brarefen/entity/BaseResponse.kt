/*
 * Base for Gson-parsed responses: holds the code and msg fields, while subclasses supply the
 * payload through getDataValue, which toString also prints.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import com.google.gson.annotations.SerializedName

abstract class BaseResponse {

    @SerializedName("code")
    var code: String = ""

    @SerializedName("msg")
    var message: String? = null

    abstract fun getDataValue(): Any?

    override fun toString(): String {
        return "code: $code, message: $message, data: ${getDataValue()}"
    }

}
