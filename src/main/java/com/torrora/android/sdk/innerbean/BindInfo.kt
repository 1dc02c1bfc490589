package com.torrora.android.sdk.innerbean

class BindItem(val isBind: Boolean = false, val buid: String? = "")

class BindInfo(val bindEmail: BindItem? = null, val bindPlayGames: BindItem? = null)

/** The bind state keyed by open type: "13" e-mail, "17" Play Games. */
fun BindInfo.toMap() = mapOf("13" to bindEmail, "17" to bindPlayGames)
