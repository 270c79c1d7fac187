/*
 * Hashes a string's UTF-8 bytes with MD5, returning 32 lowercase hex digits.
 */
package com.ralreza.library.util

import java.security.MessageDigest

object HashUtil {

    @JvmStatic
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
