package com.ralreza.prototype

import com.ralreza.library.base.YHandler

/**
 * A presenter gets its results on the main thread through [YHandler], whose callback it is.
 */
interface BasePresenter<V> : YHandler.Callback {

    fun attach(view: V)

    /**
     * Views call it in onDestroy; after it no result reaches them.
     */
    fun detach()
}
