/*
 * Drives a bridge-enabled WebView page: it shows a cover view and refresh animation while a page
 * loads, hands later navigations to a router, and answers resource requests itself where it can. A
 * request for the configured app script URL is answered with a generated `window.$app` object
 * followed by two bundled asset scripts. While an injection is pending, the next intercepted `.js`
 * request gets that prelude, the requested script and the injected script merged into one
 * response. Cacheable resources are served from files under the cache directory and fetched with
 * OkHttp on a miss. onPageStarted sets the start time, loading flag and injection state that
 * shouldOverrideUrlLoading, onLoadResource and shouldInterceptRequest read later.
 */
package com.ralreza.prototype.ui.hybrid;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.ralreza.jsbridge.BridgeWebViewClient;
import com.ralreza.jsbridge.HLBridgeWebView;
import com.ralreza.library.util.HashUtil;
import com.ralreza.library.util.LogUtil;
import com.ralreza.library.util.NetworkUtil;
import com.ralreza.prototype.base.HLCache;
import com.ralreza.prototype.base.Router;
import com.ralreza.prototype.data.proto.ConfigProtos;
import com.ralreza.prototype.data.proto.RouteProtos;
import com.ralreza.prototype.data.proto.UserProtos;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义Web资源拦截器，资源缓存在{@code getCacheDir()/x5client-cache}目录<p />
 */
public class HybridWebViewClientX extends BridgeWebViewClient {
    private final String TAG = "X5Client";

    /*
     * Fragment
     */
    private final HybridFragmentX mFragment;
    /*
     * Cache
     */
    final HLCache mCache;
    /*
     * Router
     */
    final Router mRouter;
    /*
     * 是否主Activity
     */
    private boolean mAttachToMainActivity;
    /**
     * Set at each page start; shouldOverrideUrlLoading compares the time since then against
     * mInterceptDelay.
     */
    private long pageStartMillis;
    /**
     * Resolved once, on the first intercepted request, from the config or a fallback, and kept
     * after that.
     */
    private String appJsUrl;
    /*
     * 是否启动页面加载
     */
    private boolean mStartLoading;

    /*
     * 配置
     */
    /*
     * tbs内核缓存策略
     */
    private int mTbsCacheMode = 1;
    /*
     * 注入js脚本
     */
    private boolean mNeedInjectJS;
    /**
     * shouldInterceptRequest treats this as a URL, using it both as a file-cache key and as the
     * address it fetches.
     */
    private String mInjectScript;
    /**
     * Keys are matched as substrings of the page URL; the value of the first matching key in
     * iteration order becomes mInjectScript.
     */
    private Map<String, String> mInjectTable;
    /*
     * UrlRegex RouterList
     */
    private List<String> mRegexList;
    /*
     * UrlRegex LoadLatency
     */
    private int mInterceptDelay = 1000;

    /**
     * Without a fragment there is no cover view, animation or routing target, and no config is
     * read, so cache mode 1, a 1000 ms delay, no route list and no inject table apply.
     */
    HybridWebViewClientX(HLBridgeWebView view, HLCache cache, Router router) {
        super(view);
        mFragment = null;
        mCache = cache;
        mRouter = router;
    }

    /*
     * @param attach 为true时不拦截页面跳转，加载完成后按页面内容调整高度
     */
    HybridWebViewClientX(final HybridFragmentX fragment, boolean attach) {
        super(fragment.mBridgeView);
        mFragment = fragment;
        mCache = fragment.mHLCache;
        mRouter = fragment.mHLRouter;
        mAttachToMainActivity = attach;
        // A null config leaves every field at its declared default.
        ConfigProtos.Config config = mCache.getConfig();
        if (config != null) {
            mRegexList = config.getRouteRegexList();
            mTbsCacheMode = config.getTbsCacheMode();
            mInjectTable = config.getInjectTableMap();
            mInterceptDelay = config.getInterceptDelay();
        }
    }

    /**
     * Not attached, so navigation interception and the loading cover are active.
     */
    public HybridWebViewClientX(final HybridFragmentX fragment) {
        this(fragment, false);
    }

    /**
     * 设置需要注入页面的js脚本<p />
     */
    void setInjection(String script) {
        // An empty script leaves any pending injection untouched.
        if (!TextUtils.isEmpty(script)) {
            mInjectScript = Router.buildScript(mCache, script);
            // Stays set until shouldInterceptRequest builds a merged script response.
            mNeedInjectJS = true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        pageStartMillis = System.currentTimeMillis();
        // Cleared by onLoadResource once the first subresource starts loading.
        mStartLoading = true;
        if (mFragment != null) {
            // 等待后续处理, @see onLoadResource
            if (mFragment.mCoverView != null) {
                mFragment.mCoverView.setVisibility(View.VISIBLE);
            }
            if (mFragment.mRefreshAnim != null) {
                mFragment.mRefreshAnim.start();
            }
        }
        // An injection set through setInjection takes precedence; the table is checked only when
        // none is pending. For example, the key "article" matches the URL ".../article/1".
        if (!mNeedInjectJS && mInjectTable != null && mInjectTable.size() > 0) {
            for (String key : mInjectTable.keySet()) {
                if (url.contains(key)) {
                    mNeedInjectJS = true;
                    mInjectScript = mInjectTable.get(key);
                    break;
                }
            }
        }
    }

    @Override
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        // Attached mode is only set by the fragment constructor, so mFragment is non-null here.
        if (mAttachToMainActivity) {
            if (mFragment.mRefreshAnim != null) {
                mFragment.mRefreshAnim.stop();
            }
            /*
             * 按页面内容高度修改BridgeWebView的LayoutParams
             */
            view.evaluateJavascript("document.body.getBoundingClientRect().height", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    try {
                        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
                        // A value that does not parse, such as "null", throws and is swallowed,
                        // leaving the layout unchanged.
                        float height = Float.parseFloat(value);
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        if (lp != null) {
                            int oldHeight = lp.height;
                            lp.height = (int) (height * metrics.density);
                            view.setLayoutParams(lp);
                            LogUtil.d(TAG, "mAttachToMainActivity bridge view height from " + oldHeight + " to " + lp.height);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The bridge's own handling comes first; routing is considered only for URLs the bridge
        // did not take.
        boolean isOverride = super.shouldOverrideUrlLoading(view, url);
        /*
         * 必须不是子页面，加载超过延迟后的跳转交由路由打开
         */
        if (!isOverride && !mAttachToMainActivity) {
            // With a 1000 ms delay, a navigation 400 ms after page start (such as a load-time
            // redirect) stays in the WebView, while one at 1500 ms is overridden.
            if ((System.currentTimeMillis() - pageStartMillis) > mInterceptDelay) {
                if (mFragment != null && mFragment.detailCtrler != null) {
                    boolean matched = false;
                    try {
                        // Entries are matched as plain substrings with contains, not as patterns.
                        if (mRegexList != null && mRegexList.size() > 0) {
                            for (String regex : mRegexList) {
                                if (url.contains(regex)) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (matched) {
                            RouteProtos.RouteRequest.Builder builder = RouteProtos.RouteRequest.newBuilder()
                                    .setCount(Integer.MAX_VALUE)
                                    .setType(RouteProtos.RouteRequest.RouteType.baijiahao)
                                    .setUrl(url);
                            if (!TextUtils.isEmpty(mFragment.articleCateIdentify)) {
                                builder.setCateIdentify(mFragment.articleCateIdentify);
                            }
                            mRouter.route(view.getContext(), builder.build().toByteString());
                        } else {
                            mRouter.route(view.getContext(), url);
                        }
                    } catch (Exception e) {
                        mRouter.route(view.getContext(), url);
                    }
                }
                // The WebView is told not to load the URL even when no fragment or controller
                // exists to route it.
                isOverride = true;
            }
        }
        return isOverride;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // The page's own URL is excluded, so the first other resource hides the cover, once per
        // page start.
        if (!mAttachToMainActivity && mStartLoading && !TextUtils.equals(view.getUrl(), url)) {
            /*
             * 从开始请求资源后恢复
             */
            mStartLoading = false;
            if (mFragment != null && mFragment.mCoverView != null) {
                mFragment.mCoverView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String reqUrl = webResourceRequest.getUrl().toString();
        // These early null returns skip super.shouldInterceptRequest entirely.
        if (TextUtils.isEmpty(reqUrl)) return null;

        Context context = webView.getContext();
        if (context == null) return null;
        if (TextUtils.isEmpty(appJsUrl)) {
            if (mCache != null) {
                final ConfigProtos.Config config = mCache.getConfig();
                if (config != null) {
                    appJsUrl = config.getAppJsUrl();
                }
            }
            if (TextUtils.isEmpty(appJsUrl)) {
                // The fallback is scheme-relative; Uri.parse still yields its host and path for
                // the comparison below.
                appJsUrl = "//page.example/js/app/app.js";
            }
        }

        WebResourceResponse response = null;

        Uri appJs = Uri.parse(appJsUrl);
        // Only host and path are compared, so scheme and query string do not matter.
        if (TextUtils.equals(webResourceRequest.getUrl().getHost(), appJs.getHost())
                && TextUtils.equals(webResourceRequest.getUrl().getPath(), appJs.getPath())) {
            /*
             * 注入$app脚本
             */
            response = injectAppResource(context);
        }

        // A substring test, so any URL with ".js" anywhere qualifies. This merged response
        // replaces one set just above for the app script URL.
        if (reqUrl.contains(".js") && mNeedInjectJS) {
            InputStream requested = fromCache(context, reqUrl);
            if (requested == null) {
                requested = fromNetwork(reqUrl);
            }
            InputStream injected = fromCache(context, mInjectScript);
            if (injected == null) {
                injected = fromNetwork(mInjectScript);
            }
            // The merge goes ahead if at least one of the two scripts was found.
            if (requested != null || injected != null) {
                /*
                 * 合并JS脚本
                 */
                try {
                    // A fresh prelude is built here so its stream is unread.
                    WebResourceResponse appRes = injectAppResource(context);
                    // Every stream here is a ByteArrayInputStream, so available() gives the exact
                    // remaining size and the buffer needs no growth.
                    ByteArrayOutputStream output = new ByteArrayOutputStream(appRes.getData().available()
                            + (injected != null ? injected.available() : 0) + (requested != null ? requested.available() : 0));

                    int len;
                    byte[] buff = new byte[1024];
                    // The output order is prelude, then requested script, then injected script, so
                    // the injected code runs after the page's script.
                    while ((len = appRes.getData().read(buff)) > 0) {
                        output.write(buff, 0, len);
                    }
                    if (requested != null) {
                        while ((len = requested.read(buff)) > 0) {
                            output.write(buff, 0, len);
                        }
                    }
                    if (injected != null) {
                        while ((len = injected.read(buff)) > 0) {
                            output.write(buff, 0, len);
                        }
                    }
                    response = new WebResourceResponse("application/javascript", StandardCharsets.UTF_8.name(), new ByteArrayInputStream(output.toByteArray()));
                    // Cleared only on success; after an exception the next `.js` request tries
                    // again.
                    mNeedInjectJS = false; // 注入成功即可停止注入
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Applies only when nothing above produced a response, and only in cache mode 0 or 1
        // (default 1).
        if (response == null && (mTbsCacheMode == 1 ||
                mTbsCacheMode == 0) && mCache != null && mCache.isCacheable(reqUrl)) {
            /*
             * TBS离线资源缓存
             */
            InputStream input = fromCache(context, reqUrl);
            if (input == null) {
                input = fromNetwork(reqUrl);
                if (input != null) {
                    // cacheResponse reads the stream to the end and then resets it; a
                    // ByteArrayInputStream resets to its start, so the same stream can be returned
                    // below.
                    cacheResponse(context, reqUrl, input);
                }
            }
            if (input != null) {
                String mimeType;
                // The first match wins, and ".js" is tested before ".css". The png and gif tests
                // have no leading dot.
                if (reqUrl.contains(".js")) {
                    mimeType = "application/javascript";
                } else if (reqUrl.contains(".css")) {
                    mimeType = "text/css";
                } else if (reqUrl.contains(".jpeg")) {
                    mimeType = "image/jpeg";
                } else if (reqUrl.contains("png")) {
                    mimeType = "image/png";
                } else if (reqUrl.contains("gif")) {
                    mimeType = "image/gif";
                } else {
                    mimeType = "*/*";
                }
                response = new WebResourceResponse(mimeType, StandardCharsets.UTF_8.name(), input);
            }
        }
        // Falling back to super keeps the bridge's own interception for everything not handled
        // here.
        return response == null ? super.shouldInterceptRequest(webView, webResourceRequest) : response;
    }

    /**
     * Created on the first network fetch and reused for all later ones.
     */
    private OkHttpClient mHttpClient;

    /**
     * Files are named by the MD5 of the full URL, so URLs differing only in query are cached
     * separately. The whole file is read into memory. Returns null when the directory cannot be
     * created, the file is absent or reading fails.
     */
    private InputStream fromCache(Context context, String url) {
        boolean canRead = true;
        File dir = new File(context.getCacheDir(), "x5client-cache");
        if (!dir.exists()) {
            canRead = dir.mkdirs();
        }
        if (canRead) {
            File cache = new File(dir, HashUtil.md5(url));
            if (cache.exists()) {
                InputStream input = null;
                try {
                    input = new FileInputStream(cache);
                    int len;
                    byte[] buff = new byte[1024];
                    // available() is only a starting capacity; the buffer grows as needed.
                    ByteArrayOutputStream output = new ByteArrayOutputStream(input.available());
                    while ((len = input.read(buff)) != -1) {
                        output.write(buff, 0, len);
                    }
                    return new ByteArrayInputStream(output.toByteArray());
                } catch (Exception e) {
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs synchronously on the calling thread, with a 5 s connect timeout and 3 s read and write
     * timeouts. Any status below 400 is accepted and the body is buffered fully. Returns null on a
     * status of 400 or above, a missing body or an IOException.
     */
    private InputStream fromNetwork(String url) {
        if (mHttpClient == null) {
            mHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(3000, TimeUnit.MILLISECONDS)
                    .writeTimeout(3000, TimeUnit.MILLISECONDS)
                    .build();
        }
        Request request = new Request.Builder().url(url).build();
        InputStream content = null;
        Response response = null;
        try {
            response = mHttpClient.newCall(request).execute();
            if (response.code() < 400) {
                ResponseBody body = response.body();
                if (body != null) {
                    InputStream input = body.byteStream();
                    int len;
                    byte[] buff = new byte[1024];
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while ((len = input.read(buff)) != -1) {
                        output.write(buff, 0, len);
                    }
                    content = new ByteArrayInputStream(output.toByteArray());
                }
            }
        } catch (IOException e) {
        } finally {
            if (response != null) {
                // Closing releases the connection; the content was already copied into memory.
                response.close();
            }
        }
        return content;
    }

    /**
     * An existing file for the URL is deleted first, and a file left partly written by a failed
     * write is deleted. The input must support reset() back to its start so the caller can reuse
     * it.
     */
    private void cacheResponse(Context context, String url, InputStream input) {
        boolean canWrite = true;
        File dir = new File(context.getCacheDir(), "x5client-cache");
        if (!dir.exists()) {
            canWrite = dir.mkdirs();
        }
        if (canWrite) {
            File cache = new File(dir, HashUtil.md5(url));
            if (cache.exists()) {
                canWrite = cache.delete();
            }
            if (canWrite) {
                OutputStream output = null;
                try {
                    output = new FileOutputStream(cache);
                    int len;
                    byte[] buff = new byte[1024];
                    while ((len = input.read(buff)) != -1) {
                        output.write(buff, 0, len);
                    }
                } catch (Exception e) {
                    cache.delete();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                        }
                    }
                    try {
                        // Rewinds the stream so the caller can still serve it after it has been
                        // written to disk.
                        input.reset();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Builds a JavaScript response that starts with the `window.$app = {...};` line and then
     * appends the two asset scripts in order.
     */
    private WebResourceResponse injectAppResource(Context context) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        JSONObject origin = new JSONObject();
        try {
            if (mCache != null) {
                UserProtos.User user = mCache.getUser();
                if (user != null) {
                    origin.put("uid", user.getUid());
                    origin.put("user", Base64.encodeToString(user.toByteArray(), Base64.DEFAULT));
                    byte[] newUser = mCache.getNewUser();
                    // When the stored new-user bytes are null or empty, the current user's
                    // serialized bytes are sent in their place.
                    origin.put("newUser", Base64.encodeToString(newUser == null || newUser.length == 0 ? user.toByteArray() : newUser, Base64.DEFAULT));
                }
                final ConfigProtos.Config config = mCache.getConfig();
                if (config != null) {
                    origin.put("viewURL", Base64.encodeToString(config.getViewUrl().toByteArray(), Base64.DEFAULT));
                }
            }
            origin.put("netType", NetworkUtil.getNetType(context));
            JSONObject device = new JSONObject();
            device.put("version", "1.0.0");
            device.put("buildNum", 1);
            device.put("packageName", "com.ralreza.news.hujingkx");
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("system", "Android");
            device.put("systemVersion", Build.VERSION.RELEASE);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            device.put("pixelRatio", metrics.density);
            device.put("scale", metrics.density);
            device.put("screenWidth", metrics.widthPixels);
            device.put("screenHeight", metrics.heightPixels);
            device.put("apiVersion", "1.1.4");
            origin.put("device", device);
            origin.put("on", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getBytes below uses the platform default charset.
        String line = "window.$app = " + origin.toString() + ";\r\n";
        try {
            output.write(line.getBytes());
            // An asset that fails to open or read is logged and skipped, and the rest are still
            // appended.
            String[] injectScripts = new String[]{"WebViewJavascriptBridge.js", "app.js"};
            for (String script : injectScripts) {
                InputStream input = null;
                try {
                    input = context.getAssets().open(script);
                    int len;
                    byte[] buff = new byte[1024];
                    while ((len = input.read(buff)) != -1) {
                        output.write(buff, 0, len);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A failing close throws to the outer catch, which skips any assets not yet
                // appended.
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return composeResourceResponse(new ByteArrayInputStream(output.toByteArray()));
    }

    /**
     * Reads the URL through a plain URL connection line by line, appending lines without their
     * terminators, and returns null on any failure.
     */
    private WebResourceResponse injectJsResource(String url) {
        WebResourceResponse response = null;
        InputStream input = null;
        try {
            input = new URL(url).openConnection().getInputStream();

            String line;
            StringBuilder content = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            while ((line = br.readLine()) != null) {
                content.append(line);
            }
            response = composeResourceResponse(new ByteArrayInputStream(content.toString().getBytes()));
        } catch (Exception e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return response;
    }

    private WebResourceResponse composeResourceResponse(ByteArrayInputStream inputStream) {
        // Always labels the content as text/javascript in utf-8.
        return new WebResourceResponse("text/javascript", "utf-8", inputStream);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        /*
         * 上报页面404错误
         */
        if (webResourceResponse.getStatusCode() != 404) return;
        String url = webResourceRequest.getUrl().toString();
        // Reports the full request URL, query string included.
        mCache.reportError(url);
    }

    public void onDestroy() {
    }

    void setTouchDown() {
    }
}
