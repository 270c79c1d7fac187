/*
 * Web view type that BridgeWebViewClient takes and hybrid pages show.
 */
package com.ralreza.jsbridge

import android.content.Context
import com.tencent.smtt.sdk.WebView

open class HLBridgeWebView(context: Context) : WebView(context)
