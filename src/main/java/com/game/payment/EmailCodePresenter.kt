/*
 * Sends reset-password and send-code requests through LoginTracker and reports each outcome to the
 * attached view. Each request calls exactly one view method, on success or failure; if view()
 * returns null, nothing is called.
 */
package com.game.payment

import org.json.JSONObject

/**
 * 邮箱验证码请求逻辑处理中心
 */
class EmailCodePresenter(view: EmailCodeView) : BaseCodePresenter<EmailCodePresenter.EmailCodeView>(view) {

    interface EmailCodeView {
        fun onResetSuccess()
        fun onResetFailed(e: SdkErrorException)
        fun onCodeSent()
        fun onCodeSendFailed(e: SdkErrorException)
    }

    fun resetPassword(email: String, code: String, password: String) {
        // The response body is ignored; only success or failure reaches the view.
        LoginTracker.requestResetPassword(email, code, password, object : ApiCallback<JSONObject> {
            override fun onSuccess(response: JSONObject) {
                view()?.onResetSuccess()
            }

            override fun onFailed(error: SdkErrorException) {
                view()?.onResetFailed(error)
            }
        })
    }

    /**
     * 获取验证码
     */
    fun sendCode(email: String, type: Int) {
        // type is passed through to LoginTracker unchanged.
        LoginTracker.requestSendCode(email, type, object : ApiCallback<JSONObject> {
            override fun onSuccess(response: JSONObject) {
                view()?.onCodeSent()
            }

            override fun onFailed(error: SdkErrorException) {
                view()?.onCodeSendFailed(error)
            }
        })
    }
}
