package com.quaderio.kicauan_pleci_gacor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file, reporting progress to a {@link Listener}.
 */
public final class DownloadHelper {

    public interface Listener {
        void setTotalBytes(long totalBytes);

        /** Called with the bytes received so far; returning true aborts the transfer. */
        boolean onProgress(long bytes);

        int getChunkSize();
    }

    private DownloadHelper() {
    }

    /**
     * Downloads fromUri into destFile. The Accept header is sent when given, and a response
     * whose MIME type is unacceptable is refused. Any failure is an IOException and leaves no
     * partial file behind; so does an abort by the listener.
     */
    public static void download(String fromUri, File destFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if(acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        // Stays false on an exception and on a listener abort, so finally deletes the file in both
        // cases.
        boolean complete = false;
        try {
            if(connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Any non-2xx code is refused before the file is opened, including a redirect that
                // was not followed.
                if(code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if(contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case, so "Audio/MPEG; charset=x" is checked as
                // "audio/mpeg". The set must hold bare lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if(unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            int chunkSize = listener.getChunkSize();

            File parent = destFile.getParentFile();
            if(parent != null) parent.mkdirs();
            try(InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                // Reports follow read sizes, not fixed steps. With a chunk of 65536, the first
                // report comes at the first total at or past 65536, and the next one 65536 past
                // that total. A chunk of 0 or less reports after every read.
                long nextReport = chunkSize;
                int read;
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    if(total >= nextReport) {
                        nextReport = total + chunkSize;
                        // Returning here skips complete = true, so the partial file is deleted.
                        if(listener.onProgress(total)) return;
                    }
                }
                // There is always a final report with the full total, even right after a chunk
                // report. An abort here still deletes the finished file.
                if(listener.onProgress(total)) return;
            }
            complete = true;
        }
        finally {
            if(connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
            if(!complete) destFile.delete();
        }
    }
}
