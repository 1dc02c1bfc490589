/*
 * Fragment bases for the SDK screens. BaseFragment ties EventBus registration to the started
 * state, and BaseLoginFragment reaches the host activity's login callbacks. BaseMvpFragment builds
 * its presenter before inflating the layout and shows or hides the shared waiting dialog.
 * ClickListenerWrapper drops repeat taps, and MenuItemClickListener carries the menu's 1-based
 * item number.
 */
package com.game.payment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.fragment.app.Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/** A fragment with @Subscribe methods is registered with the default EventBus while started. */
abstract class BaseFragment : Fragment() {
    abstract fun onBackPressed(): Boolean

    override fun onStart() {
        super.onStart()
        // javaClass.methods lists public methods, inherited ones included. EventBus throws when it
        // registers an object that has no @Subscribe method, so such fragments are never
        // registered.
        if (javaClass.methods.any { it.isAnnotationPresent(Subscribe::class.java) }) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
        super.onStop()
    }
}

/** Reports the login form's actions to the host activity when it is a [LoginListener]. */
abstract class BaseLoginFragment : BaseFragment() {
    interface LoginListener {
        fun onEmailLogin(email: String, password: String)
        fun onForgotPassword()
        fun onRegister()
    }

    fun getLoginListener() = activity as? LoginListener
}

abstract class BaseMvpFragment<V, P : Presenter<V>> : BaseFragment() {
    lateinit var presenter: P

    abstract fun createPresenter(): P

    abstract fun getLayoutId(): Int

    abstract fun onViewCreated(view: View)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The presenter is created before inflation so onViewCreated can already use it; reading
        // presenter any earlier throws.
        presenter = createPresenter()
        return inflater.inflate(getLayoutId(), container, false).also { onViewCreated(it) }
    }

    fun showLoading(msg: String) = WaitingDialogFragment.showWaiting(activity, msg)

    fun hideLoading() = WaitingDialogFragment.dismissWaiting(activity)
}

/** Ignores a tap that follows the last one within half a second. */
class ClickListenerWrapper(private val action: (View) -> Unit) : View.OnClickListener {
    /**
     * Starting at -500 lets the first tap through even when elapsedRealtime is small: at 0 ms, 0 -
     * (-500) = 500, which is not below 500.
     */
    private var last = -INTERVAL

    override fun onClick(v: View) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - last < INTERVAL) return
        last = now
        action(v)
    }

    private companion object {
        const val INTERVAL = 500L
    }
}

fun interface MenuItemClickListener {
    fun onItemClick(view: View, item: Short)
}

