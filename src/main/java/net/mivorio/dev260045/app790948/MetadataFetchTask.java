package net.mivorio.dev260045.app790948;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status: execute(streamUrl) reads the Shoutcast v1 status page
 * http://host:port/7.html of the stream's server, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * <p>
 * A ResultListener gets onResult with the status, or, on a failure, onError(text, code) and then
 * onResult(TrackInfo2.empty()). The codes:
 * <ul>
 * <li>-1: the page is not a status line (the server is no Shoutcast v1 server); text = stream URL</li>
 * <li>-2: the server can't be reached or the page not read; text = the cause</li>
 * <li>-3: the server answers the page with an HTTP error; text = stream URL</li>
 * <li>-4: the stream URL is no http(s) URL; text = stream URL</li>
 * <li>-5: the task was cancelled (no onResult follows); text = stream URL</li>
 * </ul>
 * On -1 and -3 the page won't do for this stream, so the activities keep the text (the URL) and
 * ask no more for it.
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    /**
     * The codes are all negative, so an errorCode of 0 means no failure.
     */
    private static final int BAD_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int HTTP_ERROR = -3;
    private static final int BAD_URL = -4;
    private static final int CANCELLED = -5;

    public interface ResultListener {

        /** A failure, with its code (see MetadataFetchTask) and text. */
        void onError(String html, int code);

        /** The status; TrackInfo2.empty() after a failure. */
        void onResult(TrackInfo2 info);
    }

    private final ResultListener resultListener;
    /**
     * These are written by doInBackground on the worker thread and read in onPostExecute or
     * onCancelled on the main thread.
     */
    private volatile String streamUrl;
    private volatile String errorText;
    private volatile int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        // The cast picks which superclass constructor receives the null.
        super((Listener) null);
        this.resultListener = listener;
    }

    public MetadataFetchTask(Listener listener) {
        super(listener);
        this.resultListener = null;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        URL page;
        try {
            URL stream = new URL(streamUrl);
            // Lets both http and https through; e.g. an ftp or file URL gives BAD_URL.
            if (!stream.getProtocol().startsWith("http")) {
                return fail(BAD_URL, streamUrl);
            }
            page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            return fail(BAD_URL, streamUrl);
        }
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Shoutcast servers send the stream itself, not the page, to other clients.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(HTTP_ERROR, streamUrl);
                }
                body = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // String.valueOf gives the exception class and its message, and "null" never comes
            // from a null message alone.
            return fail(UNREACHABLE, String.valueOf(e));
        }
        // Strips tags, then splits into at most 7 fields, so commas in the song title stay in it:
        // "<body>1,1,5,100,1,128,A, B</body>" gives the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return fail(BAD_PAGE, streamUrl);
        }
        // The first six fields must all be integers; anything else rejects the page as BAD_PAGE.
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(BAD_PAGE, streamUrl);
        }
        return new TrackInfo2(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (resultListener != null) {
            if (errorCode != 0) {
                resultListener.onError(errorText, errorCode);
            }
            // A null result means fail() ran; a successful run only ever returns a TrackInfo2.
            resultListener.onResult(info == null ? TrackInfo2.empty() : (TrackInfo2) info);
        }
        // The superclass receives the result as it is, which is null after a failure.
        super.onPostExecute(info);
    }

    @Override
    protected void onCancelled() {
        if (resultListener != null) {
            // streamUrl is still null if the task is cancelled before doInBackground starts.
            resultListener.onError(streamUrl, CANCELLED);
        }
    }

    /**
     * Returns null so that callers can return its result directly.
     */
    private TrackInfo fail(int code, String text) {
        errorText = text;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8; the finally closes the stream on every path.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
