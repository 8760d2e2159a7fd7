/*
 * Routes JSON messages from native code to a Unity game object and creates the billing client.
 * Creating the singleton builds a ScaleSDKBilling, which starts connecting to the billing service
 * straight away. Every message is delivered through UnitySendMessage on the main thread to the
 * object named by _setGameObjectName, so that name must be set before messages can reach the game.
 * The two logging helpers write to the process's standard error and standard output streams.
 */
package com.jalvifen.scale;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.PrintWriter;

import org.json.JSONObject;

/**
 * Singleton that forwards native messages to the Unity game object and owns the billing client.
 */
public class ScaleSDK {
    /**
     * Created when the class is first used, so the first touch of ScaleSDK also builds the billing
     * client and starts its connection.
     */
    private static final ScaleSDK instance = new ScaleSDK();

    private final ScaleSDKBilling scaleSDKBilling = new ScaleSDKBilling();
    /**
     * Bound to the main looper, so delivery to Unity runs on the main thread whichever thread
     * calls in, such as billing callbacks or the page-script bridge thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ScaleSDK getInstance() {
        return instance;
    }

    /**
     * Read inside the posted runnable when it runs, not when the message is built, so the name
     * current at delivery time is the one used.
     */
    private String gameObjectName;

    public static void _setGameObjectName(String gameObjectName) {
        instance.gameObjectName = gameObjectName;
    }

    public static void disconnectBillingClient() {
        instance.scaleSDKBilling.disconnect();
    }

    /**
     * Builds {"method", "error", "payload"} and leaves out null keys; for example method
     * "OnNativePurchase" with a null error gives {"method":"OnNativePurchase","payload":{...}}.
     */
    public void unitySendMessageWithPayload(String method, String error, JSONObject payload) {
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            if (error != null) {
                message.put("error", error);
            }
            if (payload != null) {
                message.put("payload", payload);
            }
        } catch (Exception e) {
            logNativeError("Failed to build message for callback: " + method, e);
            // A message that cannot be built is only logged and never sent.
            return;
        }

        // Serialized on the calling thread, so the posted runnable carries a fixed string even if
        // the payload object changes later.
        String messageStr = message.toString();
        if (messageStr == null) {
            logNativeError("Could not serialize JSON message for callback: " + method, null);
            return;
        }
        // Posting makes delivery asynchronous: this method returns before Unity receives anything.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UnityPlayer.UnitySendMessage(gameObjectName, "NativeMessageReceiver", messageStr);
                } catch (Exception e) {
                    logNativeError("Could not send to NativeMessageReceiver with messageStr: " + messageStr, e);
                }
            }
        });
    }

    public static void logNativeError(String errorMessage, Exception rawException) {
        // Wraps the shared stream and is flushed but not closed, because closing a PrintWriter
        // also closes System.err.
        PrintWriter out = new PrintWriter(System.err);
        out.printf("ScaleSDK Native error: %s %n", errorMessage);
        if (rawException != null) {
            rawException.printStackTrace(out);
        }
        out.flush();
    }

    public static void logNative(String errorMessage) {
        PrintWriter out = new PrintWriter(System.out);
        out.printf("ScaleSDK Native: %s %n", errorMessage);
        out.flush();
    }

    /**
     * Missing classes are only logged, one line for each, and nothing is thrown.
     */
    public static void _checkScaleClasses() {
        checkClassByName("com.jalvifen.scale.attribution.ScaleSDK_Attribution");
        checkClassByName("com.jalvifen.scale.inappmessages.ScaleSDK_InAppMessages");
        checkClassByName("com.jalvifen.scale.pushnotifications.ScaleSDK_PushNotifications");
    }

    private static void checkClassByName(String classPath) {
        if (!classExists(classPath)) {
            logNativeError("Could not find class: " + classPath + ". Did you forget to add it to the obfuscator ignore file?", null);
        }
    }

    private static boolean classExists(String className) {
        try {
            // Class.forName(String) also initializes the class when it is found, so static
            // initializers of the checked classes run here.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
