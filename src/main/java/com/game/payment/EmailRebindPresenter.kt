/*
 * Posts an email rebind request, stores the returned login data in the session on success, and
 * tells the view the outcome.
 */
package com.game.payment

import org.json.JSONObject

class EmailRebindPresenter(view: EmailRebindView) : Presenter<EmailRebindPresenter.EmailRebindView>(view) {

    interface EmailRebindView : Presenter.View {
        fun onReBindSuccess()
        fun showError(errorMsg: String)
    }

    /**
     * 重新绑定邮箱接口
     * @param email 邮箱
     * @param code 邮箱验证码
     * @param newEmail 新邮箱
     * @param newCode 新邮箱的邮箱验证码
     */
    fun reBindEmail(email : String, code : String, newEmail : String, newCode : String) {
        HashMap<String, String>().apply {
            // With no session user the uid is sent as an empty string.
            put("uid", SessionManager.currentUserData()?.uid?:"")              // 用户ID
            put("email", email)             // 邮箱
            put("code", code)               // 邮箱验证码
            put("newEmail", newEmail)       // 新邮箱
            put("newCode", newCode)         // 新邮箱的邮箱验证码
        }.let { parameters ->
            ApiRequester.post("/v1/auth/reBindMail", parameters, object : ApiCallback<JSONObject>{
                override fun onSuccess(response: JSONObject) {
                    val data = response.optString("data")
                    // The response's "data" field is saved as login data for type "13" before the
                    // view is told. A missing field is passed on as an empty string.
                    SessionManager.saveLoginData(data, "13")
                    view()?.onReBindSuccess()
                }
                override fun onFailed(error: SdkErrorException) {
                    // Only the error's message text reaches the view.
                    view()?.showError(error.msg)
                }
            })
        }
    }
}
