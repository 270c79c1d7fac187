package com.ralreza.prototype.network

import android.content.Context
import com.google.protobuf.MessageLite
import com.ralreza.news.hujingkx.R
import com.ralreza.prototype.data.proto.ResponseProtos
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's API: a request is an HTTP POST of its protobuf bytes to the API's address and path, answered with a
 * [ResponseProtos.Response]. The address is the "api_url" of the app's SharedPreferences, else R.string.api_url.
 */
class NetModel(context: Context) {

    /**
     * Read once per NetModel, so a changed api_url applies only to instances made later.
     */
    private val baseUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("api_url", null)
        ?: context.getString(R.string.api_url)

    /**
     * Returns the request's id; the callback is called on a network thread.
     */
    fun request(path: String, data: MessageLite?, callback: NetCallback?): Int {
        // A null message posts an empty body.
        val body = (data?.toByteArray() ?: ByteArray(0)).toRequestBody("application/x-protobuf".toMediaType())
        client.newCall(Request.Builder().url(baseUrl + path).post(body).build()).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                callback?.onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val envelope = try {
                    response.use {
                        // A non-2xx status becomes an IOException, so the callback gets it through
                        // onFailure.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        ResponseProtos.Response.parseFrom(it.body!!.bytes())
                    }
                } catch (e: IOException) {
                    // A bad status, a failed read and a failed parse all take the same path as a
                    // network error.
                    return onFailure(call, e)
                }
                callback?.onSuccess(envelope.code, envelope.msg, envelope.data.toByteArray(), path)
            }
        })
        // The id comes from a counter shared by every NetModel and starts at 1; it is not tied to
        // the call.
        return ids.incrementAndGet()
    }

    companion object {

        const val PREFS = "app"

        /**
         * One client for all instances, so they share its connection pool and threads.
         */
        private val client = OkHttpClient()
        private val ids = AtomicInteger()
    }
}
