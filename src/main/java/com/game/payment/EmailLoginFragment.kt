/*
 * Builds an email-and-password login screen: onCreateView inflates the layout, then runs
 * bindViews, bindClickListeners and setupAgreementSection in that order. The agreement checkbox
 * gates the forgot, register and login clicks through validateAgreement. When the agreement
 * section is hidden, the box is forced checked so those clicks pass. Accepted actions are
 * forwarded to the listener returned by getLoginListener rather than handled here.
 */
package com.game.payment

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.http.bean.InitData

class EmailLoginFragment : BaseLoginFragment() {

    private var loginButton: TextView? = null
    private var forgotView: TextView? = null
    private var registerView: TextView? = null
    private var agreementLayout: LinearLayout? = null
    private var agreeCheckBox: CheckBox? = null
    private var clauseView: TextView? = null
    private var titleView: TextView? = null
    private var logoView: ImageView? = null
    private var formView: LoginFormView? = null
    private var forgotRegisterLayout: LinearLayout? = null
    private var emailPasswordLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Log.d("GSLoginFragment", "onCreateView")
        // bindViews must run first because the other two steps read the fields it sets; on null
        // fields their safe calls would silently do nothing.
        val view: View = inflater.inflate(R.layout.hw_fragment_email_login, container, false)
        bindViews(view)
        bindClickListeners()
        setupAgreementSection()
        return view
    }

    private fun bindViews(view: View) {
        formView = LoginFormView(requireActivity(), view)
        logoView = view.findViewById(R.id.iv_login_logo)
        titleView = view.findViewById(R.id.tv_title)
        forgotView = view.findViewById(R.id.tv_forgot)
        registerView = view.findViewById(R.id.tv_register)
        loginButton = view.findViewById(R.id.btn_login)
        emailPasswordLayout = view.findViewById(R.id.email_password_layout)
        forgotRegisterLayout = view.findViewById(R.id.ll_forgot_regist)
        clauseView = view.findViewById(R.id.tv_clause_content)
        agreeCheckBox = view.findViewById(R.id.cb_agree)
        agreementLayout = view.findViewById(R.id.ll_agreement)

        view.findViewById<View>(R.id.ib_exit)?.setOnClickListener { onBackClick() }

        // getIdentifier looks up the drawable by name at runtime and returns 0 when the package
        // has none, so the layout's own background is then kept.
        val loginBackgroundId = resources.getIdentifier("bg_login_hw", "drawable", requireActivity().packageName)
        if (loginBackgroundId != 0) {
            view.findViewById<FrameLayout>(R.id.frame_login)?.setBackgroundResource(loginBackgroundId)
        }
        // With email login off, the fields, the forgot/register row and the login button are
        // hidden. The automatic background, if present, replaces the login background set just
        // above because it is applied second.
        if (!InitData.showEmailLogin) {
            emailPasswordLayout?.visibility = View.GONE
            forgotRegisterLayout?.visibility = View.GONE
            loginButton?.visibility = View.GONE
            val automaticBackgroundId = resources.getIdentifier("bg_automatic_hw", "drawable", requireActivity().packageName)
            if (automaticBackgroundId != 0) {
                view.findViewById<FrameLayout>(R.id.frame_login)?.setBackgroundResource(automaticBackgroundId)
            }
        }
        // Logo and title are exclusive: showLogo true shows the logo and hides the title, false
        // does the reverse.
        logoView?.visibility = if (ConfigHolder.instance.showLogo)  View.VISIBLE else View.GONE
        titleView?.visibility = if (ConfigHolder.instance.showLogo)  View.GONE else View.VISIBLE
    }

    private fun bindClickListeners() {
        forgotView?.setOnClickListener { v -> onForgotClick(v) }
        registerView?.setOnClickListener { v -> onRegisterClick(v) }
        loginButton?.setOnClickListener(ClickListenerWrapper { v -> onLoginClick(v) })
    }

    private fun onBackClick() {
        onBackPressed()
    }

    private fun onForgotClick(v: View) {
        if (!validateAgreement()) {
            getLoginListener()?.onForgotPassword()
        }
    }

    private fun onRegisterClick(v: View) {
        if (!validateAgreement()) {
            getLoginListener()?.onRegister()
        }
    }

    private fun onLoginClick(v: View) {
        if (!validateAgreement()) {
            val email = formView?.getEmail()
            val password = formView?.getPassword()
            // TextUtils.isEmpty treats null as empty, so the !! below cannot throw. If either
            // field is blank, nothing happens and no message is shown.
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                getLoginListener()?.onEmailLogin(email!!, password!!)
            }
        }
    }

    // Returns true when the agreement is shown unchecked, blocking the action
    private fun validateAgreement(): Boolean {
        // A checkbox missing from the layout is null and never blocks an action.
        if (agreeCheckBox != null && !agreeCheckBox!!.isChecked) {
            ToastHelper.showToast(activity, SDKImpl.getInstance().context.getString(R.string.sdk_agreement_content3))
            return true
        }
        return false
    }

    private fun setupAgreementSection() {
        LoginTracker.trackPageShown()
        if (SDKImpl.getInstance().config.showLoginServicesAndPrivacyPolicy()) {
            agreementLayout?.visibility = View.VISIBLE
            ClauseTextHelper.bind(requireActivity(), clauseView)
            // The saved choice is restored, so a previous agreement carries over to this screen.
            agreeCheckBox?.isChecked = AgreementStore.isAgreed(requireContext())
        } else {
            agreementLayout?.visibility = View.GONE
            // Forced true so validateAgreement lets every action through while the agreement is
            // not displayed.
            agreeCheckBox?.isChecked = true
        }
        // The listener is attached after the initial isChecked is set, so neither restoring the
        // saved value nor forcing true is written back to AgreementStore. Only user toggles are
        // persisted.
        agreeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            onAgreeChanged(isChecked)
        }
    }

    private fun onAgreeChanged(isChecked: Boolean) {
        AgreementStore.setAgreed(requireContext(), isChecked)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: InviteCodeEvent) {
        if ("action.login_failed" == event.action) {
        }
    }

    override fun onStop() {
        Log.d("GSLoginFragment", "onStop")
        // The form view is released whenever the fragment stops.
        formView?.release()
        super.onStop()
    }

    override fun onBackPressed(): Boolean {
        // Returns true to report the back press as handled. If fragmentManager is null, nothing is
        // popped but true is still returned.
        fragmentManager?.popBackStack()
        return true
    }
}
