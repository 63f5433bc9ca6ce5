package com.garvevik.bell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page (/7.html) of the SHOUTcast server of a live stream uri. The result goes
 * to the callback: the page's figures, or null when the page cannot be read.
 */
public class UrlMetadataTask extends TrackInfoTask<String, StreamMetadata> {

    private final MetadataCallback callback;

    public UrlMetadataTask(MetadataCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, an IOException, so the callback gets
            // null.
            final URL stream = new URL(params[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)page.openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Bell)");
            // Ten seconds for connecting and ten for each read. A timeout is an IOException, so a
            // silent server ends the task with null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final BufferedReader reader =
                new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            final StringBuilder html = new StringBuilder();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Line breaks are dropped, which parse does not need.
                html.append(line);
            }
            reader.close();
            return StreamMetadata.parse(html.toString());
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata meta) {
        // Null for a failed read and for a page that does not parse alike.
        this.callback.onMetadata(meta);
    }
}
