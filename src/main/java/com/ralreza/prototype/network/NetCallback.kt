/*
 * Receives a NetModel request's outcome: code, message, data and key, or the failure.
 */
package com.ralreza.prototype.network

interface NetCallback {

    fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?)

    fun onFailure(e: Exception)
}
