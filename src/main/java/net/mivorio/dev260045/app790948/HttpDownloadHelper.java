package net.mivorio.dev260045.app790948;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpDownloadHelper {

    /** Told of a transfer's size and progress; reportProgress returns true to stop it. */
    public interface DownloadListener {
        /**
         * Read at the start and again after each report, so it may change between reports.
         */
        int getChunkSize();

        boolean reportProgress(long progressBytes);

        /**
         * Takes 0 when the reply gives no length.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloadHelper() {
    }

    /** Opens a GET connection; acceptHeader and headers (name to value) may be null. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // The cast holds only for http and https URLs; other schemes throw ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (headers != null)
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        return connection;
    }

    /** True when the reply's media type, parameters aside, is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A reply with no Content-Type counts as acceptable.
        if (contentType == null)
            return false;
        // e.g. "text/html; charset=utf-8" becomes "text/html".
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : mimeTypes)
            if (mimeType.equalsIgnoreCase(unacceptable))
                return true;
        return false;
    }

    /**
     * Writes the reply body to target, reporting progress every chunk and at the end. An error
     * reply throws before target is created; a stop asked for by the listener removes the part
     * already written.
     */
    public static void downloadToFile(HttpURLConnection connection, File target, DownloadListener listener) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            // getContentLength() gives -1 for an unknown length, which is turned into 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            boolean stopped = false;
            long total = 0;
            long reported = 0;
            // The first report comes once one chunk has been written.
            long nextReport = listener.getChunkSize();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // stopped is tested before the next read, so a stop reads no further data.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        stopped = listener.reportProgress(total);
                        reported = total;
                        // The next mark counts from the reported total: with a chunk size of
                        // 100000 and 8192-byte reads, reports come at 106496 and then 212992.
                        nextReport = total + listener.getChunkSize();
                    }
                }
            }
            // Sends the final total unless the last report already gave it; an empty body is never
            // reported.
            if (!stopped && reported != total)
                stopped = listener.reportProgress(total);
            // By now the output stream is closed, so the partial file can be removed.
            if (stopped)
                target.delete();
        } finally {
            // Runs on every path, the exceptions included.
            connection.disconnect();
        }
    }
}
