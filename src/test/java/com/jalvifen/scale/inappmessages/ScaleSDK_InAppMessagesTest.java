/*
 * Tests InAppMessageHtmlView as ScaleSDK_InAppMessages shows it. setUp writes a one-line page into
 * a temporary folder, shows it with campaign c1, instance i1 and callback 7, and takes the view
 * from the content view. Each test plays the page or WebView side by calling the view's callbacks.
 * It then idles the main looper so queued messages print, and checks what Unity got and whether
 * the view is still on screen.
 */
package com.jalvifen.scale.inappmessages;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;

import com.jalvifen.scale.ScaleSDK;
import com.jalvifen.scale.UnityHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDK_InAppMessagesTest {
    private static final String PAGE = "<html><body>Sale!</body></html>";
    /**
     * Files are served under this host's root, so index.html here maps to index.html in the
     * folder.
     */
    private static final String URL = "https://appassets.androidplatform.net/index.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ViewGroup content;
    private InAppMessageHtmlView view;

    @Before
    public void setUp() throws Exception {
        Activity activity = UnityHost.start();
        ScaleSDK._setGameObjectName("Game");
        Files.write(new File(folder.getRoot(), "index.html").toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        ScaleSDK_InAppMessages._showInAppMessage("c1", "i1", folder.getRoot().getPath(), "index.html", 7);
        content = activity.findViewById(android.R.id.content);
        // runOnUiThread runs at once on Robolectric's main thread, so the view is already added.
        view = (InAppMessageHtmlView) content.getChildAt(0);
    }

    /**
     * Idles the main looper first, since the view posts its messages to Unity there, and then
     * parses what printed after the mark.
     */
    private List<JSONObject> deliver(int mark) throws Exception {
        shadowOf(getMainLooper()).idle();
        return UnityHost.messagesSince(mark);
    }

    private void assertResult(JSONObject message, String method) throws Exception {
        assertEquals(method, message.getString("method"));
        JSONObject payload = message.getJSONObject("payload");
        assertEquals("c1", payload.getString("campaignId"));
        assertEquals("i1", payload.getString("instanceId"));
        assertEquals(7, payload.getInt("callbackId"));
    }

    @Test
    public void showLoadsTheFileAndServesOnlyItsFolder() throws Exception {
        assertEquals(URL, shadowOf(view).getLastLoadedUrl());
        WebResourceResponse page = view.getWebViewClient().shouldInterceptRequest(view, URL);
        assertEquals("text/html", page.getMimeType());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = page.getData()) {
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
        }
        assertEquals(PAGE, bytes.toString("UTF-8"));

        // A path climbing out of the folder gets a response with no data, while a file missing
        // from the folder gets no response at all, which leaves that request to WebView's normal
        // loading.
        assertNull(view.getWebViewClient().shouldInterceptRequest(view, "https://appassets.androidplatform.net/../x").getData());
        assertNull(view.getWebViewClient().shouldInterceptRequest(view, "https://appassets.androidplatform.net/favicon.ico"));
    }

    @Test
    public void presentedStaysOpenUntilAnActionClosesIt() throws Exception {
        int mark = UnityHost.mark();
        view.onPresented();
        // Idling 3000 ms reaches the timeout that fails an unpresented message, so the view
        // staying open shows that onPresented stopped it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        List<JSONObject> messages = deliver(mark);
        assertEquals(1, messages.size());
        assertResult(messages.get(0), "OnInAppMessagePresentResultNative");
        assertFalse(messages.get(0).has("error"));
        assertSame(view, content.getChildAt(0));

        view.onAction("a1", "button", "true", "p");
        messages = deliver(mark);
        assertResult(messages.get(1), "OnInAppMessageClosedActionNative");
        // The action goes out as a JSON string inside the payload, with the string true turned
        // into a boolean.
        assertEquals("{\"id\":\"a1\",\"type\":\"button\",\"auto\":true,\"payload\":\"p\"}",
                messages.get(1).getJSONObject("payload").getString("action"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void actionWithoutAutoSendsNothingButCloses() throws Exception {
        int mark = UnityHost.mark();
        // A null auto sends no action to Unity but still closes the view.
        view.onAction("a1", "button", null, "p");
        assertEquals(0, deliver(mark).size());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void noResultIn3000msFailsWithTheConsoleErrorsAndCloses() throws Exception {
        // Only the ERROR-level line ends up in the failure text; the warning is dropped.
        view.getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught x", "a.js", 3, ConsoleMessage.MessageLevel.ERROR));
        view.getWebChromeClient().onConsoleMessage(new ConsoleMessage("just a warning", "a.js", 4, ConsoleMessage.MessageLevel.WARNING));
        int mark = UnityHost.mark();
        // At 2999 ms the view is still up, and one more millisecond reaches the 3000 ms timeout.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(1, content.getChildCount());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        List<JSONObject> messages = deliver(mark);
        assertResult(messages.get(0), "OnInAppMessagePresentResultNative");
        // The error joins the timeout notice with each kept console error, written as message,
        // source: file(line).
        assertEquals("IAM failed to present in time. Uncaught x, source: a.js(3).", messages.get(0).getString("error"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void loadErrorFailsWithDescriptionAndPath() throws Exception {
        int mark = UnityHost.mark();
        view.getWebViewClient().onReceivedError(view, -2, "net::ERR_FAILED", URL);
        List<JSONObject> messages = deliver(mark);
        // The load error's description and failing URL become the error, and the view closes.
        assertEquals("net::ERR_FAILED, path: " + URL, messages.get(0).getString("error"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void pageFailureOnTheBridgeThreadFailsAndCloses() throws Exception {
        final Thread[] closedOn = new Thread[1];
        content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                closedOn[0] = Thread.currentThread();
            }
        });
        int mark = UnityHost.mark();
        // onPresentFailed is called from a plain thread, as a JavaScript bridge call would be,
        // while the listener records which thread removes the view.
        Thread bridge = new Thread(() -> view.onPresentFailed("bad page"));
        bridge.start();
        bridge.join();
        List<JSONObject> messages = deliver(mark);
        assertEquals("bad page", messages.get(0).getString("error"));
        // Removal happens on the main looper's thread even when the failure arrives on another
        // thread.
        assertSame(getMainLooper().getThread(), closedOn[0]);
    }
}
