/*
 * Each object starts ThirdBindV1Activity in one fixed mode: BIND, UNBIND or CHECK.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import com.torrora.android.sdk.activity.ThirdBindV1Activity

/** Entries into the one third-party flow, ThirdBindV1Activity. */
object ThirdBindV2Activity {
    fun start(activity: Activity, openType: String, isBind: Boolean) = ThirdBindV1Activity.start(activity, openType, ThirdBindV1Activity.BIND)
}

object ThirdUnBindV2Activity {
    fun start(activity: Activity, openType: String, isBind: Boolean) = ThirdBindV1Activity.start(activity, openType, ThirdBindV1Activity.UNBIND)
}

/**
 * A check starts without a result; its outcome goes to ServiceManager instead.
 */
object CheckThirdBindHelpActivity {
    fun start(activity: Activity, openType: String) = ThirdBindV1Activity.start(activity, openType, ThirdBindV1Activity.CHECK)
}
