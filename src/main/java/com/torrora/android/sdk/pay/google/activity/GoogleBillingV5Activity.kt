/*
 * Runs one Google Play purchase for the order held by OrderStore and reports the outcome through
 * the SDK's pay callbacks. onCreate sets the presenter's pay type and a BillingConsumer listener.
 * Once that listener succeeds, the client connects and looks for an already-bought purchase of the
 * current goods; if there is none, it reads product details and asks the presenter to verify the
 * order. onOrderCreated launches the billing flow, LaunchCallback hands the result to
 * handlePurchase, and the presenter's verification ends in onPurchaseSuccess or
 * onVerifyPurchaseFail. If the client cannot connect, the flow moves to GoogleBillingV4Activity;
 * the normal exits go through finishActivity, and onDestroy releases the client.
 */
package com.torrora.android.sdk.pay.google.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.Purchase
import com.game.payment.BillingConsumer
import com.game.payment.ConfigHolder
import com.game.payment.GoogleBillingPresenter
import com.game.payment.GoogleBillingView
import com.game.payment.LanguageStore
import com.game.payment.OrderStore
import com.game.payment.PurchaseHelper
import com.game.payment.PurchaseVerifier
import com.game.payment.SdkErrorException
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.game.payment.WaitingDialogFragment
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.mvp.MvpBaseActivity
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Acts as the view the presenter calls back into, and as the waiting dialog's listener so that
 * dismissing the loading dialog can cancel the payment.
 */
class GoogleBillingV5Activity : MvpBaseActivity<GoogleBillingPresenter>(), GoogleBillingView, WaitingDialogFragment.WaitingDialogListener {

    /**
     * Bound to the main looper and used only to schedule timeoutRunnable, which onDestroy removes.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Closes the activity after a timeout
    private val timeoutRunnable = Runnable { finishActivity() }

    /**
     * Stays true unless the current order's skuType is "subs"; it picks one-time or subscription
     * queries and the verification branch in processPurchase.
     */
    private var isOneTime = true

    /**
     * dismissLoading failures are caught and printed so that finish() still runs.
     */
    private fun finishActivity() {
        try {
            dismissLoading()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finish()
    }

    /**
     * Reports the cancel with the current order's ids; qkOrderNo holds the server order number
     * only after onOrderCreated has stored it.
     */
    private fun cancelPay() {
        SDKImpl.instance.payCallback().onPayCancel(
            OrderStore.get().currentOrder().productOrderId,
            OrderStore.get().currentOrder().qkOrderNo,
            "cancel"
        )
        finishActivity()
    }

    private fun querySkuDetails() {
        Log.d("GSPayBillingV5Act", "querySkuDetail")
        // Looks up the current goodsId and, on success, always goes on to verifyOrder, whether or
        // not price details were found.
        billingManager?.queryProductDetails(OrderStore.get().currentOrder().goodsId, isOneTime) { success, productDetails, message ->
            if (success) {
                val productDetail = productDetails
                // Only one-time offer details carry a price here, so for subscriptions googlePrice
                // and googleCurrency are left as they were.
                val detail = productDetail?.oneTimePurchaseOfferDetails
                if (detail != null) {
                    val priceMicros = detail.priceAmountMicros
                    val useGooglePrice = ConfigHolder.get().useGooglePrice || ConfigHolder.get().checkGoogleCurrency
                    // The store price is copied only when the config asks for it and the returned
                    // product is the one ordered.
                    val isMatch = OrderStore.get().currentOrder().goodsId == productDetail.productId
                    if (useGooglePrice && isMatch) {
                        // Micros become units rounded HALF_UP to 4 decimals, e.g. 1990000 micros /
                        // 1000000 = 1.9900, stored as 1.99.
                        OrderStore.get().currentOrder().googlePrice = BigDecimal(priceMicros)
                            .divide(BigDecimal("1000000"), 4, RoundingMode.HALF_UP)
                            .toDouble()
                        OrderStore.get().currentOrder().googleCurrency = productDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode
                    }
                }
                presenter.verifyOrder(OrderStore.get().currentOrder(), OrderStore.get().currentTag())
            } else {
                // The toast and the failure callback are run on the UI thread.
                runOnUiThread {
                    showLongToast(message)
                    finishWithError(message)
                }
            }
        }
    }

    /**
     * Sends onPayFailed with the current order's ids, then closes the activity.
     */
    private fun finishWithError(errorMsg: String) {
        Log.d("GSPayBillingV5Act", "finishActivityForError: $errorMsg")
        SDKImpl.instance.payCallback().onPayFailed(OrderStore.get().currentOrder().productOrderId, OrderStore.get().currentOrder().qkOrderNo, errorMsg)
        finishActivity()
    }

    private fun connectBillingClient() {
        // A failed connection hands the purchase to GoogleBillingV4Activity and closes this one.
        billingManager?.connect(applicationContext) { success ->
            if (!success) {
                Log.w("GSPayBillingV5Act", "not support ProductDetail")
                GoogleBillingV4Activity.launch(this)
                finishActivity()
            } else {
                // The result lambda is passed wrapped in a WeakReference.
                billingManager?.queryPurchases(
                    applicationContext,
                    isOneTime,
                    WeakReference<(Boolean, List<Purchase>, String) -> Unit>(
                        onPurchases@{ querySuccess, purchases, error ->
                            if (querySuccess) {
                                for (purchase in purchases) {
                                    // A match needs the purchase's first product id to equal the
                                    // order's goodsId and its state to be PURCHASED, so pending
                                    // purchases fall through.
                                    if (purchase.products[0] == OrderStore.get().currentOrder().goodsId &&
                                        purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                                    ) {
                                        // The first owned match is processed instead of starting a
                                        // new purchase, and the labelled return skips
                                        // querySkuDetails.
                                        processPurchase(purchase)
                                        return@onPurchases
                                    }
                                }
                                // Reached when no owned purchase matches, which starts the
                                // new-purchase path.
                                querySkuDetails()
                            } else {
                                finishWithError(error)
                            }
                        }
                    )
                )
            }
        }
    }

    override fun createPresenter() = GoogleBillingPresenter(this)

    /**
     * Shows the error, reports it through LanguageStore and then fails the payment.
     */
    override fun onCreateOrderFailed(error: String) {
        showLongToast(error)
        LanguageStore.report("create order failed", error)
        finishWithError(error)
    }

    /**
     * Stays true until onOrderCreated has attempted the launch; only then does cancelling the
     * waiting dialog stop counting as a user cancel.
     */
    private var launchPending = true

    /**
     * Stores the server order number on the order and as the order key before launching, so
     * callbacks and later lookups can find it.
     */
    override fun onOrderCreated(productId: String, qgOrderId: String) {
        OrderStore.get().currentOrder().qkOrderNo = qgOrderId
        dismissLoading()
        OrderStore.get().setOrderKey(qgOrderId)

        val userData = SessionManager.instance.userData()
        // With no session user, an empty uid is passed to launchBilling.
        val qgid = userData?.uid ?: ""

        try {
            billingManager?.launchBilling(this, productId, qgid, qgOrderId, LaunchCallback(this))
        } catch (e: Throwable) {
            Log.w("GSPayBillingV5Act", "launchBilling ${e.message}")
            finishWithError(e.message ?: "launchBilling failed")
        }
        // Cleared even when the launch threw; from then on cancels come through
        // LaunchCallback.onCancel.
        launchPending = false
    }

    /**
     * Once the launch has been attempted, dismissing the dialog does nothing here.
     */
    override fun onWaitingCancelled() {
        if (launchPending) {
            cancelPay()
        }
    }

    companion object {
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, GoogleBillingV5Activity::class.java))
        }
    }

    /**
     * The loading dialog is shown first; changeType throws UninitializedPropertyAccessException
     * when there is no current order, and the activity then closes before any billing setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_main)
        showLoading("")
        try {
            OrderStore.get().currentOrder().changeType(30)
        } catch (exp: UninitializedPropertyAccessException) {
            exp.printStackTrace()
            finishActivity()
            return
        }
        val type = OrderStore.get().currentOrder().skuType
        isOneTime = "subs" != type
        // Chooses the pay type from the sku type; a single-player game config overrides it just
        // below.
        presenter.setPayType(if (isOneTime) "SIGNATURE-V3" else "SUBSCRIPTIONS-V3")
        if (SessionManager.instance.appConfig().productConfig.isSingleGame) {
            presenter.setPayType("SINGLEPLAYERGAME-V3")
        }

        val config = SessionManager.instance.appConfig()
        // With this switch on, the order is reported and onPaySuccess is sent right away with an
        // empty order number, with no Google Play flow, and the activity closes.
        if (config.productConfig.adZhifuSwt) {
            val order = OrderStore.get().currentOrder()
            Log.d("GSPayBillingV5Act", "pay report test $order")
            PurchaseVerifier.reportOrder(
                order.doubleAmount,
                order.productOrderId,
                "",
                order.goodsId,
                order.orderSubject,
                order.suggestCurrency,
                null,
                emptyMap()
            )
            SDKImpl.instance.payCallback()?.onPaySuccess(order.productOrderId, "", order.goodsId, order.extrasParams)
            finishActivity()
            return
        }

        // Set up the billing client
        billingManager?.setListener(this, object : BillingConsumer.ConsumeListener {
            override fun onSuccess() {
                connectBillingClient()
            }
            override fun onError(message: String) {
                finishWithError(message)
            }
        })
        // Billing client will be connected after onSuccess callback
    }

    /**
     * Created with the activity and set to null in onDestroy, so later callbacks' safe calls on it
     * do nothing.
     */
    private var billingManager: BillingConsumer? = BillingConsumer()

    override fun onDestroy() {
        super.onDestroy()
        billingManager?.release()
        billingManager = null
        handler.removeCallbacks(timeoutRunnable)
    }

    private fun processPurchase(purchase: com.android.billingclient.api.Purchase) {
        if (purchase.accountIdentifiers != null && !TextUtils.isEmpty(purchase.accountIdentifiers?.obfuscatedProfileId)) {
            val order = OrderStore.get().findOrder(purchase.accountIdentifiers!!.obfuscatedProfileId)
            if (order != null) {
                OrderStore.get().removeOrder(order)
            }
        }

        val config = SessionManager.instance.appConfig()
        if (config.productConfig.isSingleGame) {
            val obfuscatedId = purchase.accountIdentifiers?.obfuscatedProfileId
            if (obfuscatedId != null) {
                // A finished order only gets its purchase checked and re-uploaded; otherwise the
                // purchase JSON is saved and success is reported with the purchase flag set to
                // true.
                if (PurchaseHelper.instance.isOrderFinished(obfuscatedId)) {
                    billingManager?.checkPurchase(this, purchase) { success, message ->
                        uploadPayInfo(purchase, false)
                    }
                } else {
                    PurchaseHelper.instance.savePurchase(obfuscatedId, purchase.originalJson)
                    runOnUiThread {
                        val order = OrderStore.get().currentOrder()
                        SDKImpl.instance.payCallback().onPaySuccess(order.productOrderId, order.qkOrderNo, order.goodsId, order.extrasParams)
                        SDKImpl.instance.purchaseCallback().onPaySuccessWithPurchase(order.productOrderId, order.qkOrderNo, true, purchase)
                    }
                }
            }
        }

        // One-time purchases always go to verification. An unacknowledged subscription with a
        // profile id is verified too. One without a profile id is checked, reported through
        // onGooglePlaySub and failed as already owned. An acknowledged one leads to
        // querySkuDetails.
        if (isOneTime) {
            presenter.verifyPurchase(purchase)
        } else {
            if (!purchase.isAcknowledged && purchase.accountIdentifiers != null && !TextUtils.isEmpty(purchase.accountIdentifiers?.obfuscatedProfileId)) {
                presenter.verifyPurchase(purchase)
            } else {
                if (!purchase.isAcknowledged) {
                    billingManager?.checkPurchase(this, purchase) { success, message ->
                        ServiceManager.instance.sdkCallback().onGooglePlaySub(
                            purchase.products[0],
                            purchase.accountIdentifiers?.obfuscatedProfileId,
                            purchase.isAutoRenewing,
                            success
                        )
                    }
                    finishWithError("you already had the sku")
                    return
                }
                querySkuDetails()
            }
        }
    }

    /**
     * Starts a 60-second timeout that closes the activity if verification never ends it; the
     * timeout is removed only in onDestroy.
     */
    private fun handlePurchase(purchase: com.android.billingclient.api.Purchase) {
        handler.postDelayed(timeoutRunnable, 60000)
        val obfuscatedId = purchase.accountIdentifiers?.obfuscatedProfileId
        if (obfuscatedId != null) {
            // The profile id becomes the order key so that uploadPayInfo and findOrder can match
            // this purchase.
            OrderStore.get().setOrderKey(obfuscatedId)
            val config = SessionManager.instance.appConfig()
            if (config.productConfig.isSingleGame) {
                // Single-player games save the purchase and report success before verification,
                // with the purchase flag set to false.
                PurchaseHelper.instance.savePurchase(obfuscatedId, purchase.originalJson)
                runOnUiThread {
                    val order = OrderStore.get().currentOrder()
                    SDKImpl.instance.payCallback().onPaySuccess(order.productOrderId, order.qkOrderNo, order.goodsId, order.extrasParams)
                    SDKImpl.instance.purchaseCallback().onPaySuccessWithPurchase(order.productOrderId, order.qkOrderNo, false, purchase)
                }
            }
            presenter.verifyPurchase(purchase)
        } else {
            finishWithError("purchase obfuscatedProfileId is null")
        }
    }

    private fun uploadPayInfo(purchase: com.android.billingclient.api.Purchase, isSandbox: Boolean) {
        Log.d("GSPayBillingV5Act", "uploadPayInfo ${purchase.products[0]}")
        if (purchase.accountIdentifiers == null || TextUtils.isEmpty(purchase.accountIdentifiers!!.obfuscatedProfileId)) {
            return
        }
        val obfuscatedId = purchase.accountIdentifiers!!.obfuscatedProfileId
        try {
            // A sandbox purchase is only reported when the config's sandboxPay flag is off;
            // otherwise its key is dropped and nothing is sent.
            if (isSandbox && ConfigHolder.get().sandboxPay) {
                Log.d("GSPayBillingV5Act", "uploadPayInfo skip sandbox order")
                OrderStore.get().removeOrderKey(obfuscatedId)
                return
            }
            val currentOrder = OrderStore.get().currentOrder()
            val storedOrder = OrderStore.get().findOrder(obfuscatedId)
            // Prefers the productOrderId of the order stored under the profile id over the current
            // order's.
            val productOrderId = storedOrder?.productOrderId ?: currentOrder.productOrderId
            // The store's price is known only when its product details were read for this order.
            val googlePrice = ConfigHolder.get().useGooglePrice && currentOrder.googleCurrency != null
            // With the Google price in use, e.g. 1.99 and its currency code are sent; otherwise
            // the order's doubleAmount and suggestCurrency are sent.
            PurchaseVerifier.reportOrder(
                if (googlePrice) currentOrder.googlePrice else currentOrder.doubleAmount,
                productOrderId!!,
                obfuscatedId ?: "",
                currentOrder.goodsId,
                currentOrder.orderSubject,
                if (googlePrice) currentOrder.googleCurrency else currentOrder.suggestCurrency,
                purchase,
                mapOf("sandbox" to isSandbox)
            )
            // Reached only after a successful report; an exception is logged and leaves the key in
            // place.
            OrderStore.get().removeOrderKey(obfuscatedId)
        } catch (e: Exception) {
            Log.e("GSPayBillingV5Act", "uploadPayInfo exception: ${e.message}")
        }
    }

    /**
     * For single-player games, success was already reported in handlePurchase or processPurchase,
     * so the activity just closes.
     */
    override fun onPurchaseSuccess(purchase: com.android.billingclient.api.Purchase, isSandbox: Boolean) {
        val config = SessionManager.instance.appConfig()
        if (config.productConfig.isSingleGame) {
            finishActivity()
            return
        }
        // The activity closes from checkPurchase's callback, while the upload and success
        // callbacks below run without waiting for it.
        billingManager?.checkPurchase(this, purchase) { success, message ->
            finishActivity()
        }
        uploadPayInfo(purchase, isSandbox)

        runOnUiThread {
            val order = OrderStore.get().currentOrder()
            SDKImpl.instance.payCallback().onPaySuccess(order.productOrderId, order.qkOrderNo, order.goodsId, order.extrasParams)
            SDKImpl.instance.purchaseCallback().onPaySuccessWithPurchase(order.productOrderId, order.qkOrderNo, isSandbox, purchase)
        }
    }

    /**
     * Positive error codes are also reported to the billing client; a failure in that step is only
     * logged, so the toast and exit still happen.
     */
    override fun onVerifyPurchaseFail(purchase: com.android.billingclient.api.Purchase, error: SdkErrorException) {
        try {
            val errorId = error.code
            if (errorId > 0) {
                billingManager?.reportVerifyError(this, purchase, errorId)
            }
        } catch (e: Exception) {
            Log.w("GSPayBillingV5Act", "onVerifyPurchaseFail getErrorId exception ${e.message}")
        }
        val msg = error.msg
        showLongToast(msg)
        LanguageStore.report("verify purchase failed", msg)
        val config = SessionManager.instance.appConfig()
        // Single-player games close without sending onPayFailed.
        if (config.productConfig.isSingleGame) {
            finishActivity()
        } else {
            finishWithError(msg)
        }
    }

    // Holds the activity weakly while the billing flow is running
    class LaunchCallback(activity: GoogleBillingV5Activity) : BillingConsumer.PurchaseListener {
        private val activityRef = WeakReference(activity)

        /**
         * If the activity has been collected, the purchase result is dropped here.
         */
        override fun onPurchaseReady(purchase: Purchase) {
            activityRef.get()?.showLoading("")
            activityRef.get()?.handlePurchase(purchase)
        }

        /**
         * Fails the payment with the billing client's message, if the activity is still alive.
         */
        override fun onError(message: String) {
            activityRef.get()?.finishWithError(message)
        }

        /**
         * A user cancel during the billing flow is reported as onPayCancel through cancelPay.
         */
        override fun onCancel() {
            activityRef.get()?.cancelPay()
        }
    }
}
