/*
 * Opens hybrid pages by starting HybridActivity with a RouteRequest's bytes as its
 * "arg_base_route" extra. buildScript resolves script urls against the configured app.js.
 */
package com.ralreza.prototype.base

import android.content.Context
import android.content.Intent
import com.google.protobuf.ByteString
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.ui.hybrid.HybridActivity
import java.net.URL

class Router {

    fun route(context: Context, url: String) {
        // Wraps a bare url in a RouteRequest, so both overloads start the page the same way.
        route(context, RouteProtos.RouteRequest.newBuilder().setUrl(url).build().toByteString())
    }

    /**
     * Opens the hybrid page of a RouteRequest's bytes.
     */
    fun route(context: Context, request: ByteString) {
        context.startActivity(Intent(context, HybridActivity::class.java)
            .putExtra("arg_base_route", request.toByteArray()))
    }

    companion object {

        /**
         * The url of the script [script], resolved against the config's app.js url.
         */
        @JvmStatic
        fun buildScript(cache: HLCache, script: String): String {
            val appJs = cache.getConfig()?.appJsUrl.takeUnless { it.isNullOrEmpty() } ?: "//page.example/js/app/app.js"
            // Resolves in two steps. The scheme-relative app.js url takes https from the base. A
            // relative script such as x.js then lands in app.js's own folder, while an absolute
            // script replaces it.
            return URL(URL(URL("https://page.example/"), appJs), script).toString()
        }
    }
}
