/*
 * Fetches a web audio file on the LoadTask's background thread and hands the start of its body to
 * tagsOrFailure. The result is the tags, or a Type that TagLoadTask passes to the listener's
 * onFailure.
 */
package com.quaderio.kicauan_pleci_gacor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of an audio file on the web.
 */
public class StreamLoadTask extends TagLoadTask<String> {

    public StreamLoadTask(StreamLoadListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            // Only the first URL is read. A non-HTTP URL makes this cast throw, and that is
            // reported as NETWORK.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status outside 200–299 counts as a network failure: 404 / 100 = 4, which is
                // not 2.
                if (connection.getResponseCode() / 100 != 2) return Type.NETWORK;
                String contentType = connection.getContentType();
                // A text reply, such as an HTML error page, is UNSUPPORTED rather than a parse
                // failure.
                if (contentType != null && contentType.startsWith("text/")) return Type.UNSUPPORTED;
                try (InputStream in = connection.getInputStream()) {
                    return tagsOrFailure(StreamUtils.readHeader(in));
                }
            } finally {
                // Runs on every return path, including the early ones above.
                connection.disconnect();
            }
        } catch (IOException | ClassCastException ex) {
            return Type.NETWORK;
        }
    }
}
