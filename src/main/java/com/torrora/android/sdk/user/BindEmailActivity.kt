/*
 * Wires the shared e-mail input and code helpers to the content view. The send action asks the
 * server for a code, and the submit action posts uid, e-mail and code.
 */
package com.torrora.android.sdk.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.game.payment.ApiRequester
import com.game.payment.EmailInputHelper
import com.game.payment.LoginTracker
import com.game.payment.SessionManager
import com.game.payment.ToastHelper
import com.game.payment.VerifyCodeHelper
import com.game.payment.apiCallback
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.R

/**
 * Binds an e-mail to the account: its code, then /v1/auth/bindMail. The result (OK, -100 with the
 * error, or cancelled by back) goes to the starting activity for AccountBindHelper.
 */
class BindEmailActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_email_input)
        val root = findViewById<android.view.View>(android.R.id.content)
        val email = EmailInputHelper(root, this)
        val verify = VerifyCodeHelper(this, root)
        verify.setSendCodeAction {
            // The 60-second countdown starts only after the send succeeds; a failed send only
            // shows the server's message.
            LoginTracker.requestSendCode(email.getEmail(), 2, apiCallback({ ToastHelper.showToast(this, it.msg) }) {
                verify.startCountdown(60)
            })
        }
        verify.setSubmitAction {
            // The e-mail is read once here and the result reuses params, so the reported account
            // name matches what was sent.
            val params = mapOf("uid" to SessionManager.currentUser().uid, "email" to email.getEmail(), "code" to verify.getCode())
            ApiRequester.post("/v1/auth/bindMail", params, apiCallback({
                ToastHelper.showToast(this, it.msg)
                // The screen stays open for another try; backing out afterwards returns this -100
                // result rather than a cancel.
                setResult(-100, Intent().putExtra("loginType", "13").putExtra("error_code", it.code).putExtra("error", it.msg))
            }) {
                // Replaces the session data with the server's reply while keeping the session's
                // own login type.
                SessionManager.saveLoginData(it.optString("data"), SessionManager.currentUser().openType)
                setResult(RESULT_OK, Intent().putExtra("loginType", "13").putExtra("bindAccountName", params["email"]))
                finish()
            })
        }
    }

    companion object {
        /**
         * REQUEST_BIND lets QuickGameManager.onActivityResult pass the result to
         * AccountBindHelper.
         */
        fun start(activity: Activity) =
            activity.startActivityForResult(Intent(activity, BindEmailActivity::class.java), QuickGameManager.REQUEST_BIND)
    }
}
