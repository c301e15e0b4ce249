/*
 * doInBackground fetches and parses the status page, and records any failure in errorCode instead
 * of throwing. onPostExecute then reports the result: onError first when errorCode is set, and
 * onTrackInfo in every case. A failure always yields TrackInfo.empty(), never null. The url and
 * errorCode fields carry state from the background step to the result step, so one instance serves
 * one execution.
 */
package com.solrivo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html on the stream's host and port).
 */
public class StreamMetadataTask extends LoadTask<String, TrackInfo> {

    /**
     * The server could not be reached or refused the page.
     */
    static final int ERROR_UNREACHABLE = -1;
    /**
     * The server answered something other than a status line.
     */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    public interface TrackInfoListener {
        /**
         * The status, or TrackInfo.empty() when there is none; on the main thread.
         */
        void onTrackInfo(TrackInfo info);

        /**
         * Called before onTrackInfo when the status could not be had, with the stream's address.
         */
        void onError(String url, int code);
    }

    private final TrackInfoListener listener;
    private String url;
    /**
     * Stays 0 on success, so 0 means no error; both error codes are negative.
     */
    private int errorCode;

    public StreamMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Stream servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // the task indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_UNREACHABLE;
                    return TrackInfo.empty();
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder page = new StringBuilder();
                String line;
                // Lines are joined without separators. Reading stops once at least 8192 characters
                // are held, so a long page is cut short after the line that passes the limit.
                while ((line = reader.readLine()) != null && page.length() < 8192) {
                    page.append(line);
                }
                reader.close();
                TrackInfo info = TrackInfo.parse(page.toString());
                if (info == null) {
                    // A page that is not a status line gets its own code, so the listener can tell
                    // it apart from an unreachable server.
                    errorCode = ERROR_NOT_A_STATUS_PAGE;
                    return TrackInfo.empty();
                }
                return info;
            } finally {
                // The connection is released whether parsing succeeds or the method returns early.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a badly formed address, since MalformedURLException is an IOException.
            errorCode = ERROR_UNREACHABLE;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onTrackInfo(info);
    }
}
