/*
 * First step of changing the bound email. Sending asks the presenter for a code of type 3 for the
 * current account email, and submitting asks it to verify the entered code. On success the host
 * activity moves to step 2. Each presenter call is preceded by showLoading, and every callback the
 * presenter makes to this view calls hideLoading.
 */
package com.game.payment

import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity

class EmailBindChangeFragment : BaseMvpFragment<EmailBindChangePresenter.EmailBindChangeView, EmailBindChangePresenter>(),
    EmailBindChangePresenter.EmailBindChangeView {

    private var verifyHelper: VerifyCodeHelper? = null

    override fun createPresenter(): EmailBindChangePresenter = EmailBindChangePresenter(this)

    override fun getLayoutId(): Int = R.layout.qg_fragment_email_bind_change_one

    override fun onViewCreated(view: View) {
        // The email is read once here, and both click actions reuse this value. submitChange reads
        // it again from the session.
        val email = SessionManager.currentUser().emailAccountName

        verifyHelper = VerifyCodeHelper(activity, view).apply {
            setSendCodeAction(ClickListenerWrapper { showLoading(""); presenter.sendCode(email, 3) })
            setSubmitAction(ClickListenerWrapper {
                val code = getCode()
                // An empty code sends no request and shows no loading.
                if (!TextUtils.isEmpty(code)) {
                    showLoading("")
                    presenter.verifyAndChange(email, code)
                }
            })
        }
        view.findViewById<ImageButton>(R.id.ib_exit)?.setOnClickListener { activity?.finish() }
        view.findViewById<TextView>(R.id.tv_old_phone)?.text = email
    }

    override fun submitChange() {
        hideLoading()
        // The host must be EmailBindChangeActivity, because the cast is unchecked.
        val act = activity as EmailBindChangeActivity
        val email = SessionManager.currentUser().emailAccountName
        // The code is read from the input again at this moment and handed to step 2 along with the
        // email.
        act.showStep(2, email, verifyHelper?.getCode())
    }

    override fun onBackPressed(): Boolean { activity?.finish(); return true }

    override fun showError(error: String) { hideLoading(); ToastHelper.showToast(activity, error) }

    /**
     * Sending starts a 60-second countdown. A failed send resets it instead, so the user can
     * request again.
     */
    override fun onCodeSent(email: String, type: Int) { hideLoading(); verifyHelper?.startCountdown(60) }

    override fun onCodeSendFailed(email: String, type: Int, error: String) {
        hideLoading(); verifyHelper?.resetCountdown(); ToastHelper.showToast(activity, error)
    }

    override fun onComplete() {}
}
