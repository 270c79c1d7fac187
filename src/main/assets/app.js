// Hands the page the app's $app and lets it call the app through the bridge.
window.$app.call = function (name, data) {
  window.WebViewJavascriptBridge.callHandler(name, data);
};
document.dispatchEvent(new Event('appready'));
