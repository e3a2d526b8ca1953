/*
 * Fetches a stream server's status page on a background thread, parses its seven comma-separated
 * fields into a LoadResult and reports to the callback on the UI thread. doInBackground leaves the
 * stream's URI and an error code in fields, and onPostExecute reads those fields to choose between
 * onResult and onError.
 */
package com.evtedor.tamilsongs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server's SHOUTcast-style status page, /7.html, whose
 * body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, LoadResult> {

    /**
     * Receives the statistics, or the error code with the stream whose page failed, on the UI
     * thread.
     */
    public interface ResultCallback {
        void onResult(LoadResult result);

        /**
         * @param uri  the stream whose status page failed
         * @param code ERROR_UNREACHABLE, ERROR_TIMEOUT or ERROR_BAD_PAGE
         */
        void onError(String uri, int code);
    }

    /** The server could not be reached or gave no status page: the stream is not asked again. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server did not answer in time: worth asking again. */
    static final int ERROR_TIMEOUT = -2;
    /** The page is not a status page: the stream is not asked again. */
    static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private final ResultCallback callback;
    /**
     * Set by doInBackground and read by onPostExecute, which runs after it; error only matters
     * when the result is null.
     */
    private String uri;
    private int error;

    public RemoteTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        try {
            // Resolving an absolute path against the stream URL keeps the scheme, host and port
            // and replaces the path, so a stream on port 8000 at /live is asked for /7.html on the
            // same host and port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast servers answer other clients with the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StringBuilder html = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops the line breaks, so a page split over several lines reaches parse
                // as one string.
                for (String line; (line = reader.readLine()) != null; )
                    html.append(line);
                reader.close();
            } finally {
                connection.disconnect();
            }
            LoadResult result = parse(html.toString());
            if (result == null)
                error = ERROR_BAD_PAGE;
            return result;
        } catch (SocketTimeoutException e) {
            // Caught before IOException, of which SocketTimeoutException is a subclass, so a slow
            // server is told apart from an unreachable one.
            error = ERROR_TIMEOUT;
        } catch (IOException e) {
            // Any other IOException, a malformed URL or an error status included, counts as
            // unreachable.
            error = ERROR_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null)
            callback.onResult(result);
        else
            callback.onError(uri, error);
    }

    /**
     * The statistics in a status page, or null when its text (tags removed) is not six whole
     * numbers and a song title, comma-separated; the title may hold commas.
     */
    static LoadResult parse(String html) {
        // Tags are stripped first, and the split then stops at seven parts so that commas stay in
        // the title. For example, "<body>3,1,9,50,2,128,A, B</body>" gives six numbers and the
        // title "A, B".
        String[] values = TAG.matcher(html).replaceAll("").trim().split(",", 7);
        // Fewer than six commas means the text is not a status page.
        if (values.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(values[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }
}
