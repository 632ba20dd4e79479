/*
 * Reads unsynchronised lyrics from an MP3's ID3v2.3 or v2.4 tag. readMp3 walks the frames inside
 * the tag size, decodes each USLT frame and maps its language code. The first readable text
 * becomes original, and later texts in a different mapped language become translations. Any read
 * error, including a truncated file or an invalid syncsafe size, returns EMPTY and discards what
 * was parsed so far.
 */
package org.melsavel.melsavel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class EmbeddedLyrics {
    private static final Text EMPTY = new Text("", Collections.emptyMap());
    private static final int MAX_TEXT = 192 * 1_024;

    record Text(String original, Map<String, String> translations) {
    }

    static Text readMp3(File file) {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            if (input.readUnsignedByte() != 'I' || input.readUnsignedByte() != 'D'
                    || input.readUnsignedByte() != '3') return EMPTY;
            int version = input.readUnsignedByte(), revision = input.readUnsignedByte();
            int flags = input.readUnsignedByte();
            // The top two header flags mark unsynchronisation and an extended header, which this
            // reader does not handle, so such tags are skipped.
            if ((version != 3 && version != 4) || (flags & 0xC0) != 0) return EMPTY;
            // The tag size is always syncsafe and excludes the 10-byte header; it is clamped to
            // the file length.
            long end = Math.min(input.length(), 10 + length(input, true));
            byte[] header = new byte[4];
            String original = "", originalLanguage = "";
            Map<String, String> translations = new LinkedHashMap<>();
            long total = 0;
            for (int frames = 0; frames < 400 && input.getFilePointer() + 10 <= end; frames++) {
                input.readFully(header);
                // A zero byte where a frame ID should be marks the start of padding.
                if (header[0] == 0) break;
                // Only v2.4 stores frame sizes syncsafe; v2.3 uses a plain 32-bit value.
                long size = length(input, version == 4);
                int frameFlags = input.readUnsignedShort();
                long next = input.getFilePointer() + size;
                if (next > end) break;
                // A non-zero low flag byte means compression, encryption or similar formatting;
                // six bytes at least guarantee decode can read payload[4] and payload[5].
                if (header[0] == 'U' && header[1] == 'S' && header[2] == 'L' && header[3] == 'T'
                        && (frameFlags & 0x00FF) == 0 && size >= 6 && size <= MAX_TEXT) {
                    total += size;
                    // All accepted USLT payloads together may not exceed 384 KiB.
                    if (total > MAX_TEXT * 2L) break;
                    byte[] payload = new byte[(int) size];
                    input.readFully(payload);
                    String text = decode(payload), language = language(payload);
                    // Text containing U+FFFD had undecodable bytes and is ignored.
                    if (!text.isEmpty() && text.indexOf('\uFFFD') < 0) {
                        if (original.isEmpty()) { original = text; originalLanguage = language; }
                        else if (!language.isEmpty() && !language.equals(originalLanguage)
                                && !text.equals(original)) translations.putIfAbsent(language, text);
                    }
                }
                input.seek(next);
            }
            return new Text(original, Collections.unmodifiableMap(translations));
        } catch (IOException ignored) {
            return EMPTY;
        }
    }

    private static String language(byte[] payload) {
        // Bytes 1 to 3 hold the ISO 639-2 code; unmapped codes give "", which can still be the
        // original but never a translation key.
        return switch (new String(payload, 1, 3, StandardCharsets.US_ASCII)) {
            case "deu", "ger" -> "de";
            case "eng" -> "en";
            case "ukr" -> "uk";
            case "rus" -> "ru";
            default -> "";
        };
    }

    private static long length(RandomAccessFile input, boolean syncsafe) throws IOException {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int next = input.readUnsignedByte();
            if (syncsafe && next > 127) throw new IOException("Invalid ID3 size");
            // Example bytes 00 00 02 01: syncsafe gives 2*128+1 = 257, plain gives 2*256+1 = 513.
            value = (value << (syncsafe ? 7 : 8)) | next;
        }
        return value;
    }

    private static String decode(byte[] payload) {
        int encoding = payload[0] & 0xFF;
        Charset charset = switch (encoding) {
            case 0 -> StandardCharsets.ISO_8859_1;
            case 1 -> StandardCharsets.UTF_16;
            case 2 -> StandardCharsets.UTF_16BE;
            case 3 -> StandardCharsets.UTF_8;
            default -> null;
        };
        if (charset == null) return "";
        int zeroWidth = encoding == 1 || encoding == 2 ? 2 : 1;
        // Skip the content descriptor up to its terminator; the lyrics follow it.
        for (int i = 4; i + zeroWidth <= payload.length; i += zeroWidth) {
            if (payload[i] != 0 || (zeroWidth != 1 && payload[i + 1] != 0)) continue;
            // Java's UTF-16 reads big-endian when there is no byte order mark; if the descriptor
            // began with FF FE and the lyrics carry no mark of their own, they are decoded as
            // little-endian.
            if (encoding == 1 && payload.length - (i + zeroWidth) >= 2 && payload[i + zeroWidth] != -1
                    && payload[i + zeroWidth] != -2 && payload[4] == -1 && payload[5] == -2)
                charset = StandardCharsets.UTF_16LE;
            return new String(payload, i + zeroWidth, payload.length - i - zeroWidth, charset)
                    .replace("\0", "").trim();
        }
        return "";
    }
}
