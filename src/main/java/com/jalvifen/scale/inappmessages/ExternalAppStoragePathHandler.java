/*
 * Serves files from one directory to a WebViewAssetLoader and refuses request paths that resolve
 * outside it. The constructor resolves the directory's canonical path once. Each request is
 * resolved under it through SDKAssetHelper and answered with a file stream and a guessed MIME
 * type, or with an empty response when the path is refused or the file cannot be opened.
 */
package com.jalvifen.scale.inappmessages;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import com.jalvifen.scale.ScaleSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ExternalAppStoragePathHandler implements WebViewAssetLoader.PathHandler {

    private final File directory;

    /**
     * Creates a PathHandler that serves files from the given directory.
     *
     * @param internalStorageDir The directory to be used to serve files.
     */
    public ExternalAppStoragePathHandler(File internalStorageDir) {
        try {
            this.directory = new File(SDKAssetHelper.getCanonicalDirPath(internalStorageDir));
        } catch (IOException e) {
            // Turned into an unchecked exception, which InAppMessageHtmlView catches when it
            // builds the loader.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public WebResourceResponse handle(String path) {
        try {
            // With directory /data/x/iam/, the path "../other.txt" resolves to /data/x/other.txt,
            // which does not start with the directory path, so null comes back.
            File file = SDKAssetHelper.getCanonicalFileIfChild(directory, path);
            if (file != null) {
                // The text encoding is left null, and the opened stream is handed to the WebView
                // to read.
                return new WebResourceResponse(SDKAssetHelper.guessMimeType(path), null, new FileInputStream(file));
            } else {
                ScaleSDK.logNativeError("The requested file: " + path + " is outside the mounted directory: " + directory, null);
            }
        } catch (IOException e) {
            ScaleSDK.logNativeError("Error opening the requested path: " + path, e);
        }
        // Non-null, so the asset loader treats the request as handled and does not try other
        // handlers.
        return new WebResourceResponse(null, null, null);
    }
}
