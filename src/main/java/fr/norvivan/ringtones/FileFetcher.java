/*
 * Streams an HTTP response body into a local file in chunks whose size the listener chooses, and
 * checks the response's MIME type before anything is written. After each chunk the listener gets
 * the running byte total, and it can stop the transfer. It also learns the total length when the
 * server sends one. The finally block closes the file, removes it unless the whole body arrived,
 * and always disconnects.
 */
package fr.norvivan.ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP
 */
public class FileFetcher {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        // Bytes read between two progress reports
        int getBufferSize();

        // Returns true to stop the download
        boolean onProgress(long progressBytes);
    }

    /**
     * Sends acceptHeader as Accept. An error status, a response whose MIME type is in
     * unacceptableMimeTypes (may be null) or a failed transfer throws IOException. A stop from the
     * listener returns normally. Either way a partly written dest is deleted.
     */
    public static void fetch(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getInputStream sends the request and throws IOException for an error status, before
            // dest has been opened, so no file exists yet at that point.
            InputStream in = connection.getInputStream();

            // "text/html; charset=utf-8" is matched as "text/html"
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type: " + type);
            }
            // getContentLength returns -1 when the server sends no length, and setTotalBytes is
            // then never called.
            long length = connection.getContentLength();
            if (length >= 0) {
                listener.setTotalBytes(length);
            }

            out = new FileOutputStream(dest);
            // The buffer size sets how often progress is reported: with 65536, a 200000-byte body
            // is reported at 65536, 131072, 196608 and 200000.
            byte[] buffer = new byte[listener.getBufferSize()];
            long progress = 0;
            boolean end = false;
            while (!end) {
                // Fill the buffer, then write and report it
                int filled = 0;
                while (filled < buffer.length) {
                    int n = in.read(buffer, filled, buffer.length - filled);
                    if (n < 0) {
                        end = true;
                        break;
                    }
                    filled += n;
                }
                // When the body length is an exact multiple of the buffer, the last pass fills 0
                // bytes; it writes nothing but reports the same total once more.
                out.write(buffer, 0, filled);
                progress += filled;
                if (listener.onProgress(progress)) {
                    // Returning here passes through finally with complete still false, so the
                    // partly written file is deleted.
                    return;
                }
            }
            complete = true;
        } finally {
            if (out != null) {
                out.close();
                if (!complete) {
                    dest.delete();
                }
            }
            connection.disconnect();
        }
    }
}
