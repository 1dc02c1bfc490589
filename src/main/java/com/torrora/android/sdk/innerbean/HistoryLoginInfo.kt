/*
 * Holds one saved account's login credentials; userName and the third-party fields are nullable,
 * and userName and loginTime have defaults.
 */
package com.torrora.android.sdk.innerbean

data class HistoryLoginInfo(
	val uid: String,
	val userName: String? = "",
	val authToken: String,
	val openType: String,
	val loginTime: Long? = 0,
	val thirdUid: String?,
	val thirdAccessToken: String?,
	val thirdUserName: String?
)
