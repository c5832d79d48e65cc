/*
 * Dialog outcome states, where only Confirm carries a result value.
 */
package com.taltato.hearthstone.photo.brarefen.entity

sealed class DialogState{
    object Dismiss : DialogState()
    object None : DialogState()
    data class Confirm<T>(val result: T) : DialogState()
}
