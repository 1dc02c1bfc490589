/*
 * Wraps one lazily built Play Billing client that queries products and purchases, launches the
 * purchase flow, and consumes or acknowledges what was bought. Each query records in productType
 * whether it was for one-time products or subscriptions. launchBilling and checkPurchase act on
 * that last value, so a query must come first. Product details from the last successful query are
 * cached for launchBilling. Purchase outcomes arrive through the client's update listener and go
 * to the PurchaseListener set by launchBilling; release ends the connection and drops both client
 * and listener.
 */
package com.game.payment

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.lang.ref.WeakReference

class BillingConsumer {

    interface ConsumeListener {
        fun onSuccess() {}
        fun onError(message: String) {}
        fun onConnected() {}
        fun onConnectFailed(error: String) {}
    }

    interface PurchaseListener {
        fun onPurchaseReady(purchase: Purchase)
        fun onError(message: String)
        fun onCancel()
    }

    private var client: BillingClient? = null
    private var purchaseListener: PurchaseListener? = null
    private var productType = ProductType.INAPP
    private var details: List<ProductDetails> = emptyList()

    /**
     * Only PURCHASED purchases reach onPurchaseReady, so pending ones are skipped, and an OK reply
     * with a null list falls to onError. Updates that arrive with no listener set are dropped.
     */
    private val updates = PurchasesUpdatedListener { result, purchases ->
        val listener = purchaseListener ?: return@PurchasesUpdatedListener
        when {
            result.responseCode == OK && purchases != null ->
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach(listener::onPurchaseReady)
            result.responseCode == USER_CANCELED -> listener.onCancel()
            else -> listener.onError(result.debugMessage)
        }
    }

    /**
     * The client is built on first use and reused until release clears it; its update listener is
     * fixed at build time.
     */
    private fun client(context: Context) =
        client ?: BillingClient.newBuilder(context).setListener(updates).enablePendingPurchases().build().also { client = it }

    /**
     * Besides picking the type, this records it in productType as a side effect.
     */
    private fun type(isOneTime: Boolean) = (if (isOneTime) ProductType.INAPP else ProductType.SUBS).also { productType = it }

    /**
     * An empty debug message is replaced by the code; for example, code 7 with no message gives
     * "code 7".
     */
    private fun done(result: BillingResult, callback: (Boolean, String) -> Unit) =
        if (result.responseCode == OK) callback(true, "") else callback(false, result.debugMessage.ifEmpty { "code ${result.responseCode}" })

    /**
     * Replaces any earlier client with a new one and reports success at once; it does not start a
     * connection.
     */
    fun setListener(activity: Activity, listener: ConsumeListener) {
        release()
        client(activity)
        listener.onSuccess()
    }

    fun connect(context: Context, listener: ConsumeListener) = client(context).startConnection(object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) =
            if (result.responseCode == OK) listener.onConnected() else listener.onConnectFailed(result.debugMessage)

        override fun onBillingServiceDisconnected() = listener.onConnectFailed("billing service disconnected")
    })

    fun connect(context: Context, callback: (Boolean) -> Unit) = connect(context, object : ConsumeListener {
        // The result is true only when setup succeeded and the client supports product details. A
        // later disconnect calls back again with false.
        override fun onConnected() = callback(client?.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)?.responseCode == OK)
        override fun onConnectFailed(error: String) = callback(false)
    })

    private fun query(productIds: List<String>, isOneTime: Boolean, callback: (BillingResult, List<ProductDetails>) -> Unit) {
        val type = type(isOneTime)
        // Queries do not build a client. Without connect or setListener first, they fail with
        // ERROR and an empty list.
        val client = client
            ?: return callback(BillingResult.newBuilder().setResponseCode(ERROR).setDebugMessage("billing client not set up").build(), emptyList())
        val products = productIds.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build()) { result, list ->
            details = if (result.responseCode == OK) list else emptyList()
            callback(result, details)
        }
    }

    fun queryProductDetails(productIds: List<String>, isOneTime: Boolean, callback: (List<ProductDetails>) -> Unit) =
        query(productIds, isOneTime) { _, list -> callback(list) }

    fun queryProductDetails(productId: String, isOneTime: Boolean, callback: (Boolean, ProductDetails?, String) -> Unit) =
        query(listOf(productId), isOneTime) { result, list ->
            val found = list.firstOrNull { it.productId == productId }
            // An OK reply that lacks the product still fails, with its own message, such as
            // "product not found: gem_10".
            val error = if (result.responseCode == OK) "product not found: $productId" else result.debugMessage
            callback(found != null, found, if (found != null) "" else error)
        }

    // The callback is taken out of its reference now and held until the reply comes.
    fun queryPurchases(context: Context, isOneTime: Boolean, callback: WeakReference<(Boolean, List<Purchase>, String) -> Unit>) {
        val listener = callback.get()
        client(context).queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type(isOneTime)).build()) { result, list ->
            listener?.invoke(result.responseCode == OK, list, result.debugMessage)
        }
    }

    fun launchBilling(activity: Activity, productId: String, accountId: String, profileId: String, listener: PurchaseListener) {
        purchaseListener = listener
        // An uncached product is queried with the last product type, and launchBilling then runs
        // again. The query fills the cache, so the second call finds the product and does not
        // recurse further.
        val product = details.firstOrNull { it.productId == productId }
            ?: return queryProductDetails(productId, productType == ProductType.INAPP) { _, found, error ->
                if (found == null) listener.onError(error) else launchBilling(activity, productId, accountId, profileId, listener)
            }
        // The account and profile ids travel inside the purchase;
        // GoogleBillingPresenter.verifyPurchase reads the profile id back as the server order
        // number.
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
            .setObfuscatedAccountId(accountId)
            .setObfuscatedProfileId(profileId) // the SDK order number
            .build()
        val result = client(activity).launchBillingFlow(activity, params)
        // Only an immediate refusal is reported here; the purchase result itself comes later
        // through the update listener.
        if (result.responseCode != OK) listener.onError(result.debugMessage)
    }

    fun consume(context: Context, purchase: Purchase, callback: (Boolean, String) -> Unit) =
        client(context).consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ -> done(result, callback) }

    // One-time products are consumed; subscriptions are acknowledged once.
    fun checkPurchase(activity: Activity, purchase: Purchase, callback: (Boolean, String) -> Unit) = when {
        // The choice follows the type of the last query, not anything in the purchase itself.
        productType == ProductType.INAPP -> consume(activity, purchase, callback)
        purchase.isAcknowledged -> callback(true, "")
        else -> client(activity).acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) {
            done(it, callback)
        }
    }

    fun reportVerifyError(activity: Activity, purchase: Purchase, errorId: Int) {
        Log.w("GSBillingConsumer", "verify error $errorId for order ${purchase.orderId} ${purchase.products}")
    }

    fun release() {
        // Ends the connection, while the cached details stay.
        client?.endConnection()
        client = null
        purchaseListener = null
    }
}
