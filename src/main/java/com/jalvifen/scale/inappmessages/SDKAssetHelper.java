package com.jalvifen.scale.inappmessages;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

public class SDKAssetHelper {

    /**
     * Guesses MimeType. Returns 'text/plain' if type cannot be determined.
     *
     * @return MimeType or {@code 'text/plain'} if it cannot be determined.
     */
    public static String guessMimeType(String fileName) {
        // Guessed from the file extension alone. Unknown extensions fall back to text/plain.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null) {
            mimeType = "text/plain";
        }
        return mimeType;
    }


    /**
     * Resolves a canonical path and make sure it ends with '/'.
     *
     * @param file the directory to get the canonical path from.
     * @return Canonical path of the directory always ending with '/'.
     * @throws IOException if an I/O error occurs.
     */
    public static String getCanonicalDirPath(File file) throws IOException {
        String canonicalPath = file.getCanonicalPath();
        // The trailing slash keeps the prefix check exact. Without it "/data/iam" would also match
        // "/data/iam2/x".
        if (!canonicalPath.endsWith("/")) {
            canonicalPath += "/";
        }
        return canonicalPath;
    }

    /**
     * Resolves the given {@code path} under the given {@code directory}. If the {@code path} is
     * a valid child of the {@code directory} its canonical path is returned, otherwise
     * {@code null}.
     *
     * @param directory The directory under which the path must be resolved.
     * @param path      The relative path that will be resolved under the directory.
     * @return The canonical path corresponding to the given path under the given directory.
     * @throws IOException if an I/O error occurs.
     */
    public static File getCanonicalFileIfChild(File directory, String path) throws IOException {
        String canonicalDirPath = getCanonicalDirPath(directory);
        // Canonicalizing resolves ".." and symlinks before the check. For example, "../x" under
        // "/data/iam/" becomes "/data/x" and is rejected.
        String canonicalPath = new File(directory, path).getCanonicalPath();
        // The directory itself is rejected too. An empty path resolves to "/data/iam", which lacks
        // the trailing "/".
        if (canonicalPath.startsWith(canonicalDirPath)) {
            return new File(canonicalPath);
        }
        return null;
    }
}
