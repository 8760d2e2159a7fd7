package com.jalvifen.scale.attribution;

/**
 * Attribution bridge class that ScaleSDK._checkScaleClasses looks up by name.
 */
public class ScaleSDK_Attribution {
}
