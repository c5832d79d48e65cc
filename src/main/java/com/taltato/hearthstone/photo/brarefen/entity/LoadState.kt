/*
 * Sealed loading states: Complete carries a typed result, and Error carries a message plus an
 * optional code that defaults to null.
 */
package com.taltato.hearthstone.photo.brarefen.entity

/**
 * 加载状态
 */
sealed class LoadState {

    /**
     * 普通状态
     */
    object Normal : LoadState()

    /**
     * 加载中
     */
    object Loading : LoadState()

    /**
     * 加载完成
     */
    data class Complete<T>(val result: T) : LoadState()

    data class Error(val message: String, val code: Int? = null) : LoadState()
}
