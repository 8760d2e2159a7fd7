/*
 * Builds an in-app message view on the UI thread, lays it over the whole of the activity's content
 * view and then loads the given file into it. The view's close callback removes it from that same
 * content view, so a message stays on screen until the view reports that it has closed.
 */
package com.jalvifen.scale.inappmessages;

import android.app.Activity;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * Unity's entry point for in-app messages: shows an HTML message over the game until it closes.
 */
public class ScaleSDK_InAppMessages {

    /**
     * Shows filePath, inside the folder zipLocalPath that the message's zip was unpacked to.
     */
    public static void _showInAppMessage(final String campaignId, final String instanceId, final String zipLocalPath, final String filePath, final int callbackId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup content = activity.findViewById(android.R.id.content);
                // A one-element array lets the close callback, which is created before the view
                // exists, reach the finished view.
                final InAppMessageHtmlView[] view = new InAppMessageHtmlView[1];
                view[0] = new InAppMessageHtmlView(activity, campaignId, instanceId, zipLocalPath, callbackId, new InAppMessageHtmlView.OnCloseIAMCallback() {
                    @Override
                    public void onClose() {
                        content.removeView(view[0]);
                    }
                });
                content.addView(view[0], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view[0].loadLocalFile(filePath);
            }
        });
    }
}
