/*
 * Opens the bind and change screens from its buttons and shows the session user's uid and e-mail.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.game.payment.SessionManager
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.R
import com.torrora.android.sdk.user.BindEmailActivity

/** Shows the account's uid and e-mail; binds an e-mail or changes the bound one. */
class UserCenterActivity : FragmentActivity() {
    /** Posted to open the user center. */
    class OpenEvent

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qg_activity_user_center)
        findViewById<TextView>(R.id.btn_bind_email).setOnClickListener { BindEmailActivity.start(this) }
        findViewById<TextView>(R.id.btn_change_email).setOnClickListener {
            startActivity(Intent(this, EmailBindChangeActivity::class.java))
        }
    }

    /**
     * The session is read on each resume, so changes made on the screens opened from here show
     * when it returns.
     */
    override fun onResume() {
        super.onResume()
        val user = SessionManager.currentUser()
        findViewById<TextView>(R.id.tv_uid).text = user.uid
        findViewById<TextView>(R.id.tv_account).text = user.emailAccountName
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // BindEmailActivity is started for a result from this activity, so its result arrives here
        // and is passed on toward AccountBindHelper.
        QuickGameManager.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        fun start(activity: Activity) = activity.startActivity(Intent(activity, UserCenterActivity::class.java))
    }
}
