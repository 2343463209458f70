/*
 * Fetches the 7.html status page that sits next to a stream URL, parses it with
 * TrackMetadata.parse, and reports the outcome to a Listener. doInBackground leaves the stream URL
 * and an error code in fields that onPostExecute reads afterwards, so one instance serves one
 * fetch. On failure the listener first gets onError and then onResult with TrackMetadata.empty(),
 * so onResult is always called.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.os.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page (the stream's 7.html) into TrackMetadata.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata>
{
    interface Listener
    {
        void onResult(TrackMetadata metadata);

        /**
         * html is the stream that failed; responseCode is -1 when the page could not be fetched
         * and -3 when it was not a status page.
         */
        void onError(String html, int responseCode);
    }

    private final Listener listener;
    private String streamUrl;
    /**
     * Meaningful only when doInBackground returned null: -1 for fetch failures, -3 for a page that
     * does not parse.
     */
    private int errorCode;

    MetadataFetchTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params)
    {
        streamUrl = params[0];
        String page = streamUrl.endsWith("/") ? streamUrl + "7.html" : streamUrl + "/7.html";
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(page).openConnection();
            // Shoutcast answers the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and reading each wait at most 10 seconds, so a dead server ends as error
            // -1 instead of hanging.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, including a redirect, is reported like a network failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                errorCode = -1;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try
            {
                // The whole body is buffered in memory and then decoded as UTF-8 in one step.
                FileUtils.copy(in, body);
            }
            finally
            {
                in.close();
            }
            TrackMetadata metadata = TrackMetadata.parse(body.toString("UTF-8"));
            if (metadata == null)
            {
                errorCode = -3;
            }
            return metadata;
        }
        catch (IOException | RuntimeException e)
        {
            errorCode = -1;
            return null;
        }
        finally
        {
            // Runs on success and on failure, so the connection is always released.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * After an error the listener still gets the empty metadata, so the item's own info shows.
     */
    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        if (metadata == null)
        {
            listener.onError(streamUrl, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onResult(metadata);
    }
}
