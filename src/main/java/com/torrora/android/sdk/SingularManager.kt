package com.torrora.android.sdk

/** Keeps the analytics user id of the logged-in account. */
object SingularManager {
    var customUserId: String? = null
        private set

    @JvmStatic
    fun setCustomUserId(uid: String?) {
        customUserId = uid
    }

    @JvmStatic
    fun unsetCustomUserId() {
        customUserId = null
    }
}
