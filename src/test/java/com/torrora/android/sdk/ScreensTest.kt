/*
 * Robolectric tests that drive the SDK's e-mail login form, guest tips, invite code, password
 * reset, toasts and waiting dialog inside a bare FragmentActivity host. Each test gets a fresh
 * PlainHost from setUp and attaches fragments synchronously through show. It then clicks or types
 * through the View helpers and compares PlainHost.calls, an ordered log, with the expected
 * sequence, along with view visibility, enabled states and the latest toast. resetPassword instead
 * talks to a loopback SdkServer through EmailCodePresenter and waits for the asynchronous replies.
 * The tests assign shared static settings such as ConfigHolder.instance and ApiRequester.baseUrl,
 * which stay set for whatever runs later.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.game.payment.AgreementStore
import com.game.payment.ApiRequester
import com.game.payment.BaseLoginFragment
import com.game.payment.ConfigHolder
import com.game.payment.EmailCodePresenter
import com.game.payment.EmailLoginFragment
import com.game.payment.GuestTipsFragment
import com.game.payment.InviteCodeEvent
import com.game.payment.InviteCodeFragment
import com.game.payment.InviteCodeListener
import com.game.payment.SdkErrorException
import com.game.payment.ToastHelper
import com.game.payment.WaitingDialogFragment
import com.torrora.android.sdk.activity.WebActivity
import com.torrora.android.sdk.http.bean.InitData
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.SdkServer
import java.lang.ref.Reference

/** A game's screen hosting the SDK's pieces; it records what reaches its listeners. */
class PlainHost : FragmentActivity(), BaseLoginFragment.LoginListener, InviteCodeListener, WaitingDialogFragment.WaitingDialogListener,
    GuestTipsFragment.TipsListener {
    /**
     * Each listener call appends one short tag, with its arguments where it has them, so a test
     * can assert the exact order of calls, for example listOf("code ab12", "close").
     */
    val calls = mutableListOf<String>()
    override fun onEmailLogin(email: String, password: String) { calls.add("login $email $password") }
    override fun onForgotPassword() { calls.add("forgot") }
    override fun onRegister() { calls.add("register") }
    override fun onCloseRequested() { calls.add("close") }
    override fun onCodeSubmitted(code: String) { calls.add("code $code") }
    override fun onWaitingCancelled() { calls.add("back") }
    override fun onRegisterTomato() { calls.add("tomato") }
    override fun onContinue() { calls.add("continue") }
}

/** Jobs 14-18: the e-mail login form, guest tips, invite code, reset password, toasts and the waiting dialog. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private lateinit var page: PlainHost

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so fragments added later
        // attach to a live host.
        page = Robolectric.buildActivity(PlainHost::class.java).setup().get()
        QuickGameManager.getInstance().onCreate(page)
    }

    /**
     * commitNow runs the add transaction at once, so requireView already returns the built view; a
     * plain commit would leave it pending and requireView would throw.
     */
    private fun show(fragment: Fragment): View {
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun emailLoginForm() {
        ConfigHolder.instance = ConfigHolder().apply { showAgreement = true; showLogo = true }
        val form = show(EmailLoginFragment())
        form.type(R.id.et_email, "a@example.com")
        // The agreement box is still unticked, so this click only shows the agreement toast: the
        // final calls list holds just one login entry.
        form.click(R.id.btn_login)
        assertEquals(page.getString(R.string.sdk_agreement_content3), Host.latestToast())
        form.findViewById<CheckBox>(R.id.cb_agree).isChecked = true
        // Ticking the box is enough to store the agreement for the host context; no button press
        // is needed.
        assertTrue(AgreementStore.isAgreed(page))
        // The agreement is now given but the password is still empty, and again no login reaches
        // the host.
        form.click(R.id.btn_login)
        form.type(R.id.et_password, "secret")
        // Runs main-looper work due within the next second before the click that is expected to
        // produce the login call.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        form.click(R.id.btn_login)
        form.click(R.id.tv_forgot)
        form.click(R.id.tv_register)
        assertEquals(listOf("login a@example.com secret", "forgot", "register"), page.calls)
        // With showLogo on, the logo shows and the text title is hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.iv_login_logo, R.id.tv_title).map { form.findViewById<View>(it).visibility })
        form.click(R.id.tv_clause_content)
        // nextStartedActivity pops the recorded intent, so the clause link is shown to start
        // WebActivity.
        assertEquals(WebActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        ConfigHolder.instance = ConfigHolder()
        // The flag is read while the form is built, so restoring it right after show leaves this
        // form hidden and keeps the default for later code.
        InitData.showEmailLogin = false
        val hidden = show(EmailLoginFragment())
        InitData.showEmailLogin = true
        // With showEmailLogin off, the e-mail/password fields and the agreement row are gone and
        // the title is shown instead, yet register still reaches the host.
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.email_password_layout).visibility)
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.ll_agreement).visibility)
        assertEquals(View.VISIBLE, hidden.findViewById<View>(R.id.tv_title).visibility)
        hidden.click(R.id.tv_register)
        assertEquals("register", page.calls.last())
    }

    @Test
    fun guestTips() {
        // The listener is set explicitly on the instance; the calls list proves the clicks reach
        // it in click order.
        val tips = GuestTipsFragment.newInstance().apply { setListener(page) }
        val view = show(tips)
        listOf(R.id.tv_continue, R.id.tv_register, R.id.tv_register_tomato).forEach { view.click(it) }
        assertEquals(listOf("continue", "register", "tomato"), page.calls)
        // isTipsShown follows the checkbox of the most recently removed tips fragment: ticked
        // gives false below, and a fresh unticked one gives true again.
        view.findViewById<CheckBox>(R.id.cb_ignore).isChecked = true
        page.supportFragmentManager.beginTransaction().remove(tips).commitNow()
        assertFalse(GuestTipsFragment.isTipsShown(page))
        // Shows a new fragment with no listener and removes it at once, without touching its
        // checkbox.
        page.supportFragmentManager.beginTransaction().remove(GuestTipsFragment().also { show(it) }).commitNow()
        assertTrue(GuestTipsFragment.isTipsShown(page))
    }

    @Test
    fun inviteCode() {
        val view = show(InviteCodeFragment())
        val input = view.findViewById<EditText>(R.id.et_code)
        input.setText("ab-c")
        // The typed dash is dropped, so "ab-c" is stored as "abc".
        assertEquals("abc", input.text.toString())
        // Three letters leave submit disabled while "ab12" enables it; the clear icon shows as
        // soon as the field has text.
        assertFalse(view.findViewById<View>(R.id.tv_submit).isEnabled)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_clear).visibility)
        input.setText("a".repeat(120))
        // Input is cut to 100 characters: 120 typed gives a length of 100.
        assertEquals(100, input.length())
        input.setText("ab12")
        assertTrue(view.findViewById<View>(R.id.tv_submit).isEnabled)
        view.click(R.id.tv_submit)
        view.click(R.id.ib_exit)
        view.click(R.id.iv_clear)
        // Clearing empties the field and hides the clear icon again; it adds no entry to calls.
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.iv_clear).visibility)
        assertEquals(listOf("code ab12", "close"), page.calls)

        // The fragment is still attached, because ib_exit only reported close to the host, so it
        // still receives this event: success shows the gs_user_toast_change_pwd_success string.
        EventBus.getDefault().post(InviteCodeEvent("action.active_invite_code", true))
        assertEquals(page.getString(R.string.gs_user_toast_change_pwd_success), Host.latestToast())
        // A failed event shows its own message as the toast.
        EventBus.getDefault().post(InviteCodeEvent("action.active_invite_code", false, "code used"))
        assertEquals("code used", Host.latestToast())
    }

    @Test
    fun resetPassword() {
        // Port 0 lets the system pick a free port; baseUrl reports the one actually bound.
        val server = SdkServer.start(0)
        ApiRequester.baseUrl = server.baseUrl()
        val results = mutableListOf<String>()
        val view = object : EmailCodePresenter.EmailCodeView {
            override fun onResetSuccess() { results.add("reset") }
            override fun onResetFailed(e: SdkErrorException) { results.add("failed $e") }
            override fun onCodeSent() { results.add("sent") }
            override fun onCodeSendFailed(e: SdkErrorException) { results.add("send failed $e") }
        }
        val presenter = EmailCodePresenter(view)
        presenter.sendCode("a@example.com", 5)
        Host.waitFor { results.size == 1 }
        // Both resets are sent without waiting in between; the final assertion expects the replies
        // in the order sent.
        presenter.resetPassword("a@example.com", "wrong", "new-secret")
        // The correct code is read from the server's record of the last code sent to that address.
        presenter.resetPassword("a@example.com", server.lastCode("a@example.com")!!, "new-secret")
        Host.waitFor { results.size == 3 }
        server.stop()
        // The server rejects a wrong code with code 1 and message "wrong code", which the
        // exception prints as "code:1,msg:wrong code".
        assertEquals(listOf("sent", "failed code:1,msg:wrong code", "reset"), results)
        // the presenter holds its view weakly: keep it reachable until the replies are in
        Reference.reachabilityFence(view)
    }

    @Test
    fun toastsAndWaitingDialog() {
        ToastHelper.showToast(page, "plain")
        assertEquals("plain", Host.latestToast())
        ToastHelper.showHtmlToast(page, "<b>bold</b> text")
        // HTML markup is rendered, so only the text "bold text" remains.
        assertEquals("bold text", Host.latestToast())
        val finishing = Robolectric.buildActivity(Activity::class.java).setup().get().apply { finish() }
        ToastHelper.showToast(finishing, "fallback")
        // For an activity that is already finishing the toast still appears, read here from
        // Robolectric's shadow rather than Host.latestToast.
        assertEquals("fallback", ShadowToast.getTextOfLatestToast())

        WaitingDialogFragment.showWaiting(page, "")
        Host.waitFor()
        val first = page.supportFragmentManager.findFragmentByTag("GSWaitingDialog") as WaitingDialogFragment
        // An empty message hides the message line.
        assertEquals(View.GONE, first.requireView().findViewById<View>(R.id.tv_msg).visibility)
        WaitingDialogFragment.showWaiting(page, "Paying")
        Host.waitFor()
        val second = page.supportFragmentManager.findFragmentByTag("GSWaitingDialog") as WaitingDialogFragment
        // A second showWaiting leaves only one fragment under the same tag, now carrying the new
        // message.
        assertEquals(listOf(second), page.supportFragmentManager.fragments)
        assertEquals("Paying", second.requireView().findViewById<TextView>(R.id.tv_msg).text)
        assertTrue(WaitingDialogFragment.isWaitingShowing(page))
        // A back key release on the dialog is reported to the host as onWaitingCancelled.
        second.requireDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(listOf("back"), page.calls)
        WaitingDialogFragment.dismissWaiting(page)
        assertFalse(WaitingDialogFragment.isWaitingShowing(page))
    }
}
