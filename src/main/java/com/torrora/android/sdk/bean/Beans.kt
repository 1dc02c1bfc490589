/*
 * Data classes that Gson and the SDK fill field by field. With every QGUserData parameter
 * defaulted, Kotlin adds a no-argument constructor, so fields missing from the JSON keep these
 * defaults.
 */
package com.torrora.android.sdk.bean

import com.google.gson.annotations.SerializedName
import com.torrora.android.sdk.innerbean.BindInfo

/** The logged-in account, as the server returns it. */
class QGUserData(
    var uid: String = "",
    var userName: String? = "",
    @SerializedName("authToken") var token: String = "",
    var openType: String = "",
    @SerializedName("isGuest") var guest: Boolean = false,
    var emailAccountName: String = "",
    var bindInfo: BindInfo? = null,
) {
    /**
     * Reads guest, which Gson fills from the JSON key isGuest.
     */
    fun isGuest() = guest
}

class QGOrderInfo {
    var orderSubject = ""
    var productOrderId = ""
    var amount = 0.0
    var suggestCurrency = ""
    var goodsId = ""
    var extrasParams = ""
    var qkOrderNo = ""
    var googlePrice = 0.0
    var googleCurrency: String? = null
    var skuType: String? = null
    var payType = 0
    /**
     * Returns amount unchanged.
     */
    val doubleAmount get() = amount

    fun changeType(type: Int) {
        payType = type
    }
}

class QGRoleInfo {
    var roleId = ""
    var roleLevel = ""
    var roleName = ""
    var serverName = ""
    var serverId = ""
    var vipLevel = ""
}

/** A bind or unbind outcome: code 0 success, -2 cancelled, otherwise the error code. */
class UserBindResult(
    val openType: String,
    val code: Int,
    val msg: String,
    val accountName: String? = null,
    val buid: String? = null,
    val extra: String? = null,
) {
    companion object {
        fun ok(openType: String, accountName: String?, buid: String?, extra: String?) =
            UserBindResult(openType, 0, "success", accountName, buid, extra)

        /**
         * A non-numeric error code such as "E1" becomes -1, while "4003" stays 4003.
         */
        fun failed(openType: String, errorCode: String, msg: String) = UserBindResult(openType, errorCode.toIntOrNull() ?: -1, msg)

        /**
         * -2 marks a cancel, kept apart from the server's error codes.
         */
        fun canceled(openType: String) = UserBindResult(openType, -2, "canceled")
    }
}

class StoreSku {
    var productId = ""
    var productName = ""
    var productDesc = ""
    var price: String? = null
    var currency: String? = null
    var microsPrice = 0L
}
