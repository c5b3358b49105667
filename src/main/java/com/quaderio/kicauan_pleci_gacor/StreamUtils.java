package com.quaderio.kicauan_pleci_gacor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the tags at the start of an audio file (ID3v2 or Ogg Vorbis comments) and turns them
 * into the stream metadata that the track info dialog shows.
 */
public final class StreamUtils {
    /** Tags sit at the start of a file; no more than this is read. */
    static final int HEADER_BYTES = 256 * 1024;

    private StreamUtils() {
    }

    /** File tags as the dialog shows stream metadata: the tags form the stream title. */
    public static StreamMetadata toStreamMetadata(OldStreamMetadata tags) {
        StreamMetadata metadata = new StreamMetadata();
        StringBuilder title = new StringBuilder();
        for (String part : new String[]{tags.artist, tags.album, tags.year}) {
            if (part != null && part.length() > 0) {
                if (title.length() > 0) title.append(" - ");
                title.append(part);
            }
        }
        metadata.streamTitle = title.toString();
        metadata.status = 1;
        metadata.bitrate = tags.bitrate;
        return metadata;
    }

    static byte[] readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < HEADER_BYTES && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** The tags at the start of a file, or null when it is neither ID3-tagged nor Ogg Vorbis. */
    static OldStreamMetadata readTags(byte[] data) {
        try {
            if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') return readId3(data);
            if (data.length >= 4 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S') return readVorbis(data);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
        return null;
    }

    private static int syncsafe(byte[] d, int at) {
        return (d[at] & 0x7f) << 21 | (d[at + 1] & 0x7f) << 14 | (d[at + 2] & 0x7f) << 7 | (d[at + 3] & 0x7f);
    }

    private static OldStreamMetadata readId3(byte[] d) {
        int version = d[3];
        int end = Math.min(d.length, 10 + syncsafe(d, 6));
        OldStreamMetadata tags = new OldStreamMetadata();
        int at = 10;
        while (at + 10 <= end && d[at] != 0) {
            String id = new String(d, at, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(d, at + 4)
                    : (d[at + 4] & 0xff) << 24 | (d[at + 5] & 0xff) << 16 | (d[at + 6] & 0xff) << 8 | (d[at + 7] & 0xff);
            int start = at + 10;
            if (size <= 0 || start + size > end) break;
            if (id.startsWith("T")) {
                String text = id3Text(d, start, size);
                if (id.equals("TIT2")) tags.title = text;
                else if (id.equals("TPE1")) tags.artist = text;
                else if (id.equals("TALB")) tags.album = text;
                else if (id.equals("TYER") || (id.equals("TDRC") && tags.year.length() == 0)) {
                    tags.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
            }
            at = start + size;
        }
        return tags;
    }

    private static String id3Text(byte[] d, int start, int size) {
        Charset charset;
        switch (d[start]) {
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: charset = StandardCharsets.ISO_8859_1;
        }
        return new String(d, start + 1, size - 1, charset).replace("\u0000", "").trim();
    }

    private static int le32(byte[] d, int at) {
        return (d[at] & 0xff) | (d[at + 1] & 0xff) << 8 | (d[at + 2] & 0xff) << 16 | (d[at + 3] & 0xff) << 24;
    }

    /** Joins the payloads of the first Ogg pages, then reads the identification and comment headers. */
    private static OldStreamMetadata readVorbis(byte[] d) {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        int at = 0;
        while (at + 27 <= d.length && d[at] == 'O' && d[at + 1] == 'g' && d[at + 2] == 'g' && d[at + 3] == 'S') {
            int segments = d[at + 26] & 0xff;
            int length = 0;
            for (int i = 0; i < segments; i++) length += d[at + 27 + i] & 0xff;
            int payload = at + 27 + segments;
            packets.write(d, payload, Math.min(length, d.length - payload));
            at = payload + length;
        }
        byte[] p = packets.toByteArray();
        if (p.length < 30 || p[0] != 1 || !new String(p, 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) return null;
        OldStreamMetadata tags = new OldStreamMetadata();
        tags.bitrate = Math.max(0, le32(p, 20)) / 1000;
        int c = 30;
        if (p[c] != 3 || !new String(p, c + 1, 6, StandardCharsets.ISO_8859_1).equals("vorbis")) return null;
        c += 7;
        c += 4 + le32(p, c);
        int count = le32(p, c);
        c += 4;
        for (int i = 0; i < count; i++) {
            int length = le32(p, c);
            String comment = new String(p, c + 4, length, StandardCharsets.UTF_8);
            c += 4 + length;
            int equals = comment.indexOf('=');
            if (equals < 0) continue;
            String key = comment.substring(0, equals).toUpperCase(java.util.Locale.US);
            String value = comment.substring(equals + 1).trim();
            if (key.equals("TITLE")) tags.title = value;
            else if (key.equals("ARTIST")) tags.artist = value;
            else if (key.equals("ALBUM")) tags.album = value;
            else if (key.equals("DATE")) tags.year = value.length() > 4 ? value.substring(0, 4) : value;
        }
        return tags;
    }
}
