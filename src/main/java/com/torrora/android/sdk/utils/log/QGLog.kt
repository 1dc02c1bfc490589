package com.torrora.android.sdk.utils.log

/** The SDK's debug logging switch. */
object QGLog {
    var debug = false
        private set

    @JvmStatic
    fun setDebugMod(debug: Boolean) {
        this.debug = debug
    }
}
