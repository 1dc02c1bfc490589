/*
 * Exercises the library helpers behind history login, Play Games, store SKU lookup, stored
 * single-game purchases and app language. Most tests use a bare activity handed to
 * QuickGameManager.onCreate instead of a logged-in game. Only historyLogin starts Host's game,
 * which is why tearDown stops the server only when game was set. Callback results collect in
 * results. In playGames they are sorted before comparison, so only the set of messages is checked
 * there.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.os.Build
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.game.payment.LanguageStore
import com.game.payment.LanguageUtil
import com.game.payment.LoginCallback
import com.game.payment.OrderStore
import com.game.payment.PlayGamesManager
import com.game.payment.PurchaseHelper
import com.game.payment.PurchaseVerifier
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.game.payment.StoreSkuQuery
import com.game.payment.getString
import com.game.payment.getStringSet
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.event.EventBuffer
import com.torrora.android.sdk.bean.QGOrderInfo
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.listener.DataCallBack
import com.torrora.android.sdk.login.activity.LoginByHistoryUidActivity
import com.torrora.android.sdk.model.QGUserHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

/** Jobs 9-13: history login, Play Games, store SKUs, single-game purchases, app language. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val results = mutableListOf<String>()

    @After
    fun tearDown() {
        System.clearProperty("playgames.player.id")
        // Most tests never start the server, so stopping it depends on whether game was set.
        if (this::game.isInitialized) Host.server.stop()
    }

    private lateinit var game: GameActivity

    /**
     * A plain activity, set up and passed to QuickGameManager.onCreate, for helpers that need only
     * a context.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get().also { QuickGameManager.getInstance().onCreate(it) }

    @Test
    fun historyLogin() {
        game = Host.loggedIn()
        val uid = SessionManager.currentUser().uid
        val recorded = ServiceManager.gameCallback
        // Delegates every SDKCallback method to the recorded callback and overrides only
        // onLoginFinished, to record stateCode and msg.
        ServiceManager.gameCallback = object : QuickGameManager.SDKCallback by recorded {
            override fun onLoginFinished(loginData: QGUserData?, holder: QGUserHolder) =
                recorded.onLoginFinished(loginData, holder).also { results.add("${holder.stateCode} ${holder.msg}") }
        }
        // The current uid succeeds with state 1. The unknown uid "404" gives 3 "local login info
        // is null", and a missing extra gives 3 "uid is null". So only one more login event
        // reaches the game, making two in all.
        for (extra in listOf(uid, "404", null)) {
            val screen = Robolectric.buildActivity(LoginByHistoryUidActivity::class.java, Intent().putExtra("uid", extra)).setup().get()
            Host.waitFor { screen.isFinishing }
        }
        assertEquals(listOf("1 null", "3 local login info is null", "3 uid is null"), results)
        assertEquals(2, game.agent.events.count { it.startsWith("login") })
    }

    @Test
    fun playGames() {
        val activity = activity()
        val login = object : LoginCallback {
            override fun onLoginSuccess(thirdUid: String, thirdName: String, accessToken: String, extra: String, openType: String) {
                results.add("ok $thirdUid $thirdName $accessToken $extra $openType")
            }
            override fun onLoginFailed(openType: String, msg: String?) {
                results.add("failed $openType $msg")
            }
        }
        val events = object : DataCallBack {
            override fun onSuccess(events: EventBuffer) {
                results.add("events ${events.counts}")
            }
            override fun onFailure(msg: String) {
                results.add(msg)
            }
        }
        // The first round runs with no player id property, and each of these calls is expected to
        // end in a failure message.
        PlayGamesManager.signIn(activity, login)
        PlayGamesManager.signInIfAuthenticated(activity, login)
        PlayGamesManager.loadEvents(activity, events)
        Host.waitFor()
        // With id and name set, both sign-ins succeed with a null access token and an empty extra,
        // as "ok g-1 Player One null  17" shows.
        System.setProperty("playgames.player.id", "g-1")
        System.setProperty("playgames.player.name", "Player One")
        PlayGamesManager.signIn(activity, login)
        PlayGamesManager.signInIfAuthenticated(activity, login)
        // The expected state has 3 stored for a1 and a2 in the unlocked set.
        PlayGamesManager.updateAchievement(activity, true, "a1", 3)
        PlayGamesManager.updateAchievement(activity, false, "a2", 0)
        PlayGamesManager.incrementEvent(activity, "e1", 2)
        PlayGamesManager.submitLeaderboardScore(activity, "l1", 42)
        // e1 loads with the 2 counted by incrementEvent, and e2, never incremented, loads with 0.
        PlayGamesManager.loadEventsByIds(activity, arrayOf("e1", "e2"), events)
        PlayGamesManager.showAchievements(activity)
        PlayGamesManager.showLeaderboard(activity, "l1")
        Host.waitFor()
        PlayGamesManager.signIn(activity, login)
        // This gives the "failed 17 login not authenticated" entry.
        System.clearProperty("playgames.player.id") // signed in, then loading the player fails
        Host.waitFor()
        assertEquals(listOf("failed 17 4: ", "failed 17 4: ", "failed 17 login not authenticated", "Error loading events 4",
            "ok g-1 Player One null  17", "ok g-1 Player One null  17", "events {e1=2, e2=0}").sorted(), results.sorted())
        assertEquals("3 42", "${PlayGames.achievements["a1"]} ${PlayGames.scores["l1"]}")
        assertTrue("a2" in PlayGames.unlocked)
        // The two show calls start activities for result. Their action suffix and request code are
        // sorted before comparison, so their order does not matter.
        val screens = List(2) { shadowOf(activity).nextStartedActivityForResult.let { "${it.intent.action!!.substringAfterLast('.')} ${it.requestCode}" } }
        assertEquals(listOf("SHOW_ACHIEVEMENTS 9003", "SHOW_LEADERBOARD 9004"), screens.sorted())
    }

    @Test
    fun storeSkus() {
        activity()
        BillingClient.catalogue.clear()
        // Formatted prices are built from the micros, so each price string is the won sign
        // followed by the micros value.
        for ((id, micros) in listOf("com.nezha.30" to 3300000000L, "com.nezha.7" to 1100000000L)) {
            BillingClient.catalogue.add(ProductDetails("""{"productId":"$id","type":"inapp","title":"T","description":"D",
                "oneTimePurchaseOfferDetails":{"formattedPrice":"₩$micros","priceAmountMicros":$micros,"priceCurrencyCode":"KRW"}}"""))
        }
        // Three ids are asked for. The unknown com.nezha.none yields nothing, so the test waits
        // for two results.
        StoreSkuQuery.querySkus(Activity(), mutableListOf("com.nezha.7", "com.nezha.30", "com.nezha.none")) { list ->
            results.addAll(list.map { "${it.productId} ${it.price} ${it.currency} ${it.microsPrice}" })
        }
        Host.waitFor { results.size == 2 }
        // com.nezha.30 is expected before com.nezha.7, the reverse of the requested list.
        assertEquals(listOf("com.nezha.30 ₩3300000000 KRW 3300000000", "com.nezha.7 ₩1100000000 KRW 1100000000"), results)
    }

    @Test
    fun singleGamePurchases() {
        val context = activity()
        val json = """{"orderId":"GPA.1","productId":"com.nezha.7","purchaseToken":"t1","obfuscatedProfileId":"QG9"}"""
        OrderStore.setCurrentOrder(QGOrderInfo().apply { goodsId = "com.nezha.7" }, null)
        OrderStore.setOrderKey("QG9")
        PurchaseVerifier.setPublicKey("key")
        PurchaseHelper.savePurchase("QG9", json)
        BillingClient.owned.add(Purchase(json, "sig"))
        // With a public key set and the purchase owned, consuming QG9 empties the owned list,
        // drops the order and the stored purchase, and does not mark the order finished.
        PurchaseHelper.consumePurchase("QG9")
        Host.waitFor { BillingClient.owned.isEmpty() }
        assertEquals(null, OrderStore.findOrder("QG9"))
        assertEquals(null, getString(context, "QG_Purchase", "QG9", null))
        assertFalse(PurchaseHelper.isOrderFinished("QG9"))

        PurchaseHelper.savePurchase("QG10", json)
        PurchaseHelper.savePurchase("QG11", "{bad")
        // QG10 holds valid json, QG11 malformed json, and QG12 nothing, and QG12 is consumed
        // twice. Each of them is expected in the finish_order set.
        listOf("QG10", "QG11", "QG12", "QG12").forEach { PurchaseHelper.consumePurchase(it) }
        PurchaseVerifier.setPublicKey(null)
        // With the key cleared, QG13 also ends up finished.
        PurchaseHelper.savePurchase("QG13", json)
        PurchaseHelper.consumePurchase("QG13")
        Host.waitFor { PurchaseHelper.isOrderFinished("QG10") }
        assertEquals(setOf("QG10", "QG11", "QG12", "QG13"), getStringSet(context, "QG_Purchase", "finish_order", mutableSetOf()))
    }

    @Test
    fun appLanguage() {
        val context = activity()
        // At the default SDK level, the tag goes to LanguageStore and to the platform
        // LocaleManager's application locales.
        LanguageUtil.setAppLanguage(context, "zh-TW")
        assertEquals("zh-TW", LanguageStore.get())
        assertEquals("zh-TW", context.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())

        val default = Locale.getDefault()
        // SDK level 32 is below LocaleManager's API level 33. The test expects these calls to set
        // the default Locale and the resources' configuration instead.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            // zh-TW gives TAIWAN, zh-MO gives zh_HK, lower-case zh-cn gives CHINA, and ko gives a
            // language-only locale.
            for ((tag, locale) in listOf("zh-TW" to Locale.TAIWAN, "zh-MO" to Locale("zh", "HK"), "zh-cn" to Locale.CHINA, "ko" to Locale("ko"))) {
                LanguageUtil.setAppLanguage(context, tag)
                LanguageUtil.applyResources(context)
                assertEquals(locale, Locale.getDefault())
                assertEquals(locale, context.resources.configuration.locales[0])
            }
        } finally {
            // Sets SDK_INT to 35 and restores the default locale, so later tests in the same
            // runner do not see level 32 or the last locale.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            Locale.setDefault(default)
        }
    }
}
