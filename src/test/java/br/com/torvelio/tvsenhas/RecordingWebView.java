/*
 * Robolectric shadow for WebView that records every loaded URL and evaluated script, and answers
 * script callbacks with a fixed HTML string.
 */
package br.com.torvelio.tvsenhas;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: keeps every URL loaded and every script run on the page (ShadowWebView keeps only the last),
 * and answers a script's callback with the page's HTML, as the page would.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Static, so the same value is shared by every instance; a test can assign it before a script
     * runs to change what callbacks receive.
     */
    public static String page = "<html></html>";

    public final List<String> urls = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The super call keeps ShadowWebView's own last-URL tracking working alongside this list.
        super.loadUrl(url);
        urls.add(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null) {
            // Called synchronously with the same page whatever the script was.
            callback.onReceiveValue(page);
        }
    }
}
