package com.taltato.hearthstone.common

data class WindowMessage constructor(val code: Int, val message: String, val currentTime: Long) {

    /**
     * True only when the window query succeeded: code 0x110, which is 272 in decimal.
     */
    fun isSuccess() :Boolean {
        return this.code == 0x110
    }

    companion object {
    }
}
