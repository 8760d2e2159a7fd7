/*
 * Plays the Unity side of the tests. start gives UnityPlayer a Robolectric activity, and a static
 * initializer tees System.out and System.err into one buffer, so everything UnityPlayer and the
 * SDK print can be read back. Tests take a mark, which is the buffer's size, before acting and
 * read only the text after it. The buffer is never cleared, so marks only grow.
 */
package com.jalvifen.scale;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.junit.Assert.fail;

/**
 * Plays Unity's part in the tests: sets the current activity, and records what the Unity stand-in
 * and the native logs print, from before ScaleSDK is first touched.
 */
public final class UnityHost {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private static PrintStream tee(final PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Each byte goes both to the buffer and to the real stream, so output still shows
                // in the console.
                printed.write(b);
                original.write(b);
            }
        }, true);
    }

    public static Activity start() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    public static int mark() {
        return printed.size();
    }

    public static String printedSince(int mark) {
        return printed.toString().substring(mark);
    }

    /** Waits for text that a background thread prints after mark. */
    public static void waitFor(String text, int mark) throws InterruptedException {
        for (int tries = 0; !printedSince(mark).contains(text); tries++) {
            // 500 tries 10 ms apart give about five seconds before the test fails.
            if (tries == 500) {
                fail("Never printed: " + text);
            }
            Thread.sleep(10);
        }
    }

    /** The messages that Unity's NativeMessageReceiver got after mark. */
    public static List<JSONObject> messagesSince(int mark) throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        String prefix = ".NativeMessageReceiver: ";
        for (String line : printedSince(mark).split("\n")) {
            // Only lines that UnityPlayer printed for NativeMessageReceiver count, and the text
            // after the prefix is parsed as one JSON message.
            if (line.startsWith("Unity <- ") && line.contains(prefix)) {
                messages.add(new JSONObject(line.substring(line.indexOf(prefix) + prefix.length())));
            }
        }
        return messages;
    }
}
