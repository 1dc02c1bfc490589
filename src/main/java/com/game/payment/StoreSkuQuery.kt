/*
 * Asks GoogleSkuQuery for product details of the given goods ids, converts each result to a
 * StoreSku, and hands the whole list to the caller's listener in a single onResult call.
 */
package com.game.payment

import android.app.Activity
import com.android.billingclient.api.ProductDetails
import com.torrora.android.sdk.bean.StoreSku
import com.torrora.android.sdk.listener.QueryGoogleSkuV5Listener
import com.torrora.android.sdk.listener.QueryStoreSkuListener

object StoreSkuQuery {
    fun querySkus(
        activity: Activity,
        goodsIds: MutableList<String>,
        listener: QueryStoreSkuListener
    ) {
        GoogleSkuQuery.queryGoodsSkuDetails(goodsIds, QueryGoogleSkuV5Listener { list ->
            notifySkuList(listener, list)
        })
    }

    private fun notifySkuList(
        listener: QueryStoreSkuListener,
        list: MutableList<ProductDetails>
    ) {
        val storeSkuList = list.map { details -> toStoreSku(details) }
        listener.onResult(storeSkuList)
    }

    /**
     * Price text, currency and micros come from the one-time purchase offer, so 4.99 USD arrives
     * as 4990000 micros. When a product has no such offer, price and currency stay null and
     * microsPrice is 0.
     */
    private fun toStoreSku(details: ProductDetails): StoreSku {
        return StoreSku().apply {
            productId = details.productId
            productName = details.title
            productDesc = details.description
            price = details.oneTimePurchaseOfferDetails?.formattedPrice
            currency = details.oneTimePurchaseOfferDetails?.priceCurrencyCode
            microsPrice = details.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L

        }
    }
}
