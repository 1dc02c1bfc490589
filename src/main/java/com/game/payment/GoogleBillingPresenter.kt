/*
 * Talks to the server around a store purchase. verifyOrder creates the server order for a product
 * and hands back its order number, and verifyPurchase sends the store purchase with its signature
 * to be checked. Both send the pay type set beforehand, which is empty if it was never set, and
 * report to the view only if the view is still held.
 */
package com.game.payment

import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.bean.QGOrderInfo

interface GoogleBillingView {
    fun onCreateOrderFailed(error: String)
    fun onOrderCreated(productId: String, qgOrderId: String)
    fun onPurchaseSuccess(purchase: Purchase, isSandbox: Boolean)
    fun onVerifyPurchaseFail(purchase: Purchase, error: SdkErrorException)
}

/** Creates the server order for a store product and has the server verify the store purchase. */
class GoogleBillingPresenter(view: GoogleBillingView) : Presenter<GoogleBillingView>(view) {
    private var payType = ""

    fun setPayType(type: String) {
        payType = type
    }

    fun verifyOrder(order: QGOrderInfo, tag: String?) = ApiRequester.post(
        "/v1/pay/createOrder",
        mapOf(
            "uid" to SessionManager.currentUser().uid, "productOrderId" to order.productOrderId, "goodsId" to order.goodsId,
            "amount" to order.amount.toString(), "currency" to order.suggestCurrency, "payType" to payType, "tag" to (tag ?: ""),
        ),
        apiCallback({ view()?.onCreateOrderFailed(it.msg) }) {
            // A success reply must hold data.orderNo, because getJSONObject and getString throw
            // when it is missing.
            view()?.onOrderCreated(order.goodsId, it.getJSONObject("data").getString("orderNo"))
        },
    )

    /** The order number travels in the purchase as its obfuscated profile id. */
    fun verifyPurchase(purchase: Purchase) = ApiRequester.post(
        "/v1/pay/verify",
        mapOf(
            "uid" to SessionManager.currentUser().uid, "orderNo" to (purchase.accountIdentifiers?.obfuscatedProfileId ?: ""),
            "purchaseData" to purchase.originalJson, "signature" to purchase.signature, "payType" to payType,
        ),
        apiCallback({ view()?.onVerifyPurchaseFail(purchase, it) }) {
            // isSandbox counts as false when the reply leaves it out.
            view()?.onPurchaseSuccess(purchase, it.getJSONObject("data").optBoolean("isSandbox"))
        },
    )
}
