/*
 * Shows a guest-mode tips screen with continue, register and alternate-register actions, and
 * records in the "information" shared preferences whether the tips should appear again. The host
 * sets hideIgnoreCheckBox and a TipsListener, and bindViews wires each text view's click to the
 * matching listener method. When the fragment stops, onStop turns the "don't show again" checkbox
 * state into the stored "guestTipsShow" flag. isTipsShown reads that flag, so callers can check it
 * before creating the fragment with newInstance.
 */
package com.game.payment

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.torrora.android.sdk.R

class GuestTipsFragment : BaseFragment() {

    /**
     * Callbacks for the three buttons; each click calls through the listener current at click
     * time, so setListener can be called before or after the view is created.
     */
    interface TipsListener {
        fun onRegister()
        fun onRegisterTomato()
        fun onContinue()
    }

    /**
     * Read only in bindViews, so it must be set before onCreateView runs to take effect; the
     * checkbox is made invisible but keeps its space in the layout.
     */
    @JvmField
    var hideIgnoreCheckBox = false
    private var tipMessage = ""
    private var ignoreCheckBox: CheckBox? = null
    private var continueView: TextView? = null
    private var registerView: TextView? = null
    private var registerTomatoView: TextView? = null
    private var listener: TipsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.hw_fragment_gametips, container, false)

        bindViews(view)

        return view
    }

    override fun onPause() {
        super.onPause()
        view?.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        view?.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()

        // A checked checkbox stores false, so isTipsShown returns false afterwards; an unchecked
        // one stores true, and any earlier opt-out is reset each time the fragment stops.
        if (ignoreCheckBox?.isChecked == true) {
            setTipsShown(requireContext(), false)
        } else {
            setTipsShown(requireContext(), true)
        }
    }

    fun setListener(listener: TipsListener?) {
        this.listener = listener
    }

    private fun bindViews(view: View) {
        continueView = view.findViewById(R.id.tv_continue)
        registerView = view.findViewById(R.id.tv_register)
        registerTomatoView = view.findViewById(R.id.tv_register_tomato)
        ignoreCheckBox = view.findViewById(R.id.cb_ignore)
        if (hideIgnoreCheckBox && ignoreCheckBox != null) ignoreCheckBox?.visibility = View.INVISIBLE

        continueView?.setOnClickListener {
            listener?.onContinue()
        }
        registerView?.setOnClickListener {
            listener?.onRegister()
        }
        registerTomatoView?.setOnClickListener {
            listener?.onRegisterTomato()
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    companion object {

        @JvmStatic
        fun isTipsShown(activity: Activity): Boolean {
            // Defaults to true, so the tips count as shown until setTipsShown has written the flag
            // once.
            return activity.getSharedPreferences("information", Context.MODE_PRIVATE).getBoolean("guestTipsShow", true)
        }

        /**
         * Uses apply(), so the write reaches disk asynchronously while the in-memory value updates
         * at once.
         */
        fun setTipsShown(context: Context, isShow: Boolean) {
            val editor: SharedPreferences.Editor = context.getSharedPreferences("information", Context.MODE_PRIVATE).edit()
            editor.putBoolean("guestTipsShow", isShow)
            editor.apply()
        }

        @JvmStatic
        fun newInstance(): GuestTipsFragment {
            return GuestTipsFragment()
        }
    }
}
