package com.ralreza.prototype.exception

/**
 * An API answer whose code is not 1, with the server's code and message.
 */
class ApiException(val code: Int, msg: String?) : Exception(msg)
