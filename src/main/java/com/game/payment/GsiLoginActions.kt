/*
 * Routes account-related screens for the login SDK. It opens the third-party bind or unbind screen
 * and opens the user center, either directly or by posting an EventBus event. It also shows the
 * floating user menu and dispatches its item codes. The user-center routes first require a
 * non-null activity and an initialized SessionManager.
 */
package com.game.payment

import android.app.Activity
import android.util.Log
import android.view.View
import org.greenrobot.eventbus.EventBus
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.R
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.activity.ThirdBindV1Activity
import com.torrora.android.sdk.activity.WebActivity
import com.torrora.android.sdk.user.activity.UserCenterActivity

interface GsiLoginActions {

    object Navigator {
        /**
         * An already-bound account opens in UNBIND mode, and an unbound one opens in BIND mode,
         * both with the same openType.
         */
        fun openThirdBindLogin(actions: GsiLoginActions, activity: Activity, isBind: Boolean, openType: String) {
            if (!isBind) {
                ThirdBindV1Activity.start(activity, openType, ThirdBindV1Activity.BIND)
            } else {
                ThirdBindV1Activity.start(activity, openType, ThirdBindV1Activity.UNBIND)
            }
        }

        fun openUserCenter(actions: GsiLoginActions, activity: Activity?) {
            // If either check fails, only a warning is logged and no screen opens or is tracked.
            if (activity != null && SessionManager.isInitialized()) {
                UserCenterActivity.start(activity)
                SDKImpl.getInstance().trackScreen(activity)
            } else {
                Log.w("GSILoginManager", "call userCenter fail: init not success")
            }
        }

        fun showUserMenu(actions: GsiLoginActions, activity: Activity) {
            // When the config is disabled, no menu is shown at all.
            if (ConfigHolder.get().isEnabled) {
                MenuDialogHelper.show(object : MenuItemClickListener {
                    // 1: user center, 2: web page, 3: customer service, 4: logout
                    override fun onItemClick(view: View, item: Short) {
                        // Codes outside 1 to 4 do nothing. Items 1 and 2 launch from SDKImpl's
                        // stored activity, not from the activity passed in.
                        when (item.toInt()) {
                            1 -> {
                                QuickGameManager.getInstance().enterUserCenter(SDKImpl.getInstance().activity)
                            }
                            2 -> {
                                WebActivity.start(SDKImpl.getInstance().activity, "", SDKImpl.helpUrl)
                            }
                            3 -> {
                                ServiceManager.service().onCustomerServiceClicked()
                            }
                            4 -> {
                                val user = SessionManager.userData()
                                // Only a guest user under the guestShowBind setting gets a
                                // confirmation first; cancelling keeps the session. Everyone else,
                                // including a null user, is logged out immediately.
                                if (user != null && user.isGuest() && SessionManager.config().productConfig.guestShowBind) {
                                    DialogHelper.showConfirm(activity, activity.getString(R.string.gs_user_title_logout_dialog), activity.getString(R.string.gs_user_warning_logout), object : DialogHelper.ConfirmDialogListener {
                                        override fun onConfirm() {
                                            SDKImpl.getInstance().logout(SDKImpl.getInstance().activity)
                                        }
                                        override fun onCancel() {}
                                    })
                                } else {
                                    SDKImpl.getInstance().logout(SDKImpl.getInstance().activity)
                                }
                            }
                        }
                    }
                })
            }
        }

        /**
         * Unlike openUserCenter, this starts nothing itself and records no screen. It only posts
         * OpenEvent, so the user center opens only if some registered subscriber handles it.
         */
        fun postOpenUserCenter(actions: GsiLoginActions, activity: Activity?) {
            if (activity != null && SessionManager.isInitialized()) {
                EventBus.getDefault().post(UserCenterActivity.OpenEvent())
            } else {
                Log.w("GSILoginManager", "call userCenter fail: init not success")
            }
        }
    }
}
