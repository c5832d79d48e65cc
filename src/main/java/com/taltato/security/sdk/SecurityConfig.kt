/*
 * Wraps a native library: loading the class loads securityJni once, each construction gets a
 * native handle built from the given directory, and every string-returning call is implemented
 * natively using the caller's Context.
 */
package com.taltato.security.sdk

import android.content.Context

class SecurityConfig(dir: String = "") {
    private val nativeHandle: Long

    companion object {
        init {
            System.loadLibrary("securityJni")
        }
    }

    init {
        nativeHandle = nativeInit(dir)
    }

    private external fun nativeInit(dir: String): Long

    external fun fetchKey1(context: Context): String

    external fun fetchKey2(context: Context): String

    external fun fetchKey3(context: Context): String

    external fun fetchKey4(context: Context): String

    external fun fetchKey5(context: Context): String

    external fun fetchCustomData(context: Context): String
}
