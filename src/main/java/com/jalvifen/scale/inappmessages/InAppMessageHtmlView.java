/*
 * Shows one in-app message from an unzipped directory in a transparent WebView, served over https
 * on the asset loader's domain. The constructor builds the asset loader before the WebView
 * settings, and the caller then calls loadLocalFile, which loads the page and starts a timeout.
 * Page script reports back through the "ScaleSDK" JavaScript object: onPresented and
 * onPresentFailed send a present result to Unity, and onAction sends the chosen action. Each
 * report carries campaignId, instanceId and callbackId. A failure or an action posts closeIAM to
 * the main thread, which cancels the timeout, destroys the view and notifies the close callback.
 */
package com.jalvifen.scale.inappmessages;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;

import org.json.JSONObject;

public class InAppMessageHtmlView extends WebView {
    /**
     * Sent as the "method" field, which Unity uses to route the message.
     */
    static String CLOSED_ACTION_NATIVE = "OnInAppMessageClosedActionNative";
    static String PRESENT_RESULT_NATIVE = "OnInAppMessagePresentResultNative";

    private static final String HTTPS_SCHEMA = "https";
    private static final String SCALE_SDK_JAVASCRIPT_OBJECT = "ScaleSDK";

    private WebViewAssetLoader assetLoader;

    private Runnable timeoutRunnable;
    /**
     * Volatile because the bridge thread sets it and the main thread reads it in the timeout
     * runnable.
     */
    private volatile boolean timeoutCanceled;

    private final StringBuilder webViewConsoleErrors = new StringBuilder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private OnCloseIAMCallback onCloseIAMCallback;
    private String campaignId;
    private int callbackId;
    private String instanceId;

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                webViewConsoleErrors.append(" ")
                        .append(consoleMessage.message())
                        .append(", source: ")
                        .append(consoleMessage.sourceId())
                        .append("(")
                        .append(consoleMessage.lineNumber())
                        .append(")")
                        .append(".");
            }
            return super.onConsoleMessage(consoleMessage);
        }
    };


    /**
     * The asset loader must be set up before initWebView, because the web view client takes it.
     */
    public InAppMessageHtmlView(Context context, String campaignId, String instanceId, String zipLocalPath, int callbackId, OnCloseIAMCallback onCloseIAMCallback) {
        super(context);
        this.campaignId = campaignId;
        this.instanceId = instanceId;
        this.callbackId = callbackId;
        this.onCloseIAMCallback = onCloseIAMCallback;
        setupAssetLoader(zipLocalPath);
        initWebView();
    }

    private void setupAssetLoader(String zipLocalPath) {
        try {
            assetLoader = new WebViewAssetLoader.Builder().addPathHandler("/", new ExternalAppStoragePathHandler(new File(zipLocalPath))).build();
        } catch (IllegalArgumentException e) {
            ScaleSDK.logNativeError("Failed to resolve the canonical path for the given directory: " + zipLocalPath, e);
            // Runs during construction: the failure goes to Unity at once, and the close is posted
            // to run later.
            onPresentFailed("Failed to setup assetLoader.");
        }
    }

    private void initWebView() {
        setBackgroundColor(Color.TRANSPARENT);
        // Page script calls the @JavascriptInterface methods of this view as
        // ScaleSDK.onPresented() and so on.
        addJavascriptInterface(this, SCALE_SDK_JAVASCRIPT_OBJECT);
        setWebChromeClient(webChromeClient);
        WebSettings webSettings = getSettings();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(false);
        webSettings.setDatabaseEnabled(false);
        webSettings.setDomStorageEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

        // Page load errors go through onPresentFailed, so Unity sees them as present failures.
        setWebViewClient(new IamWebViewClient(assetLoader, new IamWebViewClient.OnErrorCallback() {
            @Override
            public void onError(String errorMessage) {
                onPresentFailed(errorMessage);
            }
        }));
    }

    public void loadLocalFile(String filePath) {
        // Without an asset loader the message has already failed and its close is posted.
        if (assetLoader == null) {
            return;
        }
        String fullURLString = new Uri.Builder()
                .scheme(HTTPS_SCHEMA)
                .authority(WebViewAssetLoader.DEFAULT_DOMAIN)
                .appendEncodedPath(filePath)
                .build()
                .toString();

        loadUrl(fullURLString);

        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked because sendPresentResult sets the flag without removing the posted
                // runnable, so a late timeout must not report a second result.
                if (timeoutCanceled) {
                    return;
                }
                onPresentFailed("IAM failed to present in time.");
            }
        };
        // If onPresent is not called back from js within 3000 ms of loadUrl, it is considered a failure
        handler.postDelayed(timeoutRunnable, 3000);
    }

    @JavascriptInterface
    public void onAction(String id, String type, String auto, String payload) {
        try {
            JSONObject action = new JSONObject();
            action.put("id", id);
            action.put("type", type);
            // Only the exact string "true" gives true; any other value gives false.
            action.put("auto", auto.equals("true"));
            action.put("payload", payload);

            JSONObject parameters = new JSONObject();
            parameters.put("campaignId", campaignId);
            parameters.put("instanceId", instanceId);
            parameters.put("callbackId", callbackId);
            // The action goes in as a JSON string, not a nested object.
            parameters.put("action", action.toString());

            ScaleSDK.getInstance().unitySendMessageWithPayload(CLOSED_ACTION_NATIVE, null, parameters);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + CLOSED_ACTION_NATIVE + " with payload to unity", e);
        } finally {
            // Close is posted in finally, so the message closes even when sending fails.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeIAM();
                }
            });
        }
    }

    public void closeIAM() {
        try {
            if (handler != null) {
                // Removing the runnable and setting the flag both stop the timeout, including a
                // runnable that has already been taken off the queue.
                handler.removeCallbacks(timeoutRunnable);
            }
            timeoutCanceled = true;

            // The view is destroyed before the callback runs, so the callback must not use it.
            destroyWebView();
            if (onCloseIAMCallback != null) {
                onCloseIAMCallback.onClose();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroyWebView() {
            clearHistory();
            clearCache(true);
            onPause();
            removeAllViews();
            destroyDrawingCache();
            // destroy() comes last, because the calls above need a live WebView.
            destroy();
    }

    @JavascriptInterface
    public void onPresented() {
        // A null error means success: the message stays open.
        sendPresentResult(null);
    }

    @JavascriptInterface
    public void onPresentFailed(String errorMessage) {
        if (webViewConsoleErrors.length() > 0) {
            // For example "IAM failed to present in time." followed by any collected console
            // errors.
            errorMessage += webViewConsoleErrors.toString();
        }
        sendPresentResult(errorMessage);
    }

    private void sendPresentResult(String error) {
        // Set first so a pending timeout sees the result as already sent.
        timeoutCanceled = true;
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("campaignId", campaignId);
            parameters.put("instanceId", instanceId);
            parameters.put("callbackId", callbackId);
            // A null error leaves the "error" key out, which marks success for Unity.
            ScaleSDK.getInstance().unitySendMessageWithPayload(PRESENT_RESULT_NATIVE, error, parameters);
        } catch (Exception e) {
            ScaleSDK.logNativeError("Failed to send " + PRESENT_RESULT_NATIVE + " to unity", e);
        } finally {
            // Only failures close here. A shown message stays open until onAction closes it.
            // Closing is posted to the main thread, as page script reports on the bridge thread.
            if (error != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeIAM();
                    }
                });
            }
        }
    }

    /**
     * Called from closeIAM after the view has been destroyed.
     */
    public interface OnCloseIAMCallback {
        void onClose();
    }
}
