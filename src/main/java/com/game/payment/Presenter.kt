package com.game.payment

import java.lang.ref.WeakReference

/** Holds its view weakly: results that arrive after the view is gone are dropped. */
open class Presenter<V>(view: V) {
    interface View

    private val viewRef = WeakReference(view)

    fun view(): V? = viewRef.get()
}

/** The presenters that send mail codes. */
open class BaseCodePresenter<V>(view: V) : Presenter<V>(view)
