// Stand-in for the customer-service plug-in: keeps the profile and logs and records chat requests.
package com.qk.plugin.customservice

import android.app.Activity
import android.util.Log

class QKCustomService private constructor() {
    var customServiceBean: CustomServiceBean? = null
    val chatRequests = mutableListOf<String?>()

    fun goChatActivity(activity: Activity) {
        Log.i("QKCustomService", "chat requested by uid ${customServiceBean?.uid}")
        chatRequests.add(customServiceBean?.uid)
    }

    fun onStart(activity: Activity) {}
    fun onDestroy(activity: Activity) {}

    companion object {
        private val instance = QKCustomService()
        @JvmStatic fun getInstance() = instance
    }
}
