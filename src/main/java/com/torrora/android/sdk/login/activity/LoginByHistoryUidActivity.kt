/*
 * Logs in silently as a previously used account, chosen by the "uid" intent extra, showing only a
 * loading indicator. The stored record is looked up through ThirdInfoManager, and its token and
 * open type are handed to HistoryLoginPresenter. Success reports state code 1. A missing uid, a
 * missing record or onLoginError reports code 3. In each of these cases the activity then
 * finishes.
 */
package com.torrora.android.sdk.login.activity

import android.os.Bundle
import android.util.Log
import com.game.payment.HistoryLoginPresenter
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.model.ThirdInfoManager
import com.torrora.android.sdk.mvp.MvpBaseActivity

class LoginByHistoryUidActivity : MvpBaseActivity<HistoryLoginPresenter>(), HistoryLoginPresenter.Callback {

	private val TAG = "GSLoginByUidAct"

	override fun onAutoLoginError(msg: String) {}

	override fun createPresenter(): HistoryLoginPresenter {
		return HistoryLoginPresenter(this)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		showLoading("")
		// A missing extra fails at once instead of attempting a login.
		val uid = intent.getStringExtra("uid")
		if (uid != null) {
			val localInfo = ThirdInfoManager.getHistoryLoginInfo(uid)
			if (localInfo != null) {
				presenter.autoLogin(localInfo.authToken, localInfo.openType)
			} else {
				finishWithLoginFailure("local login info is null")
			}
		} else {
			finishWithLoginFailure("uid is null")
		}
	}

	override fun onAutoLoginNone() {}

	override fun onAutoLoginSuccess() {
		Log.d(TAG, "onAutoLoginSuccess")
		dismissLoading()
		SDKImpl.getInstance().notifyLoginResult(
			QGUserHolder().apply {
				setStateCode(1) // success
			}
		)
		finish()
	}

	override fun onLoginError(msg: String) {
		finishWithLoginFailure(msg)
	}

	/**
	 * Shared failure exit: dismisses loading, reports state code 3 with the message, and finishes,
	 * so the caller receives a result for each failure routed here.
	 */
	private fun finishWithLoginFailure(msg: String) {
		Log.d(TAG, "finishWithLoginFailure: message=$msg")
		dismissLoading()
		SDKImpl.getInstance().notifyLoginResult(
			QGUserHolder().apply {
				setStateCode(3) // failureCode
				setMsg(msg)
			}
		)
		finish()
	}

}
