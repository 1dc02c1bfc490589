/*
 * Shows an invite-code entry screen and passes the typed code to the hosting context. onAttach
 * captures the host as a listener, and exit, back and submit all report through it. A text watcher
 * toggles the clear icon and the submit button as the text changes. Activation results arrive as
 * EventBus events on the main thread and are shown as toasts.
 */
package com.game.payment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.torrora.android.sdk.R
import java.lang.ref.WeakReference

class InviteCodeFragment : BaseFragment() {
    private var clearIcon : ImageView? = null
    private var codeInput: EditText? = null

    /**
     * Held weakly so the fragment does not keep its host alive; stays null when the host is not an
     * InviteCodeListener, making every callback a no-op.
     */
    private var listener: WeakReference<InviteCodeListener>? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is InviteCodeListener)
            this.listener = WeakReference(context)
    }

    override fun onBackPressed(): Boolean {
        listener?.get()?.onCloseRequested()
        // Always true, so the back press is consumed here and closing is left to the listener.
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.hw_fragment_invite_code, container, false)
        initViews(rootView)
        return rootView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InviteCodeEvent?) {
        // Only the activation action is handled; a null event or any other action is ignored.
        if ("action.active_invite_code" == event?.action) {
            if (event.success) {
                ToastHelper.showToastResource(requireActivity(), R.string.gs_user_toast_change_pwd_success)
            } else {
                ToastHelper.showToast(requireActivity(), event.message)
            }
        }
    }

    private fun initViews(view: View) {
        codeInput = view.findViewById(R.id.et_code)
        clearIcon = view.findViewById(R.id.iv_clear)
        val tvSubmit: TextView? = view.findViewById(R.id.tv_submit)
        view.findViewById<View>(R.id.ib_exit)?.setOnClickListener { onExitClick() }
        tvSubmit?.setOnClickListener { onSubmitClick() }
        // Applies the InputFilterUtils filter together with a 100-character cap.
        codeInput?.filters = arrayOf(InputFilterUtils.createFilter(), InputFilter.LengthFilter(100))
        clearIcon?.setOnClickListener { onClearClick() }
        codeInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // For example, "abc" shows the clear icon but leaves submit disabled, and a fourth
            // character enables it.
            override fun afterTextChanged(s: Editable?) {
                val dataEmpty = "" == s?.toString()
                if (!dataEmpty) {
                    clearIcon?.visibility = View.VISIBLE
                } else {
                    clearIcon?.visibility = View.GONE
                }
                // Submitting needs at least 4 characters
                tvSubmit?.isEnabled = (s?.length ?: 0) >= 4
            }
        })
    }

    private fun onExitClick() {
        // Reuses the back-press path, so both notify onCloseRequested.
        onBackPressed()
    }

    private fun onSubmitClick() {
        val code: String = codeInput?.text.toString()
        // Only empty text is blocked here; the four-character minimum is enforced by the watcher
        // disabling the button.
        if (!TextUtils.isEmpty(code)) {
            listener?.get()?.onCodeSubmitted(code)
        }
    }

    private fun onClearClick() {
        // Clearing fires the watcher, which hides the icon and disables submit.
        codeInput?.setText("")
    }
}
