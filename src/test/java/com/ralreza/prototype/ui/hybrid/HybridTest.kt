/*
 * Tests the hybrid page without a web engine. Each test saves a Config and a User to preferences,
 * routes to a page served by a MockWebServer, and calls the fragment's client methods as the
 * engine would. The mock answers every path with a comment naming that path, so a body shows which
 * request produced it. The checks cover the cover view, the generated app.js, script injection,
 * the resource cache, routing of navigations, and 404 reports sent to the stub server.
 */
package com.ralreza.prototype.ui.hybrid

import android.net.Uri
import android.util.Base64
import android.view.View
import com.google.protobuf.MessageLite
import com.ralreza.library.util.HashUtil
import com.ralreza.prototype.AppTest
import com.ralreza.prototype.base.Router
import com.ralreza.prototype.data.proto.ConfigProtos
import com.ralreza.prototype.data.proto.RouteProtos
import com.ralreza.prototype.data.proto.UserProtos
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Robolectric has no web engine: these tests do its part, calling the page's own client, with [pages] as the web.
 */
class HybridTest : AppTest() {

    /**
     * Every body is "// " plus the request path; for example, /a.js gives "// /a.js".
     */
    private val pages = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("// ${request.path}")
        }
    }
    private val pageUrl = pages.url("/article/1.html").toString()
    private lateinit var fragment: HybridFragmentX
    private val client get() = fragment.mClient
    private val view get() = fragment.mBridgeView

    private fun base64(message: MessageLite) = Base64.encodeToString(message.toByteArray(), Base64.DEFAULT)

    @Before
    fun openPage() {
        // Routes /bjh/ links, waits 300 ms before routing navigations, and injects inject.js into
        // pages matching /article/.
        val config = ConfigProtos.Config.newBuilder().addRouteRegex("/bjh/").setInterceptDelay(300)
            .putInjectTable("/article/", pages.url("/inject.js").toString()).build()
        prefs.edit().putString("config", base64(config))
            .putString("user", base64(UserProtos.User.newBuilder().setUid(42).build())).commit()
        val route = RouteProtos.RouteRequest.newBuilder().setUrl(pageUrl).setCateIdentify("tech").build()
        // Routes with the request's bytes; started() then builds HybridActivity from the recorded
        // intent.
        Router().route(host, route.toByteString())
        fragment = started()
    }

    @After
    fun stopPages() {
        pages.shutdown()
    }

    /**
     * A sub-resource GET, shaped like what the engine passes to shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun load(url: String) = client.shouldInterceptRequest(view, request(url))

    private fun text(response: WebResourceResponse) = response.data.readBytes().decodeToString()

    private fun routed() = RouteProtos.RouteRequest.parseFrom(shadowOf(app).nextStartedActivity.getByteArrayExtra("arg_base_route"))

    @Test
    fun routedPageLoadsItsUrlUnderACoverUntilTheFirstResource() {
        // The bridge view wraps a platform WebView whose shadow records the last loaded url.
        assertEquals(pageUrl, shadowOf(view.view as android.webkit.WebView).lastLoadedUrl)
        client.onPageStarted(view, pageUrl, null)
        // The cover shows once the page starts and hides after the first resource.
        assertEquals(View.VISIBLE, fragment.mCoverView.visibility)
        client.onLoadResource(view, pages.url("/a.css").toString())
        assertEquals(View.GONE, fragment.mCoverView.visibility)
    }

    @Test
    fun appJsIsAnsweredWithAppAndTheAssets() {
        // The default app.js url is answered locally: window.$app is set to a JSON object holding
        // the user and package, then the bridge scripts follow.
        val script = text(load("https://page.example/js/app/app.js"))
        assertTrue(script.startsWith("window.\$app = {"))
        assertTrue(script.contains("\"uid\":42") && script.contains("\"packageName\":\"com.ralreza.news.hujingkx\""))
        assertTrue(script.contains("window.WebViewJavascriptBridge = ") && script.contains("window.\$app.call = "))
        // Reads the JSON between the first "= " and the first ";\r\n" to check device.pixelRatio.
        val device = JSONObject(script.substringAfter("= ").substringBefore(";\r\n")).getJSONObject("device")
        assertEquals(app.resources.displayMetrics.density.toDouble(), device.getDouble("pixelRatio"), 0.0)
        // A url that only contains the app.js path is fetched from the server unchanged.
        val other = pages.url("/ad?next=//page.example/js/app/app.js").toString()
        assertEquals("// /ad?next=//page.example/js/app/app.js", text(load(other)))
    }

    @Test
    fun injectTableScriptIsMergedIntoTheFirstJsOnly() {
        client.onPageStarted(view, pageUrl, null)
        val merged = text(load(pages.url("/page.js").toString()))
        // The first js answer joins the app script, the page's own script and the injected script.
        assertTrue(merged.startsWith("window.\$app = ") && merged.endsWith("// /page.js// /inject.js"))
        // Later scripts are passed through untouched.
        assertEquals("// /other.js", text(load(pages.url("/other.js").toString())))
    }

    @Test
    fun cacheableUrlIsFetchedOnceThenAnsweredFromTheCache() {
        val url = pages.url("/style.css").toString()
        // Loaded twice; the server must see only one request.
        repeat(2) {
            val response = load(url)
            assertEquals("text/css", response.mimeType)
            assertEquals("// /style.css", text(response))
        }
        assertEquals(1, pages.requestCount)
        // The cached copy sits in the cache directory, named by the url's MD5.
        assertTrue(File(app.cacheDir, "x5client-cache/" + HashUtil.md5(url)).exists())
    }

    @Test
    fun navigationAfterTheDelayIsRouted() {
        client.onPageStarted(view, pageUrl, null)
        // Before the delay, navigations are neither taken over nor routed.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://other.example/"))
        assertNull(shadowOf(app).nextStartedActivity)
        // 400 ms passes the configured 300 ms delay.
        Thread.sleep(400)
        assertTrue(client.shouldOverrideUrlLoading(view, "https://news.example/bjh/1"))
        val route = routed()
        // A /bjh/ match routes as baijiahao and carries the page's category.
        assertEquals(RouteProtos.RouteRequest.RouteType.baijiahao, route.type)
        assertEquals("https://news.example/bjh/1" to "tech", route.url to route.cateIdentify)
        assertTrue(client.shouldOverrideUrlLoading(view, "https://other.example/"))
        // Other urls route with only the url set.
        assertEquals(RouteProtos.RouteRequest.newBuilder().setUrl("https://other.example/").build(), routed())
    }

    @Test
    fun only404IsReported() {
        // 500 comes first, then 404; only the 404 url should reach the reports.
        for (code in listOf(500, 404)) {
            val page = pages.url("/$code.html").toString()
            client.onReceivedHttpError(view, request(page), WebResourceResponse("text/html", "utf-8", code, "", emptyMap(), null))
        }
        // The report goes through NetModel to the stub server, which records it in the data file.
        await { data.readText().contains("404.html") }
        val reports = JSONObject(data.readText()).getJSONArray("reports")
        assertEquals(listOf(pages.url("/404.html").toString()), (0 until reports.length()).map { reports.getString(it) })
    }
}
