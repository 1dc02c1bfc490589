package com.game.payment

/** Step one of the e-mail change: a code to the bound e-mail, then its check on the server. */
class EmailBindChangePresenter(view: EmailBindChangeView) : BaseCodePresenter<EmailBindChangePresenter.EmailBindChangeView>(view) {

    interface EmailBindChangeView : Presenter.View {
        fun submitChange()
        fun showError(error: String)
        fun onCodeSent(email: String, type: Int)
        fun onCodeSendFailed(email: String, type: Int, error: String)
        fun onComplete()
    }

    fun sendCode(email: String, type: Int) =
        LoginTracker.requestSendCode(email, type, apiCallback({ view()?.onCodeSendFailed(email, type, it.msg) }) { view()?.onCodeSent(email, type) })

    fun verifyAndChange(email: String, code: String) = ApiRequester.post(
        "/v1/auth/checkMailCode", mapOf("uid" to SessionManager.currentUser().uid, "email" to email, "code" to code),
        apiCallback({ view()?.showError(it.msg) }) { view()?.submitChange() },
    )
}
