/*
 * A screen with no layout drives the third-party account flow. onCreate signs in through
 * PlayGamesManager, and the LoginCallback answer picks the server call by the mode extra. Bind and
 * unbind save the returned login data and finish with RESULT_OK; a check reports the bound state
 * and uid to ServiceManager. Failures from sign-in or from the server all end in finishWith, which
 * reports according to the mode.
 */
package com.torrora.android.sdk.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.game.payment.ApiRequester
import com.game.payment.LoginCallback
import com.game.payment.PlayGamesManager
import com.game.payment.SdkErrorException
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.game.payment.apiCallback
import com.torrora.android.sdk.QuickGameManager

/**
 * The third-party account flow: signs in to the third party ("17" Play Games; other types are
 * unsupported), then binds, unbinds or checks that account on the server. Bind and unbind results
 * go to the starting activity for AccountBindHelper; a check result goes to ServiceManager.
 */
class ThirdBindV1Activity : FragmentActivity(), LoginCallback {
    /**
     * Both read the start intent on each access; missing extras give an empty type and BIND.
     */
    private val openType get() = intent.getStringExtra("loginType") ?: ""
    private val mode get() = intent.getIntExtra("mode", BIND)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other type fails at once with error code -1, without a sign-in.
        if (openType == "17") PlayGamesManager.signIn(this, this) else onLoginFailed(openType, "unsupported open type $openType")
    }

    /**
     * Within this method openType is the parameter from the sign-in, not the intent extra.
     */
    override fun onLoginSuccess(thirdUid: String, thirdName: String, accessToken: String, extra: String, openType: String) {
        val uid = SessionManager.currentUser().uid
        val fail = { e: SdkErrorException -> finishWith(e.code, e.msg) }
        when (mode) {
            CHECK -> ApiRequester.post("/v1/auth/checkThirdBind", mapOf("openType" to openType, "thirdUid" to thirdUid), apiCallback(fail) {
                val data = it.getJSONObject("data")
                ServiceManager.onCheckResult(if (data.optBoolean("isBind")) 1 else 0, data.optString("uid"))
                finish()
            })
            else -> {
                // Any mode other than CHECK and BIND, including UNBIND, takes the unbind path.
                val path = if (mode == BIND) "/v1/auth/bindThird" else "/v1/auth/unbindThird"
                val params = mapOf("uid" to uid, "openType" to openType, "thirdUid" to thirdUid, "thirdName" to thirdName)
                ApiRequester.post(path, params, apiCallback(fail) {
                    // The session keeps its own login type; only its data is replaced by the
                    // server's reply.
                    SessionManager.saveLoginData(it.optString("data"), SessionManager.currentUser().openType)
                    setResult(RESULT_OK, Intent().putExtra("loginType", openType).putExtra("bindAccountName", thirdName))
                    finish()
                })
            }
        }
    }

    override fun onLoginFailed(openType: String, msg: String?) = finishWith(-1, msg ?: "")

    private fun finishWith(code: Int, msg: String) {
        // A check has no caller waiting for a result, so it reports -1 to ServiceManager; bind and
        // unbind return result code -100, which is neither RESULT_OK nor RESULT_CANCELED, with the
        // error in extras.
        if (mode == CHECK) ServiceManager.onCheckResult(-1, msg)
        else setResult(-100, Intent().putExtra("loginType", openType).putExtra("error_code", code).putExtra("error", msg))
        finish()
    }

    companion object {
        const val BIND = 0
        const val UNBIND = 1
        const val CHECK = 2

        fun start(activity: Activity, openType: String, mode: Int) {
            val intent = Intent(activity, ThirdBindV1Activity::class.java).putExtra("loginType", openType).putExtra("mode", mode)
            // Only bind and unbind are started for a result, under the request codes that
            // QuickGameManager.onActivityResult routes.
            if (mode == CHECK) activity.startActivity(intent)
            else activity.startActivityForResult(intent, if (mode == BIND) QuickGameManager.REQUEST_BIND else QuickGameManager.REQUEST_UNBIND)
        }
    }
}
