package com.mivorio.dev804224.app927803;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Title, artist, album and year from an MP3's ID3 tag: ID3v2 (v2.2 to v2.4) at the start of the
 * file, else ID3v1 in its last 128 bytes. The getters give "" for a field the tag lacks.
 */
public class MP3Info {
    /** ID3v2 text encodings 0 to 3. "UTF-16" reads the byte order mark. */
    private static final Charset[] ENCODINGS = { StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8 };

    private String title = "";
    private String artist = "";
    private String album = "";
    private String year = "";

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * Reads the tag of the MP3 in the stream (the stream is read to its end only when there is no
     * ID3v2 tag with these fields). Null when the file has no tag.
     */
    static MP3Info read(InputStream in) throws IOException {
        byte[] buf = new byte[8192 + 128];
        int len = readFully(in, buf, 10);
        if (len == 10 && buf[0] == 'I' && buf[1] == 'D' && buf[2] == '3') {
            byte[] tag = new byte[syncsafe(buf, 6)];
            readFully(in, tag, tag.length);
            MP3Info info = parseV2(buf[3], buf[5], tag);
            if (info != null) {
                return info;
            }
            len = 0;
        }
        // Keep the last 128 bytes of the stream for ID3v1.
        int r;
        while ((r = in.read(buf, len, buf.length - len)) != -1) {
            len += r;
            if (len > 128) {
                System.arraycopy(buf, len - 128, buf, 0, 128);
                len = 128;
            }
        }
        if (len < 128 || buf[0] != 'T' || buf[1] != 'A' || buf[2] != 'G') {
            return null;
        }
        MP3Info info = new MP3Info();
        info.title = clean(new String(buf, 3, 30, StandardCharsets.ISO_8859_1));
        info.artist = clean(new String(buf, 33, 30, StandardCharsets.ISO_8859_1));
        info.album = clean(new String(buf, 63, 30, StandardCharsets.ISO_8859_1));
        info.year = clean(new String(buf, 93, 4, StandardCharsets.ISO_8859_1));
        return info.orNull();
    }

    /**
     * The text frames of an ID3v2 tag body (after the 10-byte header). Frames other than text are
     * skipped, as are the v2.4 per-frame flags.
     */
    private static MP3Info parseV2(int version, int flags, byte[] tag) {
        if (version < 2 || version > 4) {
            return null;
        }
        if (version < 4 && (flags & 0x80) != 0) {
            tag = resync(tag);
        }
        int pos = 0;
        if (version > 2 && (flags & 0x40) != 0) {
            // Extended header: v2.3 gives its size without the size field, v2.4 with it.
            pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
        }
        int headLen = version == 2 ? 6 : 10;
        MP3Info info = new MP3Info();
        while (pos >= 0 && pos + headLen <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, version == 2 ? 3 : 4, StandardCharsets.ISO_8859_1);
            int size = version == 2 ? int32(tag, pos + 2) & 0xffffff
                    : version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
            int start = pos + headLen;
            if (size < 0 || size > tag.length - start) {
                break;
            }
            if (size > 1 && id.charAt(0) == 'T') {
                int encoding = tag[start];
                Charset charset = encoding >= 0 && encoding < 4 ? ENCODINGS[encoding] : StandardCharsets.ISO_8859_1;
                String text = clean(new String(tag, start + 1, size - 1, charset));
                if (id.equals("TIT2") || id.equals("TT2")) {
                    info.title = text;
                } else if (id.equals("TPE1") || id.equals("TP1")) {
                    info.artist = text;
                } else if (id.equals("TALB") || id.equals("TAL")) {
                    info.album = text;
                } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                    // TDRC is a timestamp such as 2010-05-01.
                    info.year = text.length() > 4 ? text.substring(0, 4) : text;
                }
            }
            pos = start + size;
        }
        return info.orNull();
    }

    private MP3Info orNull() {
        return title.length() + artist.length() + album.length() + year.length() > 0 ? this : null;
    }

    /** The first of the frame's strings (they end at a NUL), without surrounding blanks. */
    private static String clean(String s) {
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    /** Undoes the unsynchronisation of a whole v2.2/v2.3 tag: FF 00 becomes FF. */
    private static byte[] resync(byte[] tag) {
        byte[] out = new byte[tag.length];
        int n = 0;
        for (int i = 0; i < tag.length; i++) {
            out[n++] = tag[i];
            if (tag[i] == (byte) 0xff && i + 1 < tag.length && tag[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static int int32(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int readFully(InputStream in, byte[] b, int len) throws IOException {
        int n = 0;
        int r;
        while (n < len && (r = in.read(b, n, len - n)) != -1) {
            n += r;
        }
        return n;
    }
}
