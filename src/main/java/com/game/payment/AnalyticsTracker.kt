/*
 * Gives the payment code one shared tracker object with calls for purchases, goods orders,
 * registration, login, screens, events, revenue, content and user settings, usable from Kotlin or
 * Java. Every method body here is empty, so each call returns at once and records nothing.
 */
package com.game.payment

import android.app.Activity
import android.os.Bundle

class AnalyticsTracker private constructor() {

    fun logPurchase(value: Double, currency: String, sdkOrderId: String, cpOrderId: String) {}
    fun logGoodsOrder(
        goodsName: String,
        goodsId: String,
        goodsType: String,
        type: Int,
        success: Boolean,
        currency: String,
        value: Double
    ) {}

    fun logRegistration(uid: String, name: String, method: String) {}
    fun logLogin(uid: String, name: String, method: String) {}
    fun trackScreen(activity: Activity) {}
    fun logEvent(eventName: String) {}
    fun logEventWithValue(eventName: String, value: Double, parameters: Bundle) {}
    fun logEventWithParams(eventName: String, parameters: Bundle) {}
    fun logRevenue(value: Double, currency: String, bundle: Bundle?) {}
    fun logValueEvent(eventName: String, value: Double) {}
    fun logContent(description: String, contentType: String) {}
    fun logContentView(contentID: String, contentType: String, totalCount: Double) {}
    fun setUser(uid: String, name: String) {}
    fun setLogLevel(level: String) {}
    fun setDebugMode(debug: Boolean) {}

    companion object {
        private var instance: AnalyticsTracker? = null

        /**
         * The tracker is created on the first call, and every later call returns that same object.
         */
        @JvmStatic
        fun getInstance(): AnalyticsTracker = instance ?: AnalyticsTracker().also { instance = it }
    }
}
