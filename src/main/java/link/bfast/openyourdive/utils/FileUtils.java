/*
 * Reads the content's display name through the ContentResolver, falls back to a name built from
 * its MIME type, and then streams the bytes into the app's cache directory. On an I/O failure it
 * logs the cause and returns null.
 */
package link.bfast.openyourdive.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Gives the chosen picture as a file the multipart upload can send:
     * the file itself for a file:// Uri, else a copy of the content in the cache directory; null when it cannot be copied.
     */
    public static File getFile(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // The cursor may be null or have no row; in both cases name stays null.
        Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null || name.equals("")) {
            // getType may give null for an unknown type, which yields no extension and the bare
            // name upload; image/png would give upload.png.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            name = (extension == null) ? "upload" : "upload." + extension;
        }

        // getName keeps only the last path segment, so a display name such as a/b.png becomes
        // b.png inside the cache directory; an earlier copy with the same name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        // Both streams close on every exit; a Uri that cannot be opened throws
        // FileNotFoundException, an IOException, and so also ends in null.
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end and otherwise the number of bytes read, so only that many
            // bytes are written each round.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.d("DEBUG", "FileUtils: cannot copy " + uri + ": " + e.getMessage());
            return null;
        }
        return file;
    }
}
