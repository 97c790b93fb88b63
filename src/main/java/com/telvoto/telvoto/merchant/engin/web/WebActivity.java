/*
 * Hosts one JavaScript-enabled WebView that loads a bundled HTML page and exposes HostJsBridge to
 * that page's scripts under the name HostApp through an injected chrome client. The nested client
 * overrides the alert, prompt and progress callbacks, but each override only defers to its
 * superclass, so the bridge behaviour comes from the parent class.
 */
package com.telvoto.telvoto.merchant.engin.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

public class WebActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        // Scripts are enabled before loadUrl so the page's scripts, and with them any bridge
        // calls, can run from the first load.
        view.getSettings().setJavaScriptEnabled(true);
        // 第一个参数为注入到js中的名字，此处是HostApp
        // 第二个参数是class类型，实现注入接口的类
        view.setWebChromeClient(new JsBridgeChromeClient("HostApp", HostJsBridge.class));
        view.loadUrl("file:///android_asset/test.html");
    }

    public static class JsBridgeChromeClient extends cn.pedant.SafeWebViewBridge.InjectedChromeClient {
        public JsBridgeChromeClient(String bridgeName, Class jsBridge) {
            super(bridgeName, jsBridge);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }
}
