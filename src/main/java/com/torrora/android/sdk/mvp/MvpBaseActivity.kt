/*
 * Base screen that builds its presenter from createPresenter and offers waiting-dialog and
 * long-toast helpers.
 */
package com.torrora.android.sdk.mvp

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.game.payment.WaitingDialogFragment

abstract class MvpBaseActivity<P : Any> : FragmentActivity() {
    lateinit var presenter: P

    abstract fun createPresenter(): P

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built before super.onCreate, so fragments restored there can already use presenter.
        presenter = createPresenter()
        super.onCreate(savedInstanceState)
    }

    fun showLoading() = showLoading("")

    fun showLoading(msg: String) = WaitingDialogFragment.showWaiting(this, msg)

    fun dismissLoading() = WaitingDialogFragment.dismissWaiting(this)

    fun showLongToast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
