/*
 * Maps a URI path of the form /root-name/relative-path to a file under a root stored in the roots
 * map. It resolves that file canonically and rejects any result outside the root.
 */
package app.support;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public final class UriPathResolver {
    /**
     * Keys are decoded root names, values the root directories they map to.
     */
    public final HashMap roots = new HashMap();

    public final File getFileForUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // 47 is the slash character; a path without a second slash makes indexOf return -1 and
        // substring throw.
        int indexOf = encodedPath.indexOf(47, 1);
        String decode = Uri.decode(encodedPath.substring(1, indexOf));
        String decode2 = Uri.decode(encodedPath.substring(indexOf + 1));
        File file = (File) this.roots.get(decode);
        if (file != null) {
            File file2 = new File(file, decode2);
            try {
                // Canonicalising collapses .. segments, so /docs/../../x under root /data/files
                // becomes /data/x, which the check below rejects.
                file2 = file2.getCanonicalFile();
            } catch (IOException unused) {
                throw new IllegalArgumentException("Failed to resolve canonical path for ".concat(String.valueOf(file2)));
            }
            // The resolved file must be the root itself or lie inside it
            String rootPath = file.getPath();
            String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
            if (!file2.getPath().equals(rootPath) && !file2.getPath().startsWith(rootPrefix)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
            return file2;
        }
        throw new IllegalArgumentException("Unable to find configured root for ".concat(String.valueOf(uri)));
    }
}
