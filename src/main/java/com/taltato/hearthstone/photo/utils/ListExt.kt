/*
 * Splits a list into consecutive chunks of subListSize, with a shorter last chunk: 5 items by 2
 * give sizes 2, 2, 1. Each chunk is a subList view of the original.
 */
package com.taltato.hearthstone.photo.utils

import kotlin.math.min

fun <T> List<T>.splitList(subListSize: Int): List<List<T>> {
    val resultList = mutableListOf<List<T>>()
    var locateIndex = 0
    while (locateIndex < size) {
        val newLocate = locateIndex + subListSize
        val list = subList(locateIndex, min(newLocate.toDouble(), size.toDouble()).toInt())
        resultList.add(list)
        locateIndex = newLocate
    }
    return resultList
}
