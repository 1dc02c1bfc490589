/*
 * The presenter holds this activity as its view and answers through onReBindSuccess or showError.
 * showStep swaps the fragment for the e-mail input layout and passes the old e-mail and code, with
 * the new ones, to reBindEmail.
 */
package com.torrora.android.sdk.user.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.game.payment.EmailBindChangeFragment
import com.game.payment.EmailInputHelper
import com.game.payment.EmailRebindPresenter
import com.game.payment.LoginTracker
import com.game.payment.ToastHelper
import com.game.payment.VerifyCodeHelper
import com.game.payment.apiCallback
import com.torrora.android.sdk.R

/** Changes the bound e-mail: step one (EmailBindChangeFragment) checks the old one, step two binds the new one. */
class EmailBindChangeActivity : FragmentActivity(), EmailRebindPresenter.EmailRebindView {
    private val presenter = EmailRebindPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, EmailBindChangeFragment()).commit()
        }
    }

    /** Shows step [step] (2: the new e-mail and its code) for the old e-mail and its checked code. */
    fun showStep(step: Int, email: String, code: String?) {
        // Any other step leaves the screen unchanged.
        if (step != 2) return
        // commitNow removes each fragment at once, before the new layout replaces the content.
        supportFragmentManager.fragments.forEach { supportFragmentManager.beginTransaction().remove(it).commitNow() }
        setContentView(R.layout.qg_activity_email_input)
        val root = findViewById<android.view.View>(android.R.id.content)
        val newEmail = EmailInputHelper(root, this)
        val verify = VerifyCodeHelper(this, root)
        verify.setSendCodeAction {
            LoginTracker.requestSendCode(newEmail.getEmail(), 4, apiCallback({ showError(it.msg) }) { verify.startCountdown(60) })
        }
        // A null checked code is sent as an empty string.
        verify.setSubmitAction { presenter.reBindEmail(email, code ?: "", newEmail.getEmail(), verify.getCode()) }
    }

    override fun onReBindSuccess() {
        ToastHelper.showToastResource(this, R.string.gs_user_toast_change_pwd_success)
        finish()
    }

    override fun showError(errorMsg: String) = ToastHelper.showToast(this, errorMsg)
}
