// Stand-in for the Google Play Billing library that answers unpaid: the host fills its catalogue of products;
// it owns nothing by default; launchBillingFlow answers USER_CANCELED. Only test code may make it own
// (owned) or deliver (purchaseMaker) a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_NOT_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String) {
    class Builder {
        private var code = OK
        private var message = ""
        fun setResponseCode(c: Int) = apply { code = c }
        fun setDebugMessage(m: String) = apply { message = m }
        fun build() = BillingResult(code, message)
    }
    companion object { fun newBuilder() = Builder() }
}

class ProductDetails(json: String) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceAmountMicros: Long, val priceCurrencyCode: String)
    private val o = JSONObject(json)
    val productId: String = o.getString("productId")
    val productType: String = o.getString("type")
    val title: String = o.optString("title")
    val description: String = o.optString("description")
    val oneTimePurchaseOfferDetails = o.optJSONObject("oneTimePurchaseOfferDetails")?.run {
        OneTimePurchaseOfferDetails(getString("formattedPrice"), getLong("priceAmountMicros"), getString("priceCurrencyCode"))
    }
}

class AccountIdentifiers(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState { const val UNSPECIFIED_STATE = 0; const val PURCHASED = 1; const val PENDING = 2 }
    private val o = JSONObject(originalJson)
    private fun opt(key: String) = if (o.has(key)) o.getString(key) else null
    val products: List<String> = o.optJSONArray("productIds")?.run { List(length()) { getString(it) } } ?: listOfNotNull(opt("productId"))
    val purchaseToken: String = o.optString("purchaseToken")
    val orderId = opt("orderId")
    val purchaseState = if (o.optInt("purchaseState", 1) == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    var isAcknowledged = o.optBoolean("acknowledged")
        internal set
    val isAutoRenewing = o.optBoolean("autoRenewing")
    val accountIdentifiers = AccountIdentifiers(opt("obfuscatedAccountId"), opt("obfuscatedProfileId"))
        .takeIf { it.obfuscatedAccountId != null || it.obfuscatedProfileId != null }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(i: String) = apply { id = i }
            fun setProductType(t: String) = apply { type = t }
            fun build() = Product(id, type)
        }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder { private var list = listOf<Product>(); fun setProductList(l: List<Product>) = apply { list = l }; fun build() = QueryProductDetailsParams(list) }
    companion object { fun newBuilder() = Builder() }
}

class QueryPurchasesParams(val productType: String) {
    class Builder { private var type = ""; fun setProductType(t: String) = apply { type = t }; fun build() = QueryPurchasesParams(type) }
    companion object { fun newBuilder() = Builder() }
}

// Exposes what it was built with, for purchaseMaker.
class BillingFlowParams(
    val productDetailsParamsList: List<ProductDetailsParams>, val obfuscatedAccountId: String?, val obfuscatedProfileId: String?,
) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder { private lateinit var pd: ProductDetails; fun setProductDetails(d: ProductDetails) = apply { pd = d }; fun build() = ProductDetailsParams(pd) }
        companion object { fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = listOf<ProductDetailsParams>()
        private var account: String? = null
        private var profile: String? = null
        fun setProductDetailsParamsList(l: List<ProductDetailsParams>) = apply { list = l }
        fun setObfuscatedAccountId(id: String) = apply { account = id }
        fun setObfuscatedProfileId(id: String) = apply { profile = id }
        fun build() = BillingFlowParams(list, account, profile)
    }
    companion object { fun newBuilder() = Builder() }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder { private var token = ""; fun setPurchaseToken(t: String) = apply { token = t }; fun build() = ConsumeParams(token) }
    companion object { fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder { private var token = ""; fun setPurchaseToken(t: String) = apply { token = t }; fun build() = AcknowledgePurchaseParams(token) }
    companion object { fun newBuilder() = Builder() }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: MutableList<ProductDetails>) }
fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, list: MutableList<Purchase>) }
fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(result: BillingResult) }
interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2; const val OK = 0; const val USER_CANCELED = 1; const val ERROR = 6; const val ITEM_NOT_OWNED = 8
    }
    object ProductType { const val INAPP = "inapp"; const val SUBS = "subs" }
    object FeatureType { const val PRODUCT_DETAILS = "fff" }

    class Builder(context: Context) {
        private lateinit var listener: PurchasesUpdatedListener
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Does nothing here; Play Billing's build() insists that pending purchases be enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    private val main = Handler(Looper.getMainLooper())
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
    private fun answer(block: () -> Unit) { main.post(block) }

    /**
     * Always reports OK on the main looper, with no Play Store connection behind it.
     */
    fun startConnection(l: BillingClientStateListener) = answer { l.onBillingSetupFinished(result(OK)) }
    /**
     * Drops answers this client has posted but not yet delivered; later calls are still answered,
     * unlike the library after disconnecting.
     */
    fun endConnection() = main.removeCallbacksAndMessages(null)

    /**
     * Only "fff" (product details) counts as supported; every other feature gets
     * FEATURE_NOT_SUPPORTED.
     */
    fun isFeatureSupported(feature: String) =
        result(if (feature == FeatureType.PRODUCT_DETAILS) OK else BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /**
     * Answers from the shared catalogue only; ids missing from it are left out, still with OK.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) {
        val ids = params.productList.map { it.productId }
        val found = catalogue.filter { it.productId in ids }.toMutableList()
        answer { l.onProductDetailsResponse(result(OK), found) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) {
        fun type(p: Purchase) = catalogue.firstOrNull { it.productId == p.products.firstOrNull() }?.productType ?: ProductType.INAPP
        val found = owned.filter { type(it) == params.productType }.toMutableList()
        answer { l.onQueryPurchasesResponse(result(OK), found) }
    }

    /**
     * Shows no purchase screen: without purchaseMaker the listener gets USER_CANCELED and a null
     * list, though the call itself returns OK.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val maker = purchaseMaker
        answer {
            if (maker == null) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            else maker(params).let { owned += it; listener.onPurchasesUpdated(result(OK), mutableListOf(it)) }
        }
        return result(OK)
    }

    /**
     * A token not found among the owned purchases gives ITEM_NOT_OWNED.
     */
    private fun ifOwned(token: String, then: (Purchase) -> Unit) =
        result(owned.firstOrNull { it.purchaseToken == token }?.let { then(it); OK } ?: ITEM_NOT_OWNED)

    fun consumeAsync(params: ConsumeParams, l: ConsumeResponseListener) {
        val r = ifOwned(params.purchaseToken) { owned -= it }
        answer { l.onConsumeResponse(r, params.purchaseToken) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
        val r = ifOwned(params.purchaseToken) { it.isAcknowledged = true }
        answer { l.onAcknowledgePurchaseResponse(r) }
    }

    companion object {
        val catalogue = mutableListOf<ProductDetails>()
        val owned = mutableListOf<Purchase>()
        // Test code only: makes the purchase that launchBillingFlow then owns and delivers.
        var purchaseMaker: ((BillingFlowParams) -> Purchase)? = null
        fun newBuilder(context: Context) = Builder(context)
    }
}
