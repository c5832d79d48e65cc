/*
 * Models a call's outcome as a success with a payload, a business error with a code and message,
 * or an exception.
 */
package com.taltato.net.bean

sealed class ApiResult<out T> {
    data class Success<out T>(val apiInfo: T) : ApiResult<T>()
    data class BizError(val errorCode: Int?, val errorMsg: String?) : ApiResult<Nothing>()
    data class OtherError(val throwable: Throwable) : ApiResult<Nothing>()
}
