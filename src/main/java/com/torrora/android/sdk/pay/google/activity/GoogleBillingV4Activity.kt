/*
 * Opens, reports a failed payment for the current order through SDKImpl's payment callback, and
 * closes at once without a layout.
 */
package com.torrora.android.sdk.pay.google.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.game.payment.OrderStore
import com.torrora.android.sdk.SDKImpl

/** The fallback for a store without product details: the payment fails. */
class GoogleBillingV4Activity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs the order and the callback that QuickGameManager.pay stored.
        val order = OrderStore.currentOrder()
        SDKImpl.instance.payCallback().onPayFailed(order.productOrderId, order.qkOrderNo, "the store does not support product details")
        finish()
    }

    companion object {
        fun launch(activity: Activity) = activity.startActivity(Intent(activity, GoogleBillingV4Activity::class.java))
    }
}
