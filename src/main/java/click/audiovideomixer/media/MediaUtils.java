/*
 * Copies a binary from an input stream into a fixed folder under java.io.tmpdir and marks it
 * executable. init must create that folder before installBinary writes into it.
 */
package click.audiovideomixer.media;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the media binaries that ship as assets into a folder where they can be run.
 */
public class MediaUtils {

    private static final String TAG = "MediaUtils";

    /** The folder that binaries are installed into: under the app's temporary folder. */
    public static File config = new File(System.getProperty("java.io.tmpdir"), "bin");

    public static void init(File folder) {
        folder.mkdirs();
    }

    /** Writes in to names[0] in config's folder and makes it executable. */
    public static void installBinary(String[] names, InputStream in) throws IOException {
        // Only the first name is used; an empty array throws ArrayIndexOutOfBoundsException before
        // anything is written.
        File binary = new File(config, names[0]);
        try (OutputStream out = new FileOutputStream(binary)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The caller's stream is closed here even when the copy fails, so the caller must not
            // reuse it.
            in.close();
        }
        // The one-argument form makes the file executable for its owner only, and only after the
        // copy has finished.
        binary.setExecutable(true);
    }

    public static void logError(Exception e) {
        Log.e(TAG, "Cannot install binary", e);
    }
}
