/*
 * Keeps the logged-in user and the init flag, and persists login data: a login reply becomes the
 * session, the last-login record in SharedPreferences and a history entry. autoLogin posts a saved
 * token to the server and on success goes through saveLoginData, so all three refresh together.
 * ConfigHolder holds the settings from the init reply. The top-level functions are thin
 * SharedPreferences helpers used by the stores below.
 */
package com.game.payment

import android.content.Context
import com.google.gson.Gson
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.innerbean.HistoryLoginInfo
import com.torrora.android.sdk.innerbean.LastLoginInfo
import com.torrora.android.sdk.model.ThirdInfoManager
import org.json.JSONObject

/** The logged-in account and the init state. */
object SessionManager {
    @JvmStatic
    val instance: SessionManager
        get() = this
    private var user: QGUserData? = null
    var initialized = false

    fun userData() = user

    fun currentUserData() = user

    /**
     * When logged out this returns a new blank QGUserData, so callers never get null.
     */
    fun currentUser() = user ?: QGUserData()

    /** The session token, which the bind callbacks pass on. */
    fun currentBindInfo() = user?.token

    fun isInitialized() = initialized

    fun config() = ConfigHolder.instance

    fun appConfig() = ConfigHolder.instance

    /** Takes the user JSON of a login reply as the session, saving it as the last login and in the history. */
    fun saveLoginData(json: String, openType: String) {
        // Gson fills the user from the data string of the reply.
        val u = Gson().fromJson(json, QGUserData::class.java)
        user = u
        LoginInfoStore.save(LoginInfoStore.getLastLoginInfo().apply {
            authLogin = true
            lastOpenType = openType
            lastAuthToken = u.token
            lastUserName = u.userName ?: ""
            // The uid joins the history list only once; a repeat login does not add it again.
            if (!historyAccount.contains(u.uid)) historyAccount.add(u.uid)
        })
        ThirdInfoManager.saveHistoryLoginInfo(HistoryLoginInfo(u.uid, u.userName, u.token, openType, System.currentTimeMillis(), null, null, null))
    }

    /** Logs in again with a saved token, refreshing the session. */
    fun autoLogin(token: String, openType: String, callback: ApiCallback<JSONObject>? = null) {
        // A failure is logged as a report before the optional callback hears of it.
        ApiRequester.post("/v1/auth/autoLogin", mapOf("authToken" to token, "openType" to openType), apiCallback({
            LanguageStore.report("auto login failed", it.msg)
            callback?.onFailed(it)
        }) {
            saveLoginData(it.optString("data"), openType)
            callback?.onSuccess(it)
        })
    }

    /**
     * Clears the session and the saved token but keeps the last login type, user name and history.
     */
    fun logout() {
        user = null
        LoginInfoStore.save(LoginInfoStore.getLastLoginInfo().apply {
            authLogin = false
            lastAuthToken = ""
        })
    }
}

object UserInfoHolder {
    fun currentUser() = SessionManager.userData()
}

class ConfigHolder {
    var showLogo = false
    var isEnabled = false
    var useGooglePrice = false
    var checkGoogleCurrency = false
    var sandboxPay = false
    var showAgreement = false
    var productConfig = ProductConfig()

    fun showLoginServicesAndPrivacyPolicy() = showAgreement

    class ProductConfig {
        var guestShowBind = false
        var isSingleGame = false
        var adZhifuSwt = false
    }

    /**
     * instance is a var, so the whole settings object can be replaced; get and config read
     * whichever is current.
     */
    companion object {
        /** Filled from the init reply. */
        @JvmStatic
        var instance = ConfigHolder()

        @JvmStatic
        fun get() = instance
    }
}

fun config() = ConfigHolder.instance

/**
 * MODE_PRIVATE keeps the file to this app.
 */
private fun prefs(context: Context, file: String) = context.getSharedPreferences(file, Context.MODE_PRIVATE)

fun getString(context: Context, file: String, key: String, defValue: String?): String? = prefs(context, file).getString(key, defValue)

fun putString(context: Context, file: String, key: String, value: String?) = prefs(context, file).edit().putString(key, value).apply()

/** A modifiable copy of the stored set. */
fun getStringSet(context: Context, file: String, key: String, defValue: MutableSet<String>): MutableSet<String> =
    LinkedHashSet(prefs(context, file).getStringSet(key, defValue) ?: defValue)

fun putStringSet(context: Context, file: String, key: String, value: Set<String>) = prefs(context, file).edit().putStringSet(key, value).apply()

fun remove(context: Context, file: String, key: String) = prefs(context, file).edit().remove(key).apply()

object LoginInfoStore {
    // With nothing saved yet, this returns a fresh LastLoginInfo.
    fun getLastLoginInfo(): LastLoginInfo =
        getString(SDKImpl.getInstance().context, "QG_Login", "last_login", null)?.let { Gson().fromJson(it, LastLoginInfo::class.java) } ?: LastLoginInfo()

    fun save(info: LastLoginInfo) = putString(SDKImpl.getInstance().context, "QG_Login", "last_login", info.toString())
}

object LanguageStore {
    /**
     * Returns an empty string when no language is stored.
     */
    fun get(): String = getString(SDKImpl.getInstance().context, "gs_common_prefs", "app_language", "") ?: ""

    fun report(title: String, detail: String) = android.util.Log.w("GSReport", "$title: $detail")
}

object AgreementStore {
    /**
     * Returns false until setAgreed stores a value.
     */
    fun isAgreed(context: Context) = prefs(context, "gs_common_prefs").getBoolean("agreement", false)

    fun setAgreed(context: Context, agreed: Boolean) = prefs(context, "gs_common_prefs").edit().putBoolean("agreement", agreed).apply()
}
