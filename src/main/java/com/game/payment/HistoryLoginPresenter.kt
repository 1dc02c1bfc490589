/*
 * Logs in again with a saved history token; any failure of the server call reaches the view as
 * onLoginError, and a success as onAutoLoginSuccess.
 */
package com.game.payment

class HistoryLoginPresenter(callback: Callback) : Presenter<HistoryLoginPresenter.Callback>(callback) {

    interface Callback {
        fun onAutoLoginError(msg: String)
        fun onAutoLoginNone()
        fun onAutoLoginSuccess()
        fun onLoginError(msg: String)
    }

    fun autoLogin(token: String, openType: String) =
        SessionManager.autoLogin(token, openType, apiCallback({ view()?.onLoginError(it.msg) }) { view()?.onAutoLoginSuccess() })
}
