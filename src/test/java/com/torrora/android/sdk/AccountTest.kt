/*
 * Drives the account features through the game: the four-entry floating menu, the user center and
 * its e-mail change by code, binding and unbinding for e-mail and Play Games, and how bind and
 * unbind activity results map to listener codes. Most tests start from Host.loggedIn, and tearDown
 * stops Host's server and clears the Play Games player id property. The menu helper opens the
 * dialog from the last view in the content frame. codeAndSubmit runs the send-code, enter-code and
 * submit step that the e-mail screens share. Listener calls collect in results and are compared in
 * call order.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.game.payment.AccountBindHelper
import com.game.payment.ConfigHolder
import com.game.payment.ServiceManager
import com.game.payment.SessionManager
import com.qk.plugin.customservice.QKCustomService
import com.torrora.android.sdk.activity.ThirdBindV1Activity
import com.torrora.android.sdk.activity.WebActivity
import com.torrora.android.sdk.innerbean.BindInfo
import com.torrora.android.sdk.innerbean.BindItem
import com.torrora.android.sdk.user.BindEmailActivity
import com.torrora.android.sdk.user.activity.EmailBindChangeActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 6-8: the user menu, the user center with the e-mail change, account binding. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var game: GameActivity
    private val results = mutableListOf<String>()

    @After
    fun tearDown() {
        // Cleared so a player id set in bindEmailAndPlayGames does not leak into later tests.
        System.clearProperty("playgames.player.id")
        Host.server.stop()
    }

    private fun menu(item: Int) {
        // The float button is taken as the last child of the content frame, so it must have been
        // added after the game's own views. item is 1-based and is shifted to the dialog list's
        // 0-based position, so menu(4) clicks position 3.
        val float = game.findViewById<android.view.ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) as Button }
        float.performClick()
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        list.performItemClick(list.adapter.getView(item - 1, null, list), item - 1, 0)
    }

    /**
     * nextStartedActivity consumes the intent, so each check sees only the start made since the
     * previous one.
     */
    private fun <T : Activity> opened(type: Class<T>) = shadowOf(game).nextStartedActivity?.component?.className == type.name

    @Test
    fun userMenu() {
        game = Host.loggedIn()
        menu(1)
        assertTrue(opened(UserCenterActivity::class.java))
        menu(2)
        // Entry 2 starts a screen whose url extra is the server's /help path.
        assertEquals(Host.server.baseUrl() + "/help", shadowOf(game).nextStartedActivity.getStringExtra("url"))
        menu(3)
        assertEquals(listOf(SessionManager.currentUser().uid), QKCustomService.getInstance().chatRequests.takeLast(1))
        menu(4)
        // Entry 4 logs out. The logout event arrives later, so the test waits on the agent's last
        // event.
        Host.waitFor { game.agent.events.last() == "logout" }
    }

    @Test
    fun disabledMenuAndGuestLogoutConfirm() {
        game = Host.loggedIn()
        ConfigHolder.get().isEnabled = false
        // With the config disabled, clicking the float button shows no dialog at all.
        game.findViewById<android.view.ViewGroup>(android.R.id.content).let { it.getChildAt(it.childCount - 1) }.performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        ConfigHolder.get().isEnabled = true

        SessionManager.currentUser().guest = true
        // For a guest, logout asks first. The negative button keeps the session, and the positive
        // button clears it.
        menu(4)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.waitFor()
        assertNotNull(SessionManager.userData())
        menu(4)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.waitFor()
        assertNull(SessionManager.userData())
    }

    @Test
    fun userCenterAndEmailChange() {
        game = Host.loggedIn("old@example.com")
        // Posting OpenEvent alone is expected to start the user center.
        EventBus.getDefault().post(UserCenterActivity.OpenEvent())
        assertTrue(opened(UserCenterActivity::class.java))
        QuickGameManager.getInstance().enterUserCenter(game)
        // enterUserCenter starts it again. Host.next consumes that start and builds the screen
        // from its intent.
        val center = Host.next(game, UserCenterActivity::class.java)
        assertEquals(SessionManager.currentUser().uid, center.findViewById<TextView>(R.id.tv_uid).text)
        assertEquals("old@example.com", center.findViewById<TextView>(R.id.tv_account).text)

        center.findViewById<View>(R.id.btn_change_email).performClick()
        val change = Host.next(center, EmailBindChangeActivity::class.java)
        // The first round confirms the old address. The test then waits for the new-address field
        // before the second round.
        codeAndSubmit(change, "old@example.com")
        Host.waitFor { change.findViewById<EditText?>(R.id.et_email) != null }
        change.findViewById<EditText>(R.id.et_email).setText("new@example.com")
        codeAndSubmit(change, "new@example.com")
        Host.waitFor { change.isFinishing }
        assertEquals("new@example.com", SessionManager.currentUser().emailAccountName)
    }

    private fun codeAndSubmit(screen: Activity, email: String) {
        screen.findViewById<View>(R.id.btn_code_send).performClick()
        // The send button turning disabled is taken as the sign the request was handled, before
        // the code is read from the server.
        Host.waitFor { !screen.findViewById<View>(R.id.btn_code_send).isEnabled }
        screen.findViewById<EditText>(R.id.et_code).setText(Host.server.lastCode(email))
        screen.findViewById<View>(R.id.btn_submit).performClick()
    }

    @Test
    fun userCenterRefusedBeforeInit() {
        game = Host.start()
        // Forced false, so enterUserCenter starts nothing.
        SessionManager.initialized = false
        QuickGameManager.getInstance().enterUserCenter(game)
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun bindEmailAndPlayGames() {
        game = Host.loggedIn()
        // This first call is expected to report "bind 0 already bound". Resetting bindInfo to two
        // unbound items then makes the second call open the e-mail bind screen.
        AccountBindHelper.bindWithListener(game, "13", false) { code, msg -> results.add("bind $code $msg") }
        SessionManager.currentUser().bindInfo = BindInfo(BindItem(false, ""), BindItem(false, ""))
        AccountBindHelper.bindWithListener(game, "13", false) { code, msg -> results.add("bind $code $msg") }
        val bind = Host.next(game, BindEmailActivity::class.java)
        bind.findViewById<EditText>(R.id.et_email).setText("second@example.com")
        codeAndSubmit(bind, "second@example.com")
        Host.waitFor { bind.isFinishing }
        // Passes the bind screen's result to the game's onActivityResult.
        Host.result(bind, game)
        assertEquals("second@example.com", SessionManager.currentUser().bindInfo!!.bindEmail!!.buid)

        // With a player id set, open type 17 binds Play Games, as the isBind check on
        // bindPlayGames below shows.
        System.setProperty("playgames.player.id", "g-1")
        AccountBindHelper.bindOpenType("17")
        thirdFlow()
        assertTrue(SessionManager.currentUser().bindInfo!!.bindPlayGames!!.isBind)
        // Expected to report code 1 with the current uid as its message.
        AccountBindHelper.checkThirdBind(game, "17") { code, msg -> results.add("check $code $msg") }
        thirdFlow()
        AccountBindHelper.unbindWithListener(game, "17", true) { code, msg -> results.add("unbind $code $msg") }
        thirdFlow()
        // Unbinding 13 is expected to give -3 "Operation not supported", and binding 16 gives -1
        // "unsupported open type 16".
        AccountBindHelper.unbindWithListener(game, "13", true) { code, msg -> results.add("unbind $code $msg") }
        AccountBindHelper.bindWithListener(game, "16", false) { code, msg -> results.add("bind $code $msg") }
        thirdFlow()
        assertFalse(SessionManager.currentUser().bindInfo!!.bindPlayGames!!.isBind)
        val uid = SessionManager.currentUser().uid
        assertEquals(listOf("bind 0 already bound", "bind 0 success", "bind 0 success", "check 1 $uid", "unbind 0 success",
            "unbind -3 Operation not supported", "bind -1 unsupported open type 16"), results)
    }

    /**
     * Builds the ThirdBindV1Activity the last call started and waits until it finishes. It
     * forwards the result only when the screen set one.
     */
    private fun thirdFlow() {
        val screen = Host.next(game, ThirdBindV1Activity::class.java)
        Host.waitFor { screen.isFinishing }
        if (shadowOf(screen).resultIntent != null) Host.result(screen, game)
    }

    @Test
    fun resultMapping() {
        // Listeners are registered directly, so this test needs no game. Each bind or unbind
        // result goes to the listener of its own kind.
        ServiceManager.registerListener(com.torrora.android.sdk.listener.UserBindListener { c, m -> results.add("bind $c $m") })
        ServiceManager.registerListener(com.torrora.android.sdk.listener.UserUnBindListener { c, m -> results.add("unbind $c $m") })
        val failed = Intent().putExtra("loginType", "17").putExtra("error_code", 5).putExtra("error", "no")
        // With code -100, a failing intent passes its error_code and error through, as in "bind 5
        // no". With no intent, the result is -1 with an empty message.
        for (data in listOf(failed, null)) {
            AccountBindHelper.onBindActivityResult(-100, data)
            AccountBindHelper.onUnbindActivityResult(-100, data)
        }
        // RESULT_OK maps to 0 "success" and RESULT_CANCELED to -2 "canceled". Code 7 with the
        // failed intent adds nothing to results.
        AccountBindHelper.onBindActivityResult(Activity.RESULT_OK, null)
        AccountBindHelper.onUnbindActivityResult(Activity.RESULT_CANCELED, null)
        AccountBindHelper.onBindActivityResult(7, failed)
        assertEquals(listOf("bind 5 no", "unbind 5 no", "bind -1 ", "unbind -1 ", "bind 0 success", "unbind -2 canceled"), results)
    }
}
