// Stand-in for the customer-service plug-in's session id: one random id per process.
package com.qk.plugin.customservice.utils

import java.util.UUID

object ParamUtils {
    private val sessionId = UUID.randomUUID().toString()
    @JvmStatic fun getSessionID() = sessionId
}
