/*
 * Fetches the 7.html status page from the host and port of a stream URL and parses its
 * comma-separated fields into a StreamMetadata. The listener then gets the result, or the stream
 * URL on failure, on the main thread. Every network or parse failure becomes null, which
 * onPostExecute turns into onFailure.
 */
package com.quaderio.kicauan_pleci_gacor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's 7.html page, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,stream title".
 */
public class MetadataFetchTask extends LoadTask<String, StreamMetadata> {
    private final StreamMetadataListener listener;
    private String streamUrl;

    public MetadataFetchTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            // Keeps the protocol, host and port but drops the path, so a stream on port 8000 at
            // /live is asked for /7.html on port 8000; a port of -1 keeps the protocol's default.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // Stream servers send the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                // The size is checked only after each read, so the body can pass 64 KiB by up to
                // one 4096-byte buffer before the loop stops.
                while ((read = in.read(buffer)) != -1 && body.size() < 65536) {
                    body.write(buffer, 0, read);
                }
                // ISO-8859-1 maps every byte to one char, so any body decodes without error.
                return parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException ex) {
            return null;
        }
    }

    /** The status in a 7.html page, or null when the page does not hold one. */
    static StreamMetadata parse(String html) {
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves commas in the title alone: "3,1,10,100,5,128,A, B" gives the title
        // "A, B".
        String[] fields = text.split(",", 7);
        if (fields.length < 6) return null;
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.streamTitle = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onLoad(metadata);
        } else {
            listener.onFailure(streamUrl);
        }
    }
}
