/*
 * Helpers for the login and code forms: reading the e-mail, password and code fields, a send-code
 * button that counts down while disabled, the terms link, and a filter that keeps letters and
 * digits. VerifyCodeHelper sends its button taps through a SendCodeButtonTimer to an action set
 * later, and restarts or resets that timer's countdown.
 */
package com.game.payment

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.activity.WebActivity

/** The e-mail and password fields of the login form. */
class LoginFormView(activity: Activity, private val view: View) {
    /**
     * These fields are null when the layout lacks them, and the getters then return null.
     */
    private val emailView: EditText? = view.findViewById(R.id.et_email)
    private val passwordView: EditText? = view.findViewById(R.id.et_password)

    /**
     * The e-mail is trimmed, unlike the password, which is returned as typed.
     */
    fun getEmail() = emailView?.text?.toString()?.trim()

    fun getPassword() = passwordView?.text?.toString()

    /** Hides the soft keyboard when the form goes away. */
    fun release() {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}

class EmailInputHelper(private val root: View, activity: Activity) {
    /**
     * Needs et_email in the view, since it has no null handling.
     */
    fun getEmail() = root.findViewById<EditText>(R.id.et_email).text.toString().trim()
}

fun interface ActionListener {
    fun onAction()
}

/** The send-code button: a tap runs the action; a countdown disables it until it ends or is reset. */
class SendCodeButtonTimer(private val button: Button, listener: ActionListener) {
    private var label: CharSequence = button.text
    private var timer: CountDownTimer? = null

    init {
        button.setOnClickListener { listener.onAction() }
    }

    fun startCountdown(label: String, seconds: Int = 60) {
        this.label = label
        // The button stays disabled for the countdown. Any running timer is cancelled first, so
        // only one timer updates the text.
        button.isEnabled = false
        timer?.cancel()
        timer = object : CountDownTimer(seconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows the whole seconds left, by integer division; for example, 59,400 ms shows
                // "59s".
                button.text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() = reset()
        }.start()
    }

    /**
     * Restores the saved label, which is either the button's first text or the one given to
     * startCountdown.
     */
    fun reset() {
        timer?.cancel()
        button.isEnabled = true
        button.text = label
    }

    fun release() {
        // Stops the timer without enabling the button again or restoring its text.
        timer?.cancel()
    }
}

/** The code field with its send button (et_code, btn_code_send) and the submit button (btn_submit). */
class VerifyCodeHelper(activity: Activity?, view: View) {
    private val codeView = view.findViewById<EditText>(R.id.et_code)
    private val sendButton = view.findViewById<Button>(R.id.btn_code_send)
    private var sendAction: View.OnClickListener? = null
    /**
     * Taps go through the timer's listener to whatever action is set at that moment; before
     * setSendCodeAction they do nothing.
     */
    private val timer = SendCodeButtonTimer(sendButton) { sendAction?.onClick(sendButton) }
    private val submitView = view.findViewById<View>(R.id.btn_submit)

    fun setSendCodeAction(action: View.OnClickListener) {
        sendAction = action
    }

    fun setSubmitAction(action: View.OnClickListener) = submitView.setOnClickListener(action)

    fun getCode() = codeView.text.toString().trim()

    /**
     * The button's current text becomes the label that reset puts back.
     */
    fun startCountdown(seconds: Int) = timer.startCountdown(sendButton.text.toString(), seconds)

    fun resetCountdown() = timer.reset()
}

object ClauseTextHelper {
    /** The clause text opens the terms page. */
    fun bind(activity: Activity, clauseView: TextView?) {
        clauseView?.setText(R.string.sdk_agreement_clause)
        // The clause text also serves as the page title.
        clauseView?.setOnClickListener { WebActivity.start(activity, clauseView.text.toString(), SDKImpl.helpUrl) }
    }
}

/**
 * For example, typing "a-b 1" leaves "ab1".
 */
object InputFilterUtils {
    /** Keeps letters and digits only. */
    fun createFilter() = InputFilter { source, start, end, _, _, _ -> source.subSequence(start, end).filter { it.isLetterOrDigit() } }
}

class InviteCodeEvent(val action: String, val success: Boolean = false, val message: String? = null)

interface InviteCodeListener {
    fun onCloseRequested()
    fun onCodeSubmitted(code: String)
}
