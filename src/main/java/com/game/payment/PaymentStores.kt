/*
 * Shared payment state and helpers. OrderStore keeps the order being paid and maps server order
 * numbers to orders. PurchaseVerifier holds the store key and reports paid orders to two trackers.
 * GoogleSkuQuery runs a one-off product lookup on its own billing client.
 */
package com.game.payment

import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.bean.QGOrderInfo
import com.torrora.android.sdk.listener.QueryGoogleSkuV5Listener

/** The order being paid, its tag, and the orders by SDK order number. */
object OrderStore {
    /**
     * Reading the order before the first setCurrentOrder throws.
     */
    private lateinit var order: QGOrderInfo
    private var tag: String? = null
    private val orders = HashMap<String?, QGOrderInfo>()

    fun get() = this

    fun setCurrentOrder(order: QGOrderInfo, tag: String?) {
        this.order = order
        this.tag = tag
    }

    fun currentOrder() = order

    val latestOrder get() = order

    fun currentTag() = tag

    fun setOrderKey(orderNo: String) {
        // Files the current order under this number, so setCurrentOrder must come first.
        orders[orderNo] = order
    }

    /**
     * A null number finds nothing, since setOrderKey only stores non-null keys.
     */
    fun findOrder(orderNo: String?) = orders[orderNo]

    fun removeOrderKey(orderNo: String?) = orders.remove(orderNo)

    fun removeOrder(orderNo: String?) = removeOrderKey(orderNo)

    /**
     * Removes, by identity, every number that points at this very object.
     */
    fun removeOrder(order: QGOrderInfo) = orders.values.removeAll { it === order }
}

/** Keeps the store's public key and reports paid orders to the trackers. */
object PurchaseVerifier {
    private var key = ""

    fun publicKey() = key

    fun setPublicKey(publicKey: String?) {
        // A null key is kept as an empty string.
        key = publicKey ?: ""
    }

    fun reportOrder(
        price: Double,
        orderId: String?,
        identifier: String,
        goodId: String?,
        orderInfo: String?,
        currency: String?,
        purchase: Purchase?,
        paramsMap: Map<String, Any>,
    ) {
        AnalyticsTracker.getInstance().logPurchase(price, currency ?: "", identifier, orderId ?: "")
        AppsFlyerTracker.trackPurchase(price, orderId, goodId, currency, purchase?.orderId, paramsMap.toString())
    }
}

object GoogleSkuQuery {
    /** The store's details of these products; none when the store cannot be reached. */
    fun queryGoodsSkuDetails(goodsIds: MutableList<String>, listener: QueryGoogleSkuV5Listener) {
        // Each lookup uses a fresh client, released once the result is in, whether or not it
        // connected.
        val billing = BillingConsumer()
        billing.connect(SDKImpl.getInstance().context) { connected ->
            if (connected) {
                // Looks the products up as one-time products; a failed query also yields an empty
                // list.
                billing.queryProductDetails(goodsIds, true) { list ->
                    billing.release()
                    listener.onResult(list.toMutableList())
                }
            } else {
                billing.release()
                listener.onResult(mutableListOf())
            }
        }
    }
}

interface LoginCallback {
    fun onLoginSuccess(thirdUid: String, thirdName: String, accessToken: String, extra: String, openType: String)
    fun onLoginFailed(openType: String, msg: String?)
}
