/*
 * Shows the SDK's plain dialogs: a confirm box whose two buttons call back to a listener, and the
 * user menu on the SDK's current activity, which reports the tapped item.
 */
package com.game.payment

import android.app.Activity
import android.app.AlertDialog
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl

object DialogHelper {
    interface ConfirmDialogListener {
        fun onConfirm()
        fun onCancel()
    }

    fun showConfirm(activity: Activity, title: String, message: String, listener: ConfirmDialogListener) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onConfirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onCancel() }
            .show()
    }
}

/** The user menu on the current activity; its items are numbered 1 to 4 from the top. */
object MenuDialogHelper {
    fun show(listener: MenuItemClickListener) {
        val activity = SDKImpl.getInstance().activity ?: return
        // The items get no listener here; a click listener on the list view handles the taps
        // instead.
        val dialog = AlertDialog.Builder(activity).setItems(R.array.qg_user_menu, null).show()
        dialog.listView.setOnItemClickListener { _, view, position, _ ->
            dialog.dismiss()
            // List positions start at 0, so the top item is 1 and the fourth is 4.
            listener.onItemClick(view, (position + 1).toShort())
        }
    }
}
