package com.torrora.android.sdk.model

import com.game.payment.getString
import com.game.payment.putString
import com.google.gson.Gson
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.innerbean.HistoryLoginInfo

/**
 * The record of each account that logged in on this device, kept by uid.
 */
object ThirdInfoManager {
    private const val FILE = "QG_History"

    fun getHistoryLoginInfo(uid: String): HistoryLoginInfo? =
        getString(SDKImpl.getInstance().context, FILE, uid, null)?.let { Gson().fromJson(it, HistoryLoginInfo::class.java) }

    fun saveHistoryLoginInfo(info: HistoryLoginInfo) = putString(SDKImpl.getInstance().context, FILE, info.uid, Gson().toJson(info))
}
