/*
 * Single-method callback shapes for bind, unbind and bind-check results, Play Games event data and
 * product queries. UserBindListener and UserUnBindListener share a signature but are distinct
 * types, so one cannot stand in for the other.
 */
package com.torrora.android.sdk.listener

import com.android.billingclient.api.ProductDetails
import com.google.android.gms.games.event.EventBuffer
import com.torrora.android.sdk.bean.StoreSku

fun interface UserBindListener {
    fun onResult(code: Int, msg: String)
}

fun interface UserUnBindListener {
    fun onResult(code: Int, msg: String)
}

/** code 1: bound (msg = the bound uid), 0: not bound, negative: the check failed. */
fun interface CheckThirdBindListener {
    fun onResult(code: Int, msg: String)
}

interface DataCallBack {
    fun onSuccess(events: EventBuffer)
    fun onFailure(msg: String)
}

fun interface QueryGoogleSkuV5Listener {
    fun onResult(list: MutableList<ProductDetails>)
}

fun interface QueryStoreSkuListener {
    fun onResult(list: List<StoreSku>)
}
