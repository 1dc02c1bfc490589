/*
 * Drives the e-mail login screen: auto-login with a token, sending a mail code, and logging in
 * with that code. Each step reports to the view only if the view is still held.
 */
package com.game.payment

class EmailCodeLoginPresenter(callback: Callback) : BaseCodePresenter<EmailCodeLoginPresenter.Callback>(callback) {

    interface Callback {
        fun onLoginPageError(msg: String)
        fun onSendCodeFailure(email: String, sendType: Int, error: String)
        fun onSendCodeSuccess(email: String, sendType: Int)
        fun onLoginSuccess()
        fun onLoginFailure(msg: String)
    }

    /** A refused token reports the failure and then brings back the login form. */
    fun autoLogin(token: String, openType: String) = SessionManager.autoLogin(token, openType, apiCallback({
        view()?.onLoginFailure(it.msg)
        view()?.onLoginPageError(it.msg)
    }) { view()?.onLoginSuccess() })

    fun sendCode(email: String, type: Int) = LoginTracker.requestSendCode(
        email, type, apiCallback({ view()?.onSendCodeFailure(email, type, it.msg) }) { view()?.onSendCodeSuccess(email, type) },
    )

    fun emailCodeLogin(email: String, code: String) = ApiRequester.post(
        "/v1/auth/emailCodeLogin", mapOf("email" to email, "code" to code),
        apiCallback({ view()?.onLoginFailure(it.msg) }) {
            // The session is stored before the view hears of the success, so the view can read the
            // logged-in user at once.
            SessionManager.saveLoginData(it.optString("data"), "13")
            view()?.onLoginSuccess()
        },
    )
}
