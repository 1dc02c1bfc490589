/*
 * Shows short text messages as toasts, preferring a custom layout tied to the given activity. When
 * the activity is null, destroyed or finishing, the message is shown instead as a plain system
 * toast through the SDK's stored context. showToast posts the custom toast to the UI thread, while
 * showHtmlToast builds its toast on the calling thread, parses the message as HTML and keeps it on
 * screen longer.
 */
package com.game.payment

import android.app.Activity
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl

object ToastHelper {
    /**
     * Shows nothing when the message is null or empty or when the SDK context is null.
     */
    private fun showFallbackToast(message: String?) {
        if (message != null) {
            if (!TextUtils.isEmpty(message) && (SDKImpl.getInstance().getContext() != null)) {
                Toast.makeText(SDKImpl.getInstance().getContext(), message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showCustomToast(activity: Activity, message: String?) {
        // Inflates the qg_toast layout, attached to the activity's toast_layout view if that view
        // exists.
        val view = View.inflate(
            activity,
            R.layout.qg_toast,
            activity.findViewById<ViewGroup>(R.id.toast_layout)
        )
        val txtMsg = view.findViewById<TextView>(android.R.id.message)
        txtMsg.text = message

        // Built on the application context, so the toast does not hold the activity itself; it is
        // centred with no offset.
        val toast = Toast(activity.applicationContext)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setDuration(Toast.LENGTH_SHORT)
        toast.setView(view)

        toast.show()
    }

    fun showHtmlToast(activity: Activity?, message: String?) {
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            showFallbackToast(message)
            return
        }

        // Unlike showToast, this is not posted through runOnUiThread, so it must be called on the
        // UI thread.
        val view =
            View.inflate(
                activity,
                R.layout.qg_toast,
                activity.findViewById<ViewGroup>(R.id.toast_layout)
            )
        val txtMsg = view.findViewById<TextView>(android.R.id.message)
        @Suppress("DEPRECATION")
        txtMsg.text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)

        val toast = Toast(activity.applicationContext)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.setDuration(Toast.LENGTH_LONG)
        toast.setView(view)

        toast.show()
    }

    fun showToast(activity: Activity?, message: String?) {
        if (activity == null || activity.isDestroyed || activity.isFinishing) {
            showFallbackToast(message)
            return
        }

        activity.runOnUiThread {
            showCustomToast(activity, message)
        }
    }

    fun showToastResource(activity: Activity?, id: Int) {
        // With a null activity the string cannot be resolved, so a null message reaches showToast
        // and the fallback shows nothing.
        showToast(activity, activity?.getString(id))
    }
}
