/*
 * Checks how ScaleSDK queues and formats messages to Unity, using the lines UnityPlayer prints as
 * UnityHost records them, and checks that every bridge class is found by name.
 */
package com.jalvifen.scale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDKTest {
    @Before
    public void setUp() {
        UnityHost.start();
    }

    @Test
    public void messagesReachTheGameObjectNamedWhenThePostRuns() throws Exception {
        ScaleSDK._setGameObjectName("Old");
        int mark = UnityHost.mark();
        ScaleSDK.getInstance().unitySendMessageWithPayload("M1", null, null);
        ScaleSDK.getInstance().unitySendMessageWithPayload("M2", "bad", new JSONObject().put("a", 1));
        // Sending only posts to the main looper, so nothing is printed yet.
        assertEquals("", UnityHost.printedSince(mark));

        ScaleSDK._setGameObjectName("Game");
        shadowOf(getMainLooper()).idle();
        // The name set after sending is the one used, so the target is read when each post runs. A
        // null error and a null payload are left out of the JSON.
        assertEquals("Unity <- Game.NativeMessageReceiver: {\"method\":\"M1\"}\n"
                + "Unity <- Game.NativeMessageReceiver: {\"method\":\"M2\",\"error\":\"bad\",\"payload\":{\"a\":1}}\n",
                UnityHost.printedSince(mark));
    }

    @Test
    public void checkScaleClassesFindsEveryBridgeClass() {
        int mark = UnityHost.mark();
        ScaleSDK._checkScaleClasses();
        assertFalse(UnityHost.printedSince(mark).contains("Could not find class"));
    }
}
