package com.ralreza.prototype.base

import android.content.Context
import android.util.Base64
import com.ralreza.prototype.data.proto.ConfigProtos
import com.ralreza.prototype.data.proto.ResponseProtos
import com.ralreza.prototype.data.proto.UserProtos
import com.ralreza.prototype.network.NetModel

/**
 * The hybrid pages' cache: the Config, User and new user that the app keeps in its SharedPreferences (protobuf
 * bytes in Base64 under "config", "user" and "new_user"), which resources are kept offline, and 404 reports.
 */
class HLCache(private val context: Context) {

    private val prefs = context.getSharedPreferences(NetModel.PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key gives null; a stored value that is not Base64 throws IllegalArgumentException.
     */
    private fun bytes(key: String) = prefs.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }

    fun getConfig() = bytes("config")?.let { ConfigProtos.Config.parseFrom(it) }

    fun getUser() = bytes("user")?.let { UserProtos.User.parseFrom(it) }

    /**
     * Kept as raw bytes, not parsed.
     */
    fun getNewUser() = bytes("new_user")

    /**
     * The page resources that the client gives a mime type to.
     */
    fun isCacheable(url: String) = listOf(".js", ".css", ".jpeg", "png", "gif").any { url.contains(it) }

    fun reportError(url: String) {
        // Sent with no callback, so the answer and any failure are ignored.
        NetModel(context).request("report/error", ResponseProtos.ErrorReport.newBuilder().setUrl(url).build(), null)
    }
}
