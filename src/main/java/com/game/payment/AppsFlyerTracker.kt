/*
 * Gives the tracking calls the rest of the code uses, with every method body empty, so events,
 * purchases, registrations and enable switches are dropped. getAppsFlyerId always returns an empty
 * string, and instance returns the object itself.
 */
package com.game.payment

import android.util.Log

/**
 * AppsFlyer 跟踪管理类
 * 当前未启用 AppsFlyer，各方法均为空实现
 */
internal object AppsFlyerTracker {

    /**
     * Runs once, when the object is first used, and logs that tracking is off.
     */
    init {
        Log.d("GSAppsFlyerImpl", "not enable af")
    }

    /**
     * 上报批量事件
     */
    fun trackEvent(eventName: String, eventValues: Map<String, Any>?) {
    }

    fun start(activity: Any, option: Boolean, extraOption: Boolean) {
    }

    /**
     * 注册用户
     */
    @Synchronized
    fun registerUser(appContext: Any, uid: String?, isNewUser: Boolean) {
    }

    /**
     * 获取实例
     */
    @JvmStatic
    val instance: AppsFlyerTracker
        get() = this
    
    /**
     * 获取 AppsFlyer ID，未启用时返回空串
     */
    fun getAppsFlyerId(appContext: Any): String {
        // Callers get an empty ID and no lookup is made.
        return ""
    }

    /**
     * 上报支付事件
     */
    fun trackPurchase(
        amount: Double,
        orderId: String?,
        productId: String?,
        currency: String?,
        paymentCode: String?,
        payload: String?
    ) {
    }

    /**
     * 上报注册事件
     */
    fun trackRegistration(registrationMethod: String?) {
    }

    /**
     * 上报自定义事件
     */
    fun trackEventWithParams(eventKey: String?, eventName: String?, eventType: String?) {
    }

    fun setEnabled(enabled: Boolean) {
    }
    
    /**
     * 上报自定义事件
     */
    fun trackCustomEvent(eventKey: String?, eventName: String?, eventType: String?) {
    }
}
