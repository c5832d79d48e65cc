@file:JvmName("BaseResponseKt")

package com.taltato.hearthstone.photo.brarefen.entity

import E7.x_2

/**
 * Only code 0 succeeds; a null or non-BaseResponse body reads as -1.
 */
fun x_2<*>.isSuccess():Boolean{
  val response = a() as? BaseResponse
  return Integer.parseInt(response?.code ?: "-1") == 0
}
