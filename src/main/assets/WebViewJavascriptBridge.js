// The page's side of the bridge: a call becomes a yy:// navigation, which BridgeWebViewClient takes.
window.WebViewJavascriptBridge = {
  callHandler: function (name, data) {
    location.href = 'yy://' + name + '/' + encodeURIComponent(JSON.stringify(data || {}));
  }
};
