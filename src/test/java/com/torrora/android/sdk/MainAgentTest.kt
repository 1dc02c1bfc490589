/*
 * Runs init, login, logout, payment and role reports through MainAgent as the game activity drives
 * it. The tests check the agent's events list, the orders and role reports recorded by
 * Host.server, and the payment callbacks Host records in Host.calls. Each test starts through
 * Host.started or Host.loggedIn, which keep the activity in game. tearDown clears BillingClient's
 * purchase maker and owned list and stops the server, because that billing state is shared across
 * tests.
 */
package com.torrora.android.sdk

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.game.payment.ConfigHolder
import com.game.payment.LoginInfoStore
import com.game.payment.OrderStore
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.qk.plugin.customservice.QKCustomService
import com.rensarix.game.MainAgent
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.innerbean.LastLoginInfo
import com.torrora.android.sdk.login.activity.EmailCodeLoginActivity
import com.torrora.android.sdk.model.QGUserHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Jobs 1-5 through MainAgent, as the game framework joins it. */
@RunWith(RobolectricTestRunner::class)
class MainAgentTest {
    private lateinit var game: GameActivity
    /**
     * Read through game on every access, so these always refer to the current test's agent.
     */
    private val agent: MainAgent get() = game.agent
    private val events get() = agent.events

    @After
    fun tearDown() {
        BillingClient.purchaseMaker = null
        BillingClient.owned.clear()
        Host.server.stop()
    }

    private fun started() = Host.started().also { game = it }

    private fun loggedIn() = Host.loggedIn().also { game = it }

    /**
     * The float menu is the Button children of the content frame. Counting them shows whether
     * login added it and logout removed it.
     */
    private fun floatView() = (0 until game.contentView.childCount).map { game.contentView.getChildAt(it) }.filterIsInstance<Button>()

    private val GameActivity.contentView get() = findViewById<android.view.ViewGroup>(android.R.id.content)

    @Test
    fun startInitializesTheSdk() {
        started()
        // After init, the only event is "initialized true", and the help URL is the server's
        // /help.
        assertEquals(listOf("initialized true"), events)
        assertTrue(ConfigHolder.get().isEnabled)
        assertEquals(Host.server.baseUrl() + "/help", SDKImpl.helpUrl)
    }

    @Test
    fun initFailsWhenTheServerIsDown() {
        // Forced false so the assertion sees this init's outcome, not a flag left by an earlier
        // test. The base URL points the SDK at an address with no server.
        SessionManager.initialized = false
        game = Host.start("http://127.0.0.1:1")
        // Waits for a log line under the MainAgent tag with the init-failure prefix.
        Host.waitFor { ShadowLog.getLogsForTag("MainAgent").any { it.msg.startsWith("初始化失败") } }
        assertFalse(SessionManager.isInitialized())
    }

    @Test
    fun logInByMailCodeThenAutoLogIn() {
        loggedIn()
        val uid = SessionManager.userData()!!.uid
        // The login event carries uid and token as JSON.
        assertEquals("""login {"uid":"$uid","token":"${SessionManager.userData()!!.token}"}""", events.last())
        assertEquals(1, floatView().size)
        assertEquals(uid, SingularManager.customUserId)
        assertEquals(uid, QKCustomService.getInstance().customServiceBean!!.uid)

        // With a saved login, login("") opens the form hidden and logs in by itself. A second
        // login event arrives and the form finishes.
        agent.login("")
        val form = Host.next(game, EmailCodeLoginActivity::class.java)
        assertEquals(View.GONE, form.findViewById<View>(R.id.root_view).visibility)
        Host.waitFor { events.count { it.startsWith("login") } == 2 }
        assertTrue(form.isFinishing)
    }

    @Test
    fun loginFormRefusals() {
        started()
        val states = mutableListOf<Int>()
        val recorded = ServiceManager.gameCallback
        ServiceManager.gameCallback = object : QuickGameManager.SDKCallback by recorded {
            override fun onLoginFinished(loginData: QGUserData?, holder: QGUserHolder) =
                recorded.onLoginFinished(loginData, holder).also { states.add(holder.stateCode) }
        }
        // The code function returns "wrong" instead of the server's code, so login shows the
        // wrong-code toast. This adds no state to states.
        val wrong = Host.logIn(game, "a@example.com") { "wrong" }
        Host.waitFor { Host.latestToast() == "wrong code" }
        wrong.finish()

        agent.login("")
        val empty = Host.next(game, EmailCodeLoginActivity::class.java)
        empty.findViewById<EditText>(R.id.et_email).setText("b@example.com")
        // Login with an empty code is refused on the form itself: a toast, and no code request
        // reaches the server.
        empty.findViewById<View>(R.id.btn_login).performClick()
        assertEquals(game.getString(R.string.gs_common_error_code_empty), Host.latestToast())
        assertNull(Host.server.lastCode("b@example.com"))

        empty.onBackPressedDispatcher.onBackPressed()
        assertTrue(empty.isFinishing)
        // Backing out adds no event beyond init.
        assertEquals(listOf("initialized true"), events)

        // With a saved last login of open type 13 and token "stale", the form is expected to end
        // up shown. Backing out of it gives the second state.
        LoginInfoStore.save(LastLoginInfo(lastOpenType = "13", lastAuthToken = "stale"))
        agent.login("")
        val refused = Host.next(game, EmailCodeLoginActivity::class.java)
        Host.waitFor { refused.findViewById<View>(R.id.root_view).isShown }
        refused.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf(2, 2), states) // each back reports a cancel
        assertTrue(refused.isFinishing)
    }

    @Test
    fun logOut() {
        loggedIn()
        // Logout clears Singular's user id, the float view and the session.
        agent.logout("")
        Host.waitFor { events.last() == "logout" }
        assertNull(SingularManager.customUserId)
        assertEquals(0, floatView().size)
        assertNull(SessionManager.userData())
    }

    @Test
    fun payUnpaidIsCancelled() {
        loggedIn()
        // No purchaseMaker is set. The billing screen reports cancel and finishes, and the server
        // still holds one order for com.nezha.7. The cancel carries the orderId, the server's
        // order key and "cancel".
        val billing = Host.pay(game, "x|0|0|y|7")
        Host.waitFor { Host.calls.isNotEmpty() }
        val order = Host.server.orders().entries.single()
        assertEquals("com.nezha.7", order.value["goodsId"])
        assertEquals(listOf("onPayCancel x|0|0|y|7 ${order.key} cancel"), Host.calls)
        assertTrue(billing.isFinishing)
    }

    @Test
    fun payOutlivesACollectionBetweenThePurchaseQueryAndItsReply() {
        loggedIn()
        // Creating without showing leaves the screen's posted tasks queued, so the gc post below
        // runs among them. The payment must still end in one cancel.
        Host.pay(game, "x|0|0|y|7", shown = false)
        Handler(Looper.getMainLooper()).post { System.gc() } // runs after the query is sent, before its reply
        Host.waitFor { Host.calls.isNotEmpty() }
        assertEquals("onPayCancel x|0|0|y|7 ${Host.server.orders().keys.single()} cancel", Host.calls.single())
    }

    @Test
    fun testReportSwitchEndsThePayment() {
        loggedIn()
        // With adZhifuSwt on, pay finishes at once and reports success with an empty order id.
        SessionManager.appConfig().productConfig.adZhifuSwt = true
        assertTrue(Host.pay(game, "x|0|0|y|7").isFinishing)
        agent.reportLevelUp(Host.ROLE) // requests keep their order: an order would reach the server first
        Host.waitFor { Host.server.roleReports().isNotEmpty() }
        assertEquals(listOf("onPaySuccess x|0|0|y|7  com.nezha.7"), Host.calls)
        // No order was created on the server.
        assertTrue(Host.server.orders().isEmpty())
    }

    @Test
    fun ownedSubscriptionWithoutAccountIdsIsAcknowledged() {
        loggedIn()
        // An owned subscription whose purchase has no account or profile ids gets acknowledged,
        // and the payment fails with "you already had the sku".
        BillingClient.catalogue.add(ProductDetails("""{"productId":"com.nezha.1","type":"subs"}"""))
        BillingClient.owned.add(Purchase("""{"productId":"com.nezha.1","purchaseToken":"s1"}""", "sig"))
        Host.pay(game, "x|0|0|y|1") { skuType = "subs" }
        Host.waitFor { BillingClient.owned.single().isAcknowledged }
        assertEquals(listOf("onPayFailed x|0|0|y|1  you already had the sku"), Host.calls)
    }

    @Test
    fun ownedPurchaseIsReportedWithoutTheStorePrice() {
        loggedIn()
        Host.pay(game, "x|0|0|y|7")
        Host.waitFor { Host.calls.isNotEmpty() }
        val orderNo = Host.server.orders().keys.single()
        // The purchase's profile id is the first pay's order number. The second pay, with
        // useGooglePrice on, consumes it, marks that server order paid and logs no upload
        // exception.
        BillingClient.owned.add(Purchase("""{"orderId":"GPA.2","productId":"com.nezha.7","purchaseToken":"t2","obfuscatedProfileId":"$orderNo"}""", "sig"))
        ConfigHolder.get().useGooglePrice = true
        Host.pay(game, "x|0|0|y|7")
        Host.waitFor { BillingClient.owned.isEmpty() }
        assertEquals("true", Host.server.orders()[orderNo]!!["paid"])
        assertTrue(ShadowLog.getLogsForTag("GSPayBillingV5Act").none { it.msg.startsWith("uploadPayInfo exception") })
    }

    @Test
    fun productIdRuleAndRefusedOrder() {
        started()
        // Only started, not logged in. The orderIds "x|1|0|y|7" and "a|0|1|b|7" both give
        // com.nezha.lb.7, while "x|0|0|y|7" gives com.nezha.7 as in the other tests.
        assertEquals("com.nezha.lb.7", Host.pay(game, "x|1|0|y|7").let { OrderStore.currentOrder().goodsId })
        assertEquals("com.nezha.lb.7", Host.pay(game, "a|0|1|b|7").let { OrderStore.currentOrder().goodsId })
        Host.calls.clear()
        Host.pay(game, "x|0|0|y|7")
        Host.waitFor { Host.calls.isNotEmpty() }
        // With no user, the order is refused with an empty order id and "unknown user".
        assertEquals("onPayFailed x|0|0|y|7  unknown user", Host.calls.last())
    }

    @Test
    fun paidPurchaseIsVerified() {
        loggedIn()
        BillingClient.purchaseMaker = { params ->
            Purchase("""{"orderId":"GPA.1","productId":"${params.productDetailsParamsList[0].productDetails.productId}","purchaseToken":"t1",
                "purchaseState":0,"obfuscatedAccountId":"${params.obfuscatedAccountId}","obfuscatedProfileId":"${params.obfuscatedProfileId}"}""", "sig")
        }
        Host.pay(game, "x|0|0|y|7")
        Host.waitFor { Host.calls.isNotEmpty() }
        val order = Host.server.orders().entries.single()
        assertEquals("onPaySuccess x|0|0|y|7 ${order.key} com.nezha.7", Host.calls.single())
        assertEquals("true", order.value["paid"])
        // The verified purchase is consumed, leaving nothing owned.
        assertTrue(BillingClient.owned.isEmpty())
    }

    @Test
    fun roleReports() {
        loggedIn()
        agent.reportCreateRole(Host.ROLE)
        agent.reportLoginRole(Host.ROLE)
        agent.reportLevelUp(Host.ROLE)
        Host.waitFor { Host.server.roleReports().size == 3 }
        // Create, login and level-up reports reach the server with types 1, 2 and 3, in call
        // order.
        assertEquals(listOf("1", "2", "3"), Host.server.roleReports().map { it["type"] })
        assertEquals("Hero", Host.server.roleReports()[0]["roleName"])
        val profile = QKCustomService.getInstance().customServiceBean!!
        // The role data also fills the customer service profile: uid from UserID, nickNameId from
        // RoleID, then RoleName and VIP.
        assertEquals(listOf("u1", "r1", "Hero", "2"), listOf(profile.uid, profile.nickNameId, profile.nickName, profile.vipLevel))
    }
}
