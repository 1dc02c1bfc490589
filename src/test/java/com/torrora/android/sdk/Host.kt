package com.torrora.android.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.game.payment.ApiRequester
import com.game.payment.OrderStore
import com.game.payment.SessionManager
import com.nirvana.android.ActivityManager
import com.nirvana.channel.ConfigHelper
import com.rensarix.game.MainAgent
import com.torrora.android.sdk.bean.QGOrderInfo
import com.torrora.android.sdk.login.activity.EmailCodeLoginActivity
import com.torrora.android.sdk.pay.google.activity.GoogleBillingV5Activity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.SdkServer

/** A plain game activity that forwards its lifecycle to MainAgent, as the game framework does. */
class GameActivity : Activity() {
    lateinit var agent: MainAgent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityManager.setActivity(this)
        agent = MainAgent()
        agent.onCreate(savedInstanceState)
    }

    override fun onStart() = super.onStart().also { agent.onStart() }
    override fun onResume() = super.onResume().also { agent.onResume() }
    override fun onPause() = super.onPause().also { agent.onPause() }
    override fun onStop() = super.onStop().also { agent.onStop() }
    override fun onDestroy() = super.onDestroy().also { agent.onDestroy() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        agent.onActivityResult(requestCode, resultCode, data)
    }
}

/** The host's part shared by the tests and the example: server stand-in, settings, catalogue, game activity. */
object Host {
    lateinit var server: SdkServer
    val calls = mutableListOf<String>()

    /** Starts the server stand-in and the game; MainAgent.onCreate runs the SDK's init against [baseUrl]. */
    fun start(baseUrl: String? = null): GameActivity {
        server = SdkServer.start(0)
        ApiRequester.baseUrl = baseUrl ?: server.baseUrl()
        ConfigHelper.configs.putAll(mapOf("app_id" to "1001", "channel_sdk_debug" to "true", "YYLogLevel" to "1"))
        BillingClient.catalogue.clear()
        BillingClient.catalogue.add(ProductDetails("""{"productId":"com.nezha.7","type":"inapp","title":"Gems","description":"70 gems",
            "oneTimePurchaseOfferDetails":{"formattedPrice":"₩1,100","priceAmountMicros":1100000000,"priceCurrencyCode":"KRW"}}"""))
        calls.clear()
        return Robolectric.buildActivity(GameActivity::class.java).setup().get()
    }

    /** The game after MainAgent.initialize and the SDK's init. */
    fun started(): GameActivity = start().also {
        it.agent.initialize()
        waitFor { SessionManager.isInitialized() }
    }

    /** The game with a player logged in by e-mail code. */
    fun loggedIn(email: String = "player@example.com"): GameActivity = started().also { game ->
        logIn(game, email)
        waitFor { game.agent.events.any { it.startsWith("login") } }
    }

    /** Hands the result [screen] set to the activity that started it for a result. */
    fun result(screen: Activity, host: Activity) =
        shadowOf(host).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

    /** Runs the main looper until [done], while replies arrive from the server's threads. */
    fun waitFor(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** The next activity [from] started, created and shown, or only created, its posted tasks not yet run. */
    fun <T : Activity> next(from: Activity, type: Class<T>, shown: Boolean = true): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "started ${intent.component}" }
        return Robolectric.buildActivity(type, intent).run { if (shown) setup() else create() }.get()
    }

    /** Logs in through the e-mail-code form as a player does; returns the form. */
    fun logIn(game: GameActivity, email: String, code: (String?) -> String? = { it }): EmailCodeLoginActivity {
        game.agent.login("")
        val form = next(game, EmailCodeLoginActivity::class.java)
        form.findViewById<EditText>(R.id.et_email).setText(email)
        form.findViewById<View>(R.id.btn_code_send).performClick()
        waitFor { server.lastCode(email) != null && form.findViewById<View>(R.id.btn_code_send).isEnabled.not() }
        form.findViewById<EditText>(R.id.et_code).setText(code(server.lastCode(email)))
        form.findViewById<View>(R.id.btn_login).performClick()
        return form
    }

    /** MainAgent.pay as the game calls it, then [set] on the order it made; runs the billing screen it starts, recording the payment callbacks. */
    fun pay(game: GameActivity, orderId: String, shown: Boolean = true, set: QGOrderInfo.() -> Unit = {}): GoogleBillingV5Activity {
        game.agent.pay(USER_INFO, orderId, "Gems", 1100.0)
        OrderStore.currentOrder().set()
        recordPayments()
        return next(game, GoogleBillingV5Activity::class.java, shown)
    }

    const val ROLE = """{"RoleID":"r1","RoleLevel":"10","RoleName":"Hero","ZoneID":"1","ZoneName":"S1","VIP":"2","CreateTime":"0","UserID":"u1","GuildName":"g"}"""
    private const val USER_INFO = """{"ProductDesc":"70 gems","ZoneID":"1","RoleLevel":"10","RoleName":"Hero","ZoneName":"S1","ProductName":"Gems",
        "RoleID":"r1","VIP":"2","UserID":"u1","Ratio":10,"GuildName":"g"}"""

    /** Records the game's payment callback calls in [calls], then passes them on. */
    private fun recordPayments() {
        val game = SDKImpl.instance.payCallback ?: return
        SDKImpl.instance.payCallback = object : QuickGameManager.QGPaymentCallback {
            override fun onPayFailed(orderInfo: String?, productCode: String?, msg: String?) =
                game.onPayFailed(orderInfo, productCode, msg).also { calls.add("onPayFailed $orderInfo $productCode $msg") }
            override fun onPaySuccess(skdOrderId: String?, productCode: String?, developInfo: String?, status: String?) =
                game.onPaySuccess(skdOrderId, productCode, developInfo, status).also { calls.add("onPaySuccess $skdOrderId $productCode $developInfo") }
            override fun onPayCancel(orderInfo: String?, productCode: String?, msg: String?) =
                game.onPayCancel(orderInfo, productCode, msg).also { calls.add("onPayCancel $orderInfo $productCode $msg") }
        }
    }

    fun latestToast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()
}
