/*
 * Runs an email-plus-verification-code login screen that first tries a silent auto-login with the
 * stored last token, keeping the form hidden until that attempt fails or is skipped. Clicks are
 * routed through companion-object handlers to EmailCodeLoginPresenter. Its callbacks dismiss the
 * loading indicator, show toasts, drive the send-code countdown and report outcomes to SDKImpl.
 * The back callback is registered only when the form becomes visible. A success or cancel result
 * is reported before the activity finishes.
 */
package com.torrora.android.sdk.login.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import com.game.payment.ActionListener
import com.game.payment.EmailCodeLoginPresenter
import com.game.payment.EmailInputHelper
import com.game.payment.LoginInfoStore
import com.game.payment.SendCodeButtonTimer
import com.game.payment.ToastHelper
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.mvp.MvpBaseActivity

class EmailCodeLoginActivity : MvpBaseActivity<EmailCodeLoginPresenter>(), EmailCodeLoginPresenter.Callback {

	private var rootView: View? = null
	/**
	 * Stays null when the layout has no et_email field; both click handlers then see an empty
	 * email and do nothing.
	 */
	private var emailView: EmailInputHelper? = null
	private var codeEditText: EditText? = null
	private var clearCodeButton: ImageView? = null
	private var loginButton: Button? = null
	private var sendCodeButton: Button? = null
	private var sendCodeTimer: SendCodeButtonTimer? = null

	private fun initViews() {
		rootView = findViewById(R.id.root_view)
		val editEmail = findViewById<EditText>(R.id.et_email)
		// The helper is built from the content root, not from editEmail; this lookup only decides
		// whether to create it.
		if (editEmail != null){
			emailView = EmailInputHelper(findViewById(android.R.id.content),this)
		}
		codeEditText = findViewById<EditText>(R.id.et_code)
		clearCodeButton = findViewById<ImageView>(R.id.iv_code_clear)
		loginButton = findViewById<Button>(R.id.btn_login)
		val btnSendCode = findViewById<Button>(R.id.btn_code_send)
		// Without this button no timer exists, and onSendCodeClick is reached only through the
		// timer's listener.
		if (btnSendCode != null) {
			sendCodeTimer = SendCodeButtonTimer(btnSendCode, ActionListener {
				onSendCodeClick(this)
			})
		}
		sendCodeButton = btnSendCode
		clearCodeButton?.setOnClickListener {
			onClearClick(this)
		}
		codeEditText?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(s: Editable?) {
				// Shows the clear icon whenever the code field holds text and hides it once the
				// field is emptied.
				if("" != s?.toString()){
					clearCodeButton?.visibility = View.VISIBLE
				}else{
					clearCodeButton?.visibility = View.GONE
				}
			}
		})
		loginButton?.setOnClickListener {
			onLoginClick(this)
		}
	}

	override fun createPresenter(): EmailCodeLoginPresenter {
		return EmailCodeLoginPresenter(this)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.gs_act_email_code_login)
		initViews()
		// Hidden before the auto-login check so the form does not appear while a stored token is
		// being tried.
		rootView?.visibility = View.GONE
		// Auto-login runs only when the init setting allows it and a non-empty last token is
		// stored.
		if (!SDKImpl.getInstance().getInitSetting().noAutoLogin()) {
			val lastLoginInfo = LoginInfoStore.getLastLoginInfo()
			if (!TextUtils.isEmpty(lastLoginInfo.lastAuthToken)) {
				showLoading()
				presenter.autoLogin(lastLoginInfo.lastAuthToken, lastLoginInfo.lastOpenType)
				// Returning here skips the back callback, so pressing back while auto-login runs
				// does not report a cancel; onLoginPageError registers it with the form.
				return
			}
		}

		onBackPressedDispatcher.addCallback(this, backCallback)
		rootView?.visibility = View.VISIBLE
	}

	/**
	 * Enabled from construction, but it takes effect only after being added to the dispatcher in
	 * onCreate or onLoginPageError.
	 */
	private val backCallback = object: OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			SDKImpl.getInstance().notifyLoginResult(
				QGUserHolder().apply {
					setStateCode(2) // cancel
				}
			)
			finish()
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		sendCodeTimer?.release()
	}

	/**
	 * This reveals the form hidden in onCreate, with its back callback, so the user can log in
	 * manually or cancel.
	 */
	override fun onLoginPageError(msg: String) {
		onBackPressedDispatcher.addCallback(this, backCallback)
		rootView?.visibility = View.VISIBLE
	}

	override fun onSendCodeFailure(email: String, sendType: Int, error: String) {
		dismissLoading()
		ToastHelper.showToast(this, error)
		// A failed send resets the countdown instead of letting it run.
		sendCodeTimer?.reset()
	}

	override fun onSendCodeSuccess(email: String, sendType: Int) {
		dismissLoading()
		ToastHelper.showToastResource(this, R.string.gs_common_msg_send_code_successful)
		// The countdown starts only after the presenter confirms the send; the button label string
		// is handed to the timer.
		sendCodeTimer?.startCountdown(getString(R.string.gs_common_btn_send_code))
	}

	override fun onLoginSuccess() {
		dismissLoading()
		SDKImpl.getInstance().notifyLoginResult(
			QGUserHolder().apply {
				setStateCode(1) // success
			}
		)
		finish()
	}

	/**
	 * Leaves the form open for another attempt and reports no result to SDKImpl.
	 */
	override fun onLoginFailure(msg: String) {
		dismissLoading()
		ToastHelper.showToast(this, msg)
	}


	companion object {

		/**
		 * An empty email does nothing; EmailInputHelper.getEmail decides what counts as empty. The
		 * send type 6 is passed through unchanged.
		 */
		private fun onSendCodeClick(activity: EmailCodeLoginActivity) {
			val email = activity.emailView?.getEmail() ?: ""
			if (email.isNotEmpty()) {
				activity.showLoading()
				activity.presenter.sendCode(email, 6)
			}
		}

		private fun onClearClick(activity: EmailCodeLoginActivity) {
			activity.codeEditText?.setText("")
		}

		private fun onLoginClick(activity: EmailCodeLoginActivity) {
			Log.d("GSEmailCodeLogin", "setOnClickListener")
			val email = activity.emailView?.getEmail() ?: ""
			if (email.isEmpty()) {
				Log.d("GSEmailCodeLogin", "email.isEmpty")
				return
			}
			val code = activity.codeEditText?.text.toString()
			if (code.isEmpty()) {
				ToastHelper.showToastResource(activity, R.string.gs_common_error_code_empty)
				Log.d("GSEmailCodeLogin", "code.isEmpty")
				return
			}
			Log.d("GSEmailCodeLogin", "emailCodeLogin")
			// The loading indicator stays up until onLoginSuccess or onLoginFailure dismisses it.
			activity.showLoading()
			activity.presenter.emailCodeLogin(email, code)
		}
	}
}
