package com.jalvifen.scale.pushnotifications;

/**
 * Push notifications bridge class that ScaleSDK._checkScaleClasses looks up by name.
 */
public class ScaleSDK_PushNotifications {
}
