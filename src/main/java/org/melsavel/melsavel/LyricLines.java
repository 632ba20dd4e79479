/*
 * Turns lyric text into a Sheet: parse reads timestamped rows with a global offset and falls back
 * to untimed rows when no timed row has text, while plain wraps raw text into bounded lines.
 * activeAt then binary-searches the sorted times for the line at a position.
 */
package org.melsavel.melsavel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Paroles synchronisées ou brutes, en quantités et longueurs bornées. */
final class LyricLines {
    private static final int MAX_LINES = 700;
    private static final Pattern TIME = Pattern.compile("\\[(\\d{1,3}):([0-5]\\d)(?:[.:](\\d{1,3}))?\\]");
    private static final Pattern OFFSET = Pattern.compile("(?im)^\\s*\\[offset:([+-]?\\d{1,7})\\]\\s*$");
    private static final Pattern TAG = Pattern.compile("\\[[A-Za-z]+:[^\\]]*\\]");

    record Line(long millis, String text) {}
    record Sheet(List<Line> lines, boolean synced) {
        /**
         * Returns the last line timed at or before position, or -1 before the first or when
         * unsynced; for times 0, 5000, 9000 and position 6000, low ends at 2, giving 1.
         */
        int activeAt(long position) {
            if (!synced) return -1;
            int low = 0;
            int high = lines.size();
            while (low < high) { int mid = low + high >>> 1; if (lines.get(mid).millis <= position) low = mid + 1; else high = mid; }
            return low - 1;
        }
    }

    static Sheet parse(String raw) {
        List<Line> synced = new ArrayList<>();
        List<Line> plain = new ArrayList<>();
        String text = raw.replace("\uFEFF", "");
        Matcher global = OFFSET.matcher(text);
        // Only the first offset tag counts, and it is subtracted, so [offset:500] turns [00:10.00]
        // into 9500 ms.
        long offset = global.find() ? Long.parseLong(global.group(1)) : 0;
        for (String original : text.split("\\r\\n|\\r|\\n")) {
            String row = original.trim();
            Matcher stamp = TIME.matcher(row);
            List<Long> times = new ArrayList<>();
            int after = 0;
            // Only stamps packed together at the start of the row count, at most 24; each one
            // later repeats the same text at its own time.
            while (stamp.find() && stamp.start() == after && times.size() < 24) {
                String fraction = stamp.group(3);
                // Fraction digits are padded to three, so .5 gives 500 ms and .12 gives 120 ms.
                long millis = fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
                long value = Long.parseLong(stamp.group(1)) * 60_000L
                        + Long.parseLong(stamp.group(2)) * 1_000L
                        + millis
                        - offset;
                times.add(Math.max(0, value));
                after = stamp.end();
            }
            if (after > 0) {
                String body = bounded(row.substring(after).trim());
                for (long time : times) if (synced.size() < MAX_LINES) synced.add(new Line(time, body));
            } else if (!row.isEmpty() && !TAG.matcher(row).matches() && plain.size() < MAX_LINES) {
                plain.add(new Line(0, bounded(row)));
            }
            if (synced.size() >= MAX_LINES) break;
        }
        // Timed rows with no text alone do not make the sheet synced; the untimed rows are
        // returned instead.
        if (synced.stream().anyMatch(line -> !line.text.isEmpty())) {
            synced.sort(Comparator.comparingLong(Line::millis));
            return new Sheet(Collections.unmodifiableList(synced), true);
        }
        return new Sheet(Collections.unmodifiableList(plain), false);
    }

    static Sheet plain(String raw) {
        List<Line> lines = new ArrayList<>();
        for (String original : raw.split("\\r\\n|\\r|\\n")) {
            String rest = original.trim();
            while (!rest.isEmpty() && lines.size() < MAX_LINES) {
                int cut = rest.length() <= 135 ? rest.length() : rest.lastIndexOf(' ', 135);
                // No space, or one before index 20, forces a hard cut at 135 characters.
                if (cut < 20 && rest.length() > 135) cut = 135;
                // Keeps a surrogate pair together on one line.
                if (cut < rest.length() && Character.isHighSurrogate(rest.charAt(cut - 1))) cut--;
                lines.add(new Line(0, rest.substring(0, cut)));
                rest = rest.substring(cut).trim();
            }
        }
        return new Sheet(Collections.unmodifiableList(lines), false);
    }

    private static String bounded(String text) {
        return text.length() <= 400 ? text : text.substring(0, 400);
    }
}
