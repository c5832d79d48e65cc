/*
 * Names three error kinds, and @Keep keeps the constants through code shrinking.
 */
package com.taltato.news_service.bean

import androidx.annotation.Keep

@Keep
enum class ErrorMessageType {
    ERROR_NO_INTERNET,
    ERROR_NO_GENRES,
    ERROR_EMPTY_BODY
}
