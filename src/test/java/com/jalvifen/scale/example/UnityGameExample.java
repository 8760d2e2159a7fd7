/*
 * Runs one in-app message end to end as a demonstration. It shows the message from a folder chosen
 * by system property, serves the loaded URL through the view's own WebViewClient and prints the
 * result. It then presents and closes the message and prints whether the view left the screen.
 * Nothing is asserted, so the printed output is the result.
 */
package com.jalvifen.scale.example;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import com.jalvifen.scale.ScaleSDK;
import com.jalvifen.scale.UnityHost;
import com.jalvifen.scale.inappmessages.InAppMessageHtmlView;
import com.jalvifen.scale.inappmessages.ScaleSDK_InAppMessages;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Example: plays the Unity game's part, and that of the WebView and the page of one in-app message.
 * -Diam.folder names the message's folder (default: the sample message), -Diam.file its HTML file.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    @Test
    public void run() throws Exception {
        UnityHost.start();
        ScaleSDK._setGameObjectName("ScaleSDKReceiver");
        ScaleSDK._checkScaleClasses();

        String folder = System.getProperty("iam.folder", getClass().getResource("/sample-message").getPath());
        String file = System.getProperty("iam.file", "index.html");
        ScaleSDK_InAppMessages._showInAppMessage("campaign-1", "instance-1", folder, file, 1);
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        // runOnUiThread runs at once when called on Robolectric's main thread, so the view is
        // already the content view's first child here.
        InAppMessageHtmlView view = (InAppMessageHtmlView) content.getChildAt(0);

        String url = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse served = view.getWebViewClient().shouldInterceptRequest(view, url);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        // A response without data, such as one for a path outside the folder, prints as an empty
        // page.
        if (served.getData() != null) {
            try (InputStream in = served.getData()) {
                for (int b; (b = in.read()) != -1; ) {
                    page.write(b);
                }
            }
        }
        System.out.println("WebView loaded " + url + " and got " + served.getMimeType() + ":\n" + page.toString("UTF-8"));

        view.onPresented();
        shadowOf(getMainLooper()).idle();
        view.onAction("close", "button", "false", "");
        // The close goes through the main looper, so the looper is idled before checking whether
        // the view is still a child.
        shadowOf(getMainLooper()).idle();
        System.out.println("Message view on screen: " + (content.indexOfChild(view) >= 0));
    }
}
