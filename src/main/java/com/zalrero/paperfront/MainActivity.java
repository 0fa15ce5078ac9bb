/*
 * Builds a WebView as the whole screen and turns on JavaScript. It registers one LanBridge under
 * "Lan" before loading the bundled page, and tells that same bridge to leave when the activity is
 * destroyed.
 */
package com.zalrero.paperfront;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page and hands it the LAN link as the script object "Lan".
 */
public final class MainActivity extends Activity {
    /**
     * One bridge per activity instance, so a recreated activity gets a fresh bridge.
     */
    private final LanBridge bridge = new LanBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(bridge, "Lan");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    /**
     * Leaving frees port 42815, so a recreated activity can host again.
     */
    @Override
    protected void onDestroy() {
        bridge.leave();
        super.onDestroy();
    }
}
