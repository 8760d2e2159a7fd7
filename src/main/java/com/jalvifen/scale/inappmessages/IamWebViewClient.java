/*
 * Connects an in-app message WebView to its asset loader and reports page load errors to a
 * callback. Navigation stays inside this WebView. Every request except a favicon goes to the asset
 * loader, and favicon requests are left to the WebView. Both the string-URL and request-object
 * forms of shouldInterceptRequest are overridden so interception works on older and newer WebView
 * callbacks.
 */
package com.jalvifen.scale.inappmessages;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

public class IamWebViewClient extends WebViewClient {

    public interface OnErrorCallback {
        public void onError(String errorMessage);
    }

    private final OnErrorCallback onErrorCallback;
    private final WebViewAssetLoader assetLoader;

    public IamWebViewClient(WebViewAssetLoader assetLoader, OnErrorCallback onErrorCallback) {
        this.assetLoader = assetLoader;
        this.onErrorCallback = onErrorCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets this WebView load the URL itself instead of handing it to another app.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The callback is optional; a set callback receives "description, path: failingUrl".
        if (onErrorCallback != null) {
            onErrorCallback.onError(description + ", path: " + failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.endsWith("/favicon.ico" )) {
            // Null leaves the favicon request to the WebView's own handling, outside the asset
            // loader.
            return null;
        } else {
            return assetLoader.shouldInterceptRequest(Uri.parse(url));
        }
    }

    // Need a separate "shouldInterceptRequest" function for lollipop and above
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final Uri url = request.getUrl();
        // getPath() can be null for some URIs, so it is checked before endsWith.
        if (url.getPath() != null && url.getPath().endsWith("/favicon.ico" )) {
            return null;
        } else {
            return assetLoader.shouldInterceptRequest(url);
        }
    }
}
