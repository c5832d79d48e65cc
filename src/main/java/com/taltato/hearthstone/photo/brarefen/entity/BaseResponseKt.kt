/*
 * Counts a Retrofit response as successful only when its BaseResponse body's code parses to 0.
 */
@file:JvmName("BaseResponseKt")

package com.taltato.hearthstone.photo.brarefen.entity

import retrofit2.Response

fun Response<*>.isSuccess():Boolean{
  val response = body() as? BaseResponse
  // A null body, a non-BaseResponse body or a non-numeric code becomes -1, which fails.
  return (response?.code?.toIntOrNull() ?: -1) == 0
}
