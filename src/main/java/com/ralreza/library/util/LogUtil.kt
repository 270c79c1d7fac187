/*
 * Writes debug-level messages to the Android log under the given tag.
 */
package com.ralreza.library.util

import android.util.Log

object LogUtil {

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
