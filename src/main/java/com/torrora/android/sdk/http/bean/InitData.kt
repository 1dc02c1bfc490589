package com.torrora.android.sdk.http.bean

/** Flags of the init reply read outside the config: the e-mail login form is shown unless init turns it off. */
object InitData {
    var showEmailLogin = true
}
