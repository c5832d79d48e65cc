/*
 * Exposes native key-fetching functions. The object's init block loads the securityJni library the
 * first time the object is used.
 */
package com.taltato.security.sdk

import android.content.Context

object SecurityLib {
    external fun fetchKey1(context: Context): String
    external fun fetchKey2(context: Context): String
    external fun fetchKey3(context: Context): String
    external fun fetchKey4(context: Context): String
    external fun fetchKey5(context: Context): String
    private external fun fetchCustomData(context: Context): String

    /**
     * The library must be loaded before any external function is called, or those calls fail to
     * link.
     */
    init {
        System.loadLibrary("securityJni")
    }
}
