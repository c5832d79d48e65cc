/*
 * Integer constants naming post categories; the annotation has source retention, so it exists only
 * at compile time.
 */
package com.taltato.hearthstone.photo.brarefen.entity

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class PostType {
    companion object {
        const val POST_TYPE_ALL = 0
        const val POST_TYPE_PHOTO = 1
        const val POST_TYPE_STICKER = 2
    }
}
