/*
 * Holds the game's callbacks and one listener for each kind of bind call. Each register call
 * replaces the last listener of its kind, and each result goes to that listener, or is dropped if
 * none is set. onBindInfoChanged refreshes the session by logging in again with the token it is
 * given.
 */
package com.game.payment

import android.app.Activity
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.bean.UserBindResult
import com.torrora.android.sdk.listener.CheckThirdBindListener
import com.torrora.android.sdk.listener.UserBindListener
import com.torrora.android.sdk.listener.UserUnBindListener
import com.torrora.android.sdk.user.activity.ThirdBindV2Activity

/** The game's callbacks and the listeners of the bind calls; bind results are forwarded to them. */
object ServiceManager {
    @JvmStatic
    val instance: ServiceManager
        get() = this
    /**
     * Both callbacks must be set before sdkCallback or service reads them; otherwise the read
     * throws.
     */
    lateinit var gameCallback: QuickGameManager.SDKCallback
    lateinit var serviceCallback: QuickGameManager.CustomerServiceCallback
    private var bindListener: UserBindListener? = null
    private var unbindListener: UserUnBindListener? = null
    private var checkListener: CheckThirdBindListener? = null

    fun registerListener(listener: UserBindListener) {
        bindListener = listener
    }

    fun registerListener(listener: UserUnBindListener) {
        unbindListener = listener
    }

    fun registerListener(listener: CheckThirdBindListener) {
        checkListener = listener
    }

    fun sdkCallback() = gameCallback

    fun service() = serviceCallback

    fun bindCallback() = this

    fun onBindResult(result: UserBindResult) = bindListener?.onResult(result.code, result.msg)

    fun onUnbindResult(result: UserBindResult) = unbindListener?.onResult(result.code, result.msg)

    fun onCheckResult(code: Int, msg: String) = checkListener?.onResult(code, msg)

    /** After a change the session is logged in again with its token, so it holds the new bind info. */
    fun onBindInfoChanged(uid: String?, changed: Boolean, verifyToken: String?) {
        // Uses the current login type, or an empty one when logged out; autoLogin only logs a
        // failure.
        if (changed && verifyToken != null) SessionManager.autoLogin(verifyToken, SessionManager.userData()?.openType ?: "")
    }
}

object ThirdBindRouter {
    fun startThirdBind(activity: Activity, isBindAccount: Boolean, loginOpenType: String) =
        ThirdBindV2Activity.start(activity, loginOpenType, isBindAccount)
}
