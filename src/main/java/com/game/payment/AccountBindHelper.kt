/*
 * Starts third-party and email account bind, unbind and bind-status checks, and turns the result
 * of each flow into calls on the shared bind callback. Bind state is read from SessionManager's
 * current user data, where bindInfo is turned into a map keyed by login type. Type "13" is the
 * email path; the other types go to the third-party bind and unbind activities. The listener
 * variants register their listener with ServiceManager before starting an activity. The two result
 * handlers send one result and then one bind-info-changed notice per handled result code.
 */
package com.game.payment

import android.app.Activity
import android.content.Intent
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.bean.UserBindResult
import com.torrora.android.sdk.innerbean.toMap
import com.torrora.android.sdk.listener.CheckThirdBindListener
import com.torrora.android.sdk.listener.UserBindListener
import com.torrora.android.sdk.listener.UserUnBindListener
import com.torrora.android.sdk.user.BindEmailActivity
import com.torrora.android.sdk.user.activity.CheckThirdBindHelpActivity
import com.torrora.android.sdk.user.activity.ThirdBindV2Activity
import com.torrora.android.sdk.user.activity.ThirdUnBindV2Activity

/**
 * 第三方账号绑定辅助工具类
 * 封装绑定/解绑流程的逻辑
 */
internal object AccountBindHelper {
    /** 以当前 Activity 按绑定状态进入绑定流程 */
    fun bindOpenType(loginOpenType: String) {
        // Uses the SDK's current activity as host, so that activity must exist when this is
        // called.
        startBindIfUnbound(SDKImpl.getInstance().activity, loginOpenType)
    }

    /** 处理解绑结果 */
    fun onUnbindActivityResult(resultCode: Int, data: Intent?) {
        // A missing intent or extra gives an empty open type, and that empty type is still
        // reported in the result.
        val openType = data?.getStringExtra("loginType") ?: ""
        val userInfo = UserInfoHolder.currentUser()
        val uid = userInfo?.uid
        val verifyToken = SessionManager.currentBindInfo()
        when (resultCode) {
            // 解绑失败
            -100 -> {
                // The error code is read as an int, default -1, and passed on as text, so an
                // intent without the extra reports "-1".
                val errorCode =
                    data?.getIntExtra(
                        "error_code",
                        -1
                    ).toString()
                val message = data?.getStringExtra("error") ?: ""
                ServiceManager.bindCallback().onUnbindResult(
                    UserBindResult.failed(
                        openType,
                        errorCode,
                        message
                    )
                )
                // The second argument to onBindInfoChanged is true only after a successful unbind;
                // failure and cancel both pass false.
                ServiceManager.bindCallback().onBindInfoChanged(uid, false, verifyToken)
            }
            // Unbind success has no account name, bound id or extra data, so all three are null.
            Activity.RESULT_OK -> {
                ServiceManager.bindCallback().onUnbindResult(
                    UserBindResult.ok(openType, null, null, null)
                )
                ServiceManager.bindCallback().onBindInfoChanged(uid, true, verifyToken)
            }
            Activity.RESULT_CANCELED -> {
                ServiceManager.bindCallback().onUnbindResult(UserBindResult.canceled(openType))
                ServiceManager.bindCallback().onBindInfoChanged(uid, false, verifyToken)
            }
            else -> {}
        }
    }

    /**
     * 读取当前绑定状态后进入绑定流程
     */
    fun startBindIfUnbound(activity: Activity, loginOpenType: String)  {
        val userInfo = SessionManager.currentUserData()
        // The bind-info map is looked up by login type; a missing user, missing map or missing
        // entry all count as not bound.
        val bindInfo = userInfo?.bindInfo?.toMap()?.get(loginOpenType)
        val isBindAccount = bindInfo?.isBind ?: false
        startBind(activity, isBindAccount, loginOpenType)
    }

    /** 跳转到对应的绑定入口 */
    fun startBind(
        activity: Activity,
        isBindAccount: Boolean,
        loginOpenType: String
    ) {
        // 根据账号类型选择跳转目标，"13" 为邮箱
        if ("13" == loginOpenType) {
            if (isBindAccount) {
                // 邮箱已绑定时直接返回绑定结果
                onBindActivityResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("loginType", "13")
                })
            } else {
                BindEmailActivity.start(activity)
            }
        } else {
            // All non-email types go to ThirdBindRouter, which receives the bound flag.
            ThirdBindRouter.startThirdBind(activity, isBindAccount, loginOpenType)
        }
    }

    /**
     * 外部传入的绑定回调（包含注册 Listener）
     * @param activity 当前宿主页面
     * @param loginOpenType 要绑定的第三方登录类型
     * @param isBindAccount 是否已绑定
     * @param listener 外部的绑定回调
     */
    fun bindWithListener(
        activity: Activity,
        loginOpenType: String,
        isBindAccount: Boolean,
        listener: UserBindListener
    ) {
        // The listener is registered before either branch, including the already-bound branch that
        // answers directly.
        ServiceManager.registerListener(listener)
        if ("13" == loginOpenType) {
            val userInfo = SessionManager.currentUserData()
            // For email, the bound state is read from the session's bindEmail entry, and the
            // isBindAccount argument is not used.
            val isBound = userInfo?.bindInfo?.bindEmail?.isBind ?: false
            if (isBound) {
                // Code 0 with "already bound" goes straight to the listener, and no bind activity
                // is started.
                listener.onResult(0, "already bound")
            } else {
                BindEmailActivity.start(activity)
            }
        } else {
            // Unlike startBind, this path opens ThirdBindV2Activity directly and passes the
            // caller's bound flag through.
            ThirdBindV2Activity.start(activity, loginOpenType,isBindAccount)
        }
    }

    /**
     * 外部传入的解绑回调（包含注册 Listener）
     * @param activity 当前宿主页面
     * @param loginOpenType 要解绑的第三方登录类型
     * @param isBindAccount 是否已绑定
     * @param listener 外部的解绑回调
     */
    fun unbindWithListener(
        activity: Activity,
        loginOpenType: String,
        isBindAccount: Boolean,
        listener: UserUnBindListener
    ) {
        val isEmail = "13" == loginOpenType
        if (isEmail) {
            // Email unbind is refused with -3 before the listener is registered, so ServiceManager
            // never holds this listener.
            listener.onResult(-3, "Operation not supported")
            return
        }
        ServiceManager.registerListener(listener)
        ThirdUnBindV2Activity.start(activity, loginOpenType,isBindAccount)

    }

    /**
     * 查询第三方账号绑定状态
     */
    fun checkThirdBind(activity: Activity, openType: String, listener: CheckThirdBindListener) {
        // The listener is registered before the helper activity starts, so it is in place when the
        // check reports back.
        ServiceManager.registerListener(listener)
        CheckThirdBindHelpActivity.start(activity, openType)
    }

    /**
     * 绑定流程结束后的结果回调
     */
    fun onBindActivityResult(resultCode: Int, data: Intent?) {
        // Reads the same extras as the unbind handler, but results go to onBindResult instead of
        // onUnbindResult.
        val openType = data?.getStringExtra("loginType") ?: ""
        val userInfo = UserInfoHolder.currentUser()
        val uid = userInfo?.uid
        val verifyToken = SessionManager.currentBindInfo()
        when (resultCode) {
            // 绑定失败
            -100 -> {
                val errorCode =
                    data?.getIntExtra(
                        "error_code",
                        -1
                    ).toString()
                val message = data?.getStringExtra("error") ?: ""
                ServiceManager.bindCallback().onBindResult(
                    UserBindResult.failed(
                        openType,
                        errorCode,
                        message
                    )
                )
                ServiceManager.bindCallback().onBindInfoChanged(uid, false, verifyToken)
            }

            Activity.RESULT_OK -> {
                // The bound account name comes from the "bindAccountName" extra, and an empty
                // string is used when it is absent.
                val accountName = data?.getStringExtra("bindAccountName") ?: ""
                val userInfo = SessionManager.currentUserData()
                // The bound id comes from the session's bind info for this open type at the time
                // the result is handled, so it is null if the session has no entry for that type.
                val bindInfo = userInfo?.bindInfo?.toMap()?.get(openType)
                ServiceManager.bindCallback().onBindResult(
                    UserBindResult.ok(openType, accountName, bindInfo?.buid, "")
                )
                ServiceManager.bindCallback().onBindInfoChanged(uid, true, verifyToken)
            }

            Activity.RESULT_CANCELED -> {
                ServiceManager.bindCallback().onBindResult(UserBindResult.canceled(openType))
                ServiceManager.bindCallback().onBindInfoChanged(uid, false, verifyToken)
            }

            else -> {}
        }
    }
}
