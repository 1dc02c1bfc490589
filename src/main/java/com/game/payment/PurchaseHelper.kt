/*
 * Finishes stored in-app purchases by order id, using one "QG_Purchase" preference file that holds
 * each order's purchase JSON, a public key and a "finish_order" set of ids. consumePurchase loads
 * the saved purchase, opens a BillingConsumer connection and hands control to ConsumeCallback,
 * which consumes once connected. A successful consume reports the order through PurchaseVerifier
 * and deletes the saved JSON. A missing purchase, a failed consume or a failed connection only
 * adds the id to the finished set. savePurchase must first store the JSON under the same id.
 */
package com.game.payment

import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.Purchase
import com.torrora.android.sdk.SDKImpl
import java.util.Arrays

object PurchaseHelper {

    private const val TAG = "GSSingleHelper"

    /**
     * Lets Java callers write PurchaseHelper.getInstance(); it returns the object itself.
     */
    @JvmStatic
    val instance: PurchaseHelper
        get() = this

    fun consumePurchase(qkOrderId: String) {
        val purchase = loadPurchase(qkOrderId)
        // Without a stored purchase there is nothing to consume, so the order counts as finished
        if (purchase == null) {
            recordFinishOrder(qkOrderId)
            return
        }
        BillingConsumer().apply {
            connect(
                context = SDKImpl.getInstance().context,
                listener = ConsumeCallback(
                    billing = this,
                    purchase = purchase,
                    qkOrderId = qkOrderId,
                ),
            )
        }
    }

    /**
     * Returns null when no JSON is stored for the order, when no public key is available, or when
     * building the Purchase throws. The key is read from preferences only if PurchaseVerifier has
     * none yet, and it is passed as the second constructor argument.
     */
    private fun loadPurchase(qkOrderId: String): Purchase? {
        val jsonStr: String? = getString(SDKImpl.getInstance().context, "QG_Purchase", qkOrderId, "")
        if (TextUtils.isEmpty(PurchaseVerifier.publicKey())) {
            PurchaseVerifier.setPublicKey(getString(SDKImpl.getInstance().context, "QG_Purchase", "public_key", ""))
        }
        val publicKey = PurchaseVerifier.publicKey()
        if (jsonStr.isNullOrEmpty() || TextUtils.isEmpty(publicKey))
            return null
        else {
            return try {
                Log.d(TAG, "sp have purchase $jsonStr")
                Log.d(TAG, "have pubKey $publicKey")
                Purchase(jsonStr, publicKey)
            } catch (e: Exception) {
                Log.e(TAG, "new purchase ex:${e.message}")
                null
            }
        }
    }

    /**
     * An empty id is skipped; saving again under the same id replaces the earlier JSON.
     */
    fun savePurchase(qkOrderId: String, purchaseJson: String) {
        if (!TextUtils.isEmpty(qkOrderId)) {
            Log.d(TAG, "save purchase $purchaseJson")
            putString(SDKImpl.getInstance().context, "QG_Purchase", qkOrderId, purchaseJson)
        }
    }

    fun removePurchase(qkOrderId: String?) {
        if (qkOrderId != null) {
            Log.d(TAG, "rm purchase $qkOrderId")
            remove(SDKImpl.getInstance().context, "QG_Purchase", qkOrderId)
        }
    }

    private fun uploadPayInfo(purchase: Purchase) {
        Log.d(TAG, "uploadPayInfo ${purchase.products.get(0)}")
        val obfuscatedProfileId = purchase.accountIdentifiers?.obfuscatedProfileId
        if (TextUtils.isEmpty(obfuscatedProfileId)) return
        try {
            val latest = OrderStore.get().latestOrder
            val current = obfuscatedProfileId?.let { OrderStore.get().findOrder(it) }
            val orderId = current?.productOrderId ?: latest.productOrderId

            val amount = if (config().useGooglePrice) latest.googlePrice else latest.doubleAmount
            val currency = if (config().useGooglePrice) latest.googleCurrency else latest.suggestCurrency

            PurchaseVerifier.reportOrder(
                price = amount,
                orderId = orderId,
                identifier = obfuscatedProfileId.orEmpty(),
                goodId = latest.goodsId,
                orderInfo = latest.orderSubject,
                currency = currency,
                purchase = purchase,
                paramsMap = emptyMap(),
            )
            // Runs only if reportOrder did not throw; otherwise the exception is logged and the
            // entry stays.
            OrderStore.get().removeOrder(obfuscatedProfileId)
        } catch (e: Exception) {
            Log.e(TAG, "uploadPayInfo exception: ${e.message}")
        }
    }

    fun isOrderFinished(qkOrderId: String): Boolean {
        val finishedOrders =
            getStringSet(SDKImpl.getInstance().context, "QG_Purchase", "finish_order", LinkedHashSet<String>())
        Log.d(TAG, "orderIsFinish ${Arrays.toString(finishedOrders.toTypedArray())}")
        return finishedOrders.contains(qkOrderId)
    }

    /**
     * Writes only when the id is new, so repeated calls leave the stored set unchanged.
     */
    private fun recordFinishOrder(qkOrderId: String) {
        val finishedOrders =
            getStringSet(SDKImpl.getInstance().context, "QG_Purchase", "finish_order", LinkedHashSet<String>())
        if (!finishedOrders.contains(qkOrderId)) {
            finishedOrders.add(qkOrderId)
            Log.d(TAG, "recordFinishOrderId ${Arrays.toString(finishedOrders.toTypedArray())}")
            putStringSet(SDKImpl.getInstance().context, "QG_Purchase", "finish_order", finishedOrders)
        }
    }

    class ConsumeCallback(
        private val billing: BillingConsumer,
        private val purchase: Purchase,
        private val qkOrderId: String,
    ) :
        BillingConsumer.ConsumeListener {

        override fun onConnected() {
            val context = SDKImpl.getInstance().context
            billing.consume(context, purchase, ::handleConsumeResult)
        }

        /**
         * The report is attempted before the saved JSON is deleted. A failed consume keeps the
         * JSON but marks the order finished, so isOrderFinished then returns true.
         */
        private fun handleConsumeResult(success: Boolean, error: String) {
            if (success) {
                Log.d(TAG, "consume success ")
                uploadPayInfo(purchase)
                removePurchase(qkOrderId)
            } else {
                Log.d(TAG, "consume failed $error")
                recordFinishOrder(qkOrderId)
            }
        }

        override fun onConnectFailed(error: String) {
            Log.w(TAG, "connect failed $error")
            recordFinishOrder(qkOrderId)
        }

    }
}
