/*
 * Entry points a game calls, each handing work to SDKImpl, the shared session, config and order
 * stores, or an SDK screen. init must run first. It stores the game's SDKCallback, registers
 * SDKImpl for EventBus events, and fills ConfigHolder, the purchase key and the initialized flag
 * from the server's reply before reporting success. pay stores the payment callback and current
 * order before opening the billing screen, which reports through that callback. Lifecycle calls
 * keep SDKImpl's current activity up to date, and onActivityResult passes bind results on to
 * AccountBindHelper.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.game.payment.AccountBindHelper
import com.game.payment.ApiRequester
import com.game.payment.apiCallback
import com.game.payment.ConfigHolder
import com.game.payment.GsiLoginActions
import com.game.payment.OrderStore
import com.game.payment.PurchaseVerifier
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.game.payment.putString
import com.google.gson.Gson
import com.torrora.android.sdk.bean.QGOrderInfo
import com.torrora.android.sdk.bean.QGRoleInfo
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.http.bean.InitData
import com.torrora.android.sdk.login.activity.EmailCodeLoginActivity
import com.torrora.android.sdk.model.QGUserHolder
import com.torrora.android.sdk.pay.google.activity.GoogleBillingV5Activity
import org.greenrobot.eventbus.EventBus

/**
 * The SDK's facade for games: init, login, pay, role reports, the floating menu button and the
 * activity lifecycle.
 */
class QuickGameManager private constructor() {

    interface SDKCallback {
        fun onInitFinished(isSuccess: Boolean, msg: String)
        fun onLoginFinished(loginData: QGUserData?, holder: QGUserHolder)
        fun onLogout()
        fun onGooglePlaySub(purchaseInfo: String?, orderId: String?, isSuccess: Boolean, isBack: Boolean)
    }

    /**
     * Set per payment by pay and read back through SDKImpl.payCallback(); a later pay replaces the
     * earlier callback.
     */
    interface QGPaymentCallback {
        fun onPayFailed(orderInfo: String?, productCode: String?, msg: String?)
        fun onPaySuccess(sdkOrderId: String?, productCode: String?, developInfo: String?, status: String?)
        fun onPayCancel(orderInfo: String?, productCode: String?, msg: String?)
    }

    fun interface CustomerServiceCallback {
        fun onCustomerServiceClicked()
    }

    private var floatView: View? = null

    fun init(activity: Activity, productCode: String, callback: SDKCallback) {
        SDKImpl.instance.setActivity(activity)
        ServiceManager.gameCallback = callback
        // EventBus rejects registering the same subscriber twice, so a repeated init checks first;
        // SDKImpl must be registered for its OpenEvent handler to run.
        if (!EventBus.getDefault().isRegistered(SDKImpl.instance)) EventBus.getDefault().register(SDKImpl.instance)
        // On a failed request only onInitFinished(false, msg) runs, so ConfigHolder, the public
        // key and the initialized flag keep their old values.
        ApiRequester.post("/v1/sdk/init", mapOf("productCode" to productCode), apiCallback({ callback.onInitFinished(false, it.msg) }) {
            val data = it.getJSONObject("data")
            ConfigHolder.instance = Gson().fromJson(data.toString(), ConfigHolder::class.java)
            // A reply without showEmailLogin counts as true; without helpUrl, optString gives an
            // empty string.
            InitData.showEmailLogin = data.optBoolean("showEmailLogin", true)
            SDKImpl.helpUrl = data.optString("helpUrl")
            val publicKey = data.optString("publicKey")
            PurchaseVerifier.setPublicKey(publicKey)
            // The key is both handed to PurchaseVerifier for this process and saved to the
            // QG_Purchase preferences.
            putString(activity, "QG_Purchase", "public_key", publicKey)
            // Set before onInitFinished(true), so the game's callback already sees an initialized
            // session.
            SessionManager.initialized = true
            callback.onInitFinished(true, "")
        })
    }

    fun login(activity: Activity) {
        // Only opens the e-mail code login screen; no login result comes back from this call.
        activity.startActivity(Intent(activity, EmailCodeLoginActivity::class.java))
    }

    fun logout(activity: Activity) {
        SDKImpl.instance.logout(activity)
    }

    /** The role goes with the order to the server as its tag. */
    fun pay(activity: Activity, order: QGOrderInfo, role: QGRoleInfo, callback: QGPaymentCallback) {
        // Stored before the billing screen opens, so that screen finds the callback when it
        // reports.
        SDKImpl.instance.payCallback = callback
        OrderStore.setCurrentOrder(order, Gson().toJson(role))
        GoogleBillingV5Activity.launch(activity)
    }

    /** type: "1" create role, "2" login role, "3" level up. */
    fun submitRoleInfo(role: QGRoleInfo, type: String) {
        // With no session user the uid is sent as an empty string.
        val params = mapOf(
            "uid" to (SessionManager.userData()?.uid ?: ""), "roleId" to role.roleId, "roleName" to role.roleName,
            "roleLevel" to role.roleLevel, "serverId" to role.serverId, "serverName" to role.serverName,
            "vipLevel" to role.vipLevel, "type" to type,
        )
        // A failed report is only logged; the game gets no callback either way.
        ApiRequester.post("/v1/user/submitRole", params, apiCallback({ Log.w(TAG, "role report failed: $it") }) { Log.d(TAG, "role reported: $type") })
    }

    fun showFloatView(activity: Activity) {
        // Removing any earlier button first keeps a single button, even when called again on
        // another activity.
        closeFloatView(activity)
        floatView = Button(activity).apply {
            text = activity.getString(R.string.qg_float_menu)
            setOnClickListener { GsiLoginActions.Navigator.showUserMenu(SDKImpl.instance, activity) }
            // The content frame is a FrameLayout, so these params with START|CENTER_VERTICAL pin
            // the button to the left edge, centred vertically.
            activity.findViewById<ViewGroup>(android.R.id.content).addView(
                this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL)
            )
        }
    }

    fun closeFloatView(activity: Activity) {
        // Detaches from whatever parent the button has, so it works even if the given activity did
        // not show it; with no button it does nothing.
        floatView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        floatView = null
    }

    fun setCustomerServiceCallback(callback: CustomerServiceCallback) {
        ServiceManager.serviceCallback = callback
    }

    fun enterUserCenter(activity: Activity?) {
        GsiLoginActions.Navigator.openUserCenter(SDKImpl.instance, activity)
    }

    /**
     * onCreate, onStart and onResume all refresh SDKImpl's activity, so it follows whichever
     * activity comes to the front.
     */
    fun onCreate(activity: Activity) = SDKImpl.instance.setActivity(activity)

    fun onStart(activity: Activity) = SDKImpl.instance.setActivity(activity)

    fun onResume(activity: Activity) = SDKImpl.instance.setActivity(activity)

    fun onPause(activity: Activity) = Log.d(TAG, "onPause")

    fun onStop(activity: Activity) = Log.d(TAG, "onStop")

    fun onDestroy(activity: Activity) = closeFloatView(activity)

    /** Routes the results of the bind screens to AccountBindHelper. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes fall through without effect, so a game may forward every result
        // here.
        when (requestCode) {
            REQUEST_BIND -> AccountBindHelper.onBindActivityResult(resultCode, data)
            REQUEST_UNBIND -> AccountBindHelper.onUnbindActivityResult(resultCode, data)
        }
    }

    companion object {
        private const val TAG = "QuickGameManager"
        const val REQUEST_BIND = 10001
        const val REQUEST_UNBIND = 10002
        /**
         * Created with the companion object; getInstance always returns this same instance.
         */
        private val instance = QuickGameManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
