package com.ralreza.library.base

import android.os.Handler
import android.os.Looper
import android.os.Message

/**
 * Hands messages sent from any thread to its callback on the main thread, until released.
 */
class YHandler : Handler(Looper.getMainLooper()) {

    interface Callback {

        fun handleMessage(msg: Message)
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun send(what: Int, obj: Any?) {
        obtainMessage(what, obj).sendToTarget()
    }

    /**
     * After release no queued message reaches the old callback, and later sends are dropped until
     * setCallback is called again.
     */
    fun release() {
        callback = null
        removeCallbacksAndMessages(null)
    }

    override fun handleMessage(msg: Message) {
        // With no callback set, the message is dropped.
        callback?.handleMessage(msg)
    }
}
