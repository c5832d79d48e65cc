/*
 * Parcelable news category whose isSelected is a var, so its selection can be toggled in place.
 */
package com.taltato.news_service.bean

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class NewsCategory(
    val categoryId: Int,
    val categoryName: String,
    var isSelected: Boolean
) : Parcelable
