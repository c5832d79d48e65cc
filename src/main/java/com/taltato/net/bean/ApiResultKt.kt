/*
 * Each getter reads its field from the matching ApiResult case and returns null for every other
 * case.
 */
@file:JvmName("ApiResultKt")

package com.taltato.net.bean

val <T> ApiResult<T>.data: T? get() = (this as? ApiResult.Success<T>)?.apiInfo
val ApiResult<*>.errorCode: Int? get() = (this as? ApiResult.BizError)?.errorCode
val ApiResult<*>.errorMsg: String? get() = (this as? ApiResult.BizError)?.errorMsg

/**
 * A Success whose payload is null does not count as succeeded.
 */
val ApiResult<*>.succeeded: Boolean get() = this is ApiResult.Success<*> && this.apiInfo != null

val ApiResult<*>.throwable: Throwable? get() = (this as? ApiResult.OtherError)?.throwable
