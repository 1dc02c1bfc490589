/*
 * A waiting dialog that cannot be dismissed and is shown and removed through companion helpers
 * using one fixed fragment tag. showWaiting replaces any dialog already under that tag, and
 * dismissWaiting removes it. Both use commitAllowingStateLoss followed by
 * executePendingTransactions, so the change happens at once, even after state has been saved. The
 * message comes from the arguments bundle, and the view hides the text when it is empty. The Back
 * key reaches the host activity only if it implements WaitingDialogListener.
 */
package com.game.payment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.torrora.android.sdk.R

internal class WaitingDialogFragment : DialogFragment() {
    /**
     * Read once, on first use, from the arguments set by newInstance.
     */
    private val message by lazy { readMessage() }

    private fun readMessage(): String {
        return arguments?.getString(KEY_MESSAGE) ?: ""
    }

    private fun bindMessage(contentView: View) {
        val msgView = contentView.findViewById<TextView>(R.id.tv_msg)
        // A null or empty message hides the text view, so only the waiting layout shows.
        if (message.isEmpty()) {
            msgView.visibility = View.GONE
        } else {
            msgView.text = message
            msgView.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.DialogTransparentStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val contentView = inflater.inflate(R.layout.hw_dialog_prompt_waiting, container, false)
        applyBackground(contentView)
        bindMessage(contentView)
        // With isCancelable false, Back and outside touches do not close the dialog; only
        // dismissWaiting or removal does.
        isCancelable = false
        installKeyListener()
        return contentView
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            Log.d(TAG, "show dialog")
            // Remove this fragment first if it is already added
            if (isAdded) {
                manager.beginTransaction()
                    .remove(this)
                    .commitAllowingStateLoss()
                manager.executePendingTransactions()
            }
            super.show(manager, tag)
        } catch (e: Exception) {
            // Errors during show, such as a commit after state was saved, are logged and not
            // thrown.
            Log.e(TAG, "Failed to show WaitingDialog", e)
        }
    }

    private fun applyBackground(contentView: View) {
        if (isAdded) {
            // The drawable is looked up by name at runtime; a result of 0 means none exists, and
            // the layout's own background stays.
            val resId = resources.getIdentifier("sdk_waiting_bg", "drawable", requireContext().packageName)
            if (resId != 0) {
                contentView.findViewById<View>(R.id.ll_waiting).setBackgroundResource(resId)
            }
        }
    }

    private fun installKeyListener() {
        dialog?.setOnKeyListener { _, _, event ->
            if (event.action == KeyEvent.ACTION_UP &&
                event.keyCode == KeyEvent.KEYCODE_BACK &&
                activity is WaitingDialogListener
            ) {
                Log.d(TAG, "Back key pressed")
                (activity as WaitingDialogListener).onWaitingCancelled()
            }
            // Returning false leaves the event unconsumed, but since the dialog cannot be
            // cancelled, Back only notifies the listener.
            false
        }
    }

    internal interface WaitingDialogListener {
        fun onWaitingCancelled()
    }

    companion object {
        private const val TAG = "GSWaitingDialog"
        private const val KEY_MESSAGE = "arg_message"

        fun showWaiting(activity: FragmentActivity?, message: String?) {
            // A missing, finishing or destroyed activity shows nothing.
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return
            }
            val fm = activity.supportFragmentManager
            val existing = fm.findFragmentByTag(TAG)
            // Remove existing dialog before showing new one
            if (existing is WaitingDialogFragment) {
                val newInstance = newInstance(message)
                fm.beginTransaction()
                    .remove(existing)
                    .commitAllowingStateLoss()
                // Running the removal now keeps the old and new dialogs from both being under TAG
                // when show adds the new one.
                fm.executePendingTransactions()
                newInstance.show(fm, TAG)
            } else {
                newInstance(message).show(fm, TAG)
            }
        }

        fun dismissWaiting(activity: FragmentActivity?) {
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return
            }
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(TAG)
            // Removing the fragment directly, instead of cancelling it, means the Back-key
            // listener path is never triggered.
            if (fragment is WaitingDialogFragment) {
                // Dismiss without invoking cancel callback
                fm.beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss()
                fm.executePendingTransactions()
            }
        }

        fun isWaitingShowing(activity: FragmentActivity?): Boolean {
            if (activity == null || activity.isFinishing || activity.isDestroyed) {
                return false
            }
            val fragment = activity.supportFragmentManager.findFragmentByTag(TAG)
            // A dialog that was added but is not visible counts as not showing.
            return (fragment is WaitingDialogFragment) && fragment.isVisible
        }

        fun newInstance(message: String?): WaitingDialogFragment {
            return WaitingDialogFragment().apply {
                arguments = Bundle().apply {
                    // A null message is stored as null, and readMessage turns it into an empty
                    // string.
                    putString(KEY_MESSAGE, message)
                }
            }
        }
    }
}
