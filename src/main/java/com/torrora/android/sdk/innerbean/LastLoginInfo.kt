/*
 * Records the most recent login and a list of earlier accounts, serialized by Gson under fixed
 * capitalised JSON keys. toString returns that JSON rather than the data-class text.
 */
package com.torrora.android.sdk.innerbean

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class LastLoginInfo(
	@SerializedName("AuthLogin")
	var authLogin : Boolean = false,
	@SerializedName("LastOpenType")
	var lastOpenType : String = "",
	@SerializedName("LastLoginToken")
	var lastAuthToken : String = "",
	@SerializedName("LastUserName")
	var lastUserName : String = "",
	@JsonAdapter(HistoryAccountTypeAdapter::class)
	@SerializedName("HistoryAccount")
	var historyAccount: ArrayList<String> = ArrayList(),
) {
	override fun toString(): String {
		return Gson().toJson(this)
	}
}
