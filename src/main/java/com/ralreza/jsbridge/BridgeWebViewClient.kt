package com.ralreza.jsbridge

import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * Takes the page's bridge calls, the yy:// navigations of assets/WebViewJavascriptBridge.js, instead of loading them.
 */
open class BridgeWebViewClient(protected val webView: HLBridgeWebView) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = url.startsWith("yy://")
}
