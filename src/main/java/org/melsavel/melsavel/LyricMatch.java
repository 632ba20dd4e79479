package org.melsavel.melsavel;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conservative matcher for lyric records: title + artist + duration
 * must identify one recording.
 */
final class LyricMatch {

    private static final Pattern FEATURE = Pattern.compile(
            "(?iu)\\s*[\\[(]\\s*(?:feat\\.?|ft\\.?|featuring)\\s+([^\\[\\]()]+)[\\])]\\s*$");

    private static final Pattern ARTIST_SEPARATOR = Pattern.compile(
            "(?iu)\\s*(?:[,;/&+]|\\s+(?:and|x|feat\\.?|ft\\.?|featuring)\\s+)\\s*");

    /** @param artist may be empty when only title text is known */
    record Query(String title, String artist, long seconds) {
        boolean complete() {
            return !key(title).isEmpty();
        }

        boolean hasArtist() {
            return !LyricMatch.artistKey(artist).isEmpty();
        }

        boolean hasDuration() {
            return seconds > 0;
        }
    }

    record Entry(String title, String artist, String album, double seconds,
                 boolean instrumental, LyricLines.Sheet sheet) {}

    static Query query(String titleInput, String artistInput, long durationMs) {
        String title = cleanTitle(titleInput);
        String artist = artistInput.trim();
        if (artist.equalsIgnoreCase("Unknown artist")) artist = "";

        // Titles may carry the credit as "Artist - Title". Do not split a
        // plain hyphenated word unless one side is the known artist or
        // either side contains a space.
        String[] pair = title.split("\\s+[-–—]\\s+|\\s*[–—]\\s*", 2);
        if (pair.length == 1) {
            String[] hyphen = title.split("\\s*-\\s*", 2);
            if (hyphen.length == 2 && (hyphen[0].contains(" ") || hyphen[1].contains(" ")
                    || (!artist.isEmpty() && (artistKey(artist).equals(artistKey(hyphen[0]))
                    || artistKey(artist).equals(artistKey(hyphen[1])))))) {
                pair = hyphen;
            }
        }
        if (pair.length == 2) {
            if (artist.isEmpty() && !pair[0].isEmpty() && !pair[1].isEmpty()) {
                artist = pair[0].trim();
                title = pair[1].trim();
            } else if (sameArtist(artist, pair[0])) {
                title = pair[1].trim();
            } else if (sameArtist(artist, pair[1])) {
                title = pair[0].trim();
            }
        }
        return new Query(title, artist, seconds(durationMs));
    }

    static Query titleOnly(String title, long durationMs) {
        return new Query(cleanTitle(title), "", seconds(durationMs));
    }

    static long seconds(long durationMs) {
        return Math.max(0, Math.round(durationMs / 1000d));
    }

    private static String cleanTitle(String title) {
        // A title repeated around separators ("A; A") counts as one title.
        String value = repeatedValue(title, "[\\x00;]").trim()
                .replace('_', ' ').replaceAll("\\s+", " ")
                .replaceFirst("^\\d{1,4}(?:[.)]|\\s+-)\\s+", "")
                .replaceFirst("(?i)\\.(mp3|m4a|wav|flac|ogg|opus)$", "")
                .replaceFirst("(?i)[\\s_-]+(?:single[\\s_-]+track[\\s_-]+)?spotidost(?:[\\s_-]+\\d+)?$", "")
                .replaceFirst("(?i)\\s*(?:[\\[(]\\s*(?:SPOTISAVER|COPYRIGHT[ -]FREE|NCS RELEASE|"
                        + "(?:OFFICIAL )?(?:MUSIC VIDEO|VIDEO|AUDIO|LYRIC VIDEO)|LYRICS)\\s*[\\])]\\s*)+$", "");
        return value.trim();
    }

    static Entry select(List<Entry> entries, Query query) {
        if (!query.complete()) return null;
        Entry selected = choose(entries, query, true);
        if (selected != null || !query.hasArtist()) return selected;
        // A known-artist duration mismatch is ambiguity, not a signal
        // to widen the identity.
        if (query.hasDuration() && entries.stream().anyMatch(e -> matches(e, query, true))) return null;
        return choose(entries, query, false);
    }

    private static Entry choose(List<Entry> entries, Query query, boolean exactDuration) {
        if (exactDuration && !query.hasDuration()) return null;
        int bestPenalty = Integer.MAX_VALUE;
        int bestVariant = Integer.MAX_VALUE;
        long bestDelta = Long.MAX_VALUE;
        Entry best = null;
        String bestText = null;
        String singleArtist = null;
        String singleText = null;
        boolean ambiguous = false;
        for (Entry entry : entries) {
            if (!matches(entry, query, exactDuration)) continue;
            if (!query.hasArtist()) {
                String artist = artistKey(entry.artist);
                if (singleArtist != null && !sameForm(singleArtist, artist)) return null;
                singleArtist = artist;
            }
            String text = textKey(entry);
            if (text.isEmpty()) continue;
            if (!exactDuration) {
                // Without a matching duration, accept only when every candidate
                // carries the same words and none is instrumental.
                if (entry.instrumental || (singleText != null && !sameWords(singleText, text))) return null;
                singleText = text;
            }
            long delta = Math.round(Math.abs(query.seconds() - entry.seconds));
            int variant = editionPenalty(entry);
            int penalty = (key(query.title()).equals(key(cleanTitle(entry.title))) ? 0 : 1)
                    + (query.hasArtist() && !artistKey(query.artist).equals(artistKey(entry.artist)) ? 1 : 0);
            if (penalty < bestPenalty || (penalty == bestPenalty
                    && (delta < bestDelta || (delta == bestDelta && variant < bestVariant)))) {
                best = entry;
                bestText = text;
                bestPenalty = penalty;
                bestVariant = variant;
                bestDelta = delta;
                ambiguous = false;
            } else if (penalty == bestPenalty && delta == bestDelta && variant == bestVariant) {
                // Equal candidates with the same words prefer a synced sheet,
                // then the longer text; disagreeing text fails closed.
                ambiguous |= !sameWords(bestText, text);
                if ((!best.sheet.synced() && entry.sheet.synced())
                        || (best.sheet.synced() == entry.sheet.synced() && bestText.length() < text.length())) {
                    best = entry;
                    bestText = text;
                }
            }
        }
        return ambiguous ? null : best;
    }

    static boolean matches(Entry entry, Query query) {
        return matches(entry, query, true)
                || (query.hasArtist() && matches(entry, query, false));
    }

    /** A title-only search has no independent artist, so two credible recordings need a human pick. */
    static boolean needsConfirmation(Entry entry, Query query, List<Entry> entries) {
        if (query.hasArtist()) return false;
        String title = key(query.title());
        String lead = artistKey(entry.artist);
        // A single-word title alone is not enough to accept automatically.
        if (!title.contains(" ")) return true;
        for (Entry other : entries) {
            if (sameTitle(other.title, query.title()) && !sameForm(artistKey(other.artist), lead)
                    && (other.seconds <= 0 || Math.abs(other.seconds - query.seconds()) <= 4)) return true;
        }
        return false;
    }

    static boolean sameArtist(String first, String second) {
        String a = artistKey(first);
        String b = artistKey(second);
        return !a.isEmpty() && !b.isEmpty() && (sameForm(a, b)
                || artistCredits(first).equals(artistCredits(second)));
    }

    private static Set<String> artistCredits(String artist) {
        // Credits use varying delimiters; compare the normalized set of names.
        Set<String> credits = new HashSet<>();
        for (String raw : ARTIST_SEPARATOR.split(artist.replaceFirst("(?i)\\s+-\\s+topic\\s*$", ""))) {
            String key = artistKey(raw);
            if (!key.isEmpty()) credits.add(GermanSpelling.ascii(key));
        }
        return credits;
    }

    /**
     * Whether two title/artist pairs name the same credited recording,
     * treating a featured artist in the title as part of the credit.
     */
    static boolean sameRecording(String titleA, String artistA, String titleB, String artistB) {
        Query a = withFeature(query(titleA, artistA, 0));
        Query b = withFeature(query(titleB, artistB, 0));
        return sameTitle(a.title(), b.title())
                && sameArtist(a.artist(), b.artist());
    }

    private static Query withFeature(Query query) {
        Matcher featured = FEATURE.matcher(query.title());
        return featured.find()
                ? new Query(query.title().substring(0, featured.start()),
                        query.artist() + ", " + featured.group(1), query.seconds())
                : query;
    }

    static boolean sameTitle(String first, String second) {
        return sameForm(key(editionTitle(first)), key(editionTitle(second)));
    }

    /** Remove only an explicit bonus track label. */
    static String editionTitle(String title) {
        return cleanTitle(title).replaceFirst(
                "(?i)\\s*(?:[\\[(]\\s*bonus track\\s*[\\])]|\\s+-\\s*bonus track)$", "").trim();
    }

    /** Title without a trailing remaster suffix. */
    static String masterTitle(String title) {
        return cleanTitle(title).replaceFirst(
                "(?i)\\s+(?:[-–—]\\s*|[\\[(]\\s*)(?:[12]\\d{3}\\s+)?remaster(?:ed)?"
                + "(?:\\s+(?:[12]\\d{3}|version))?(?:\\s*[\\])])?$", "").trim();
    }

    /** Diacritic-insensitive identity used only after exact normalized spellings differ. */
    private static boolean sameForm(String first, String second) {
        return first.equals(second) || GermanSpelling.ascii(first).equals(GermanSpelling.ascii(second));
    }

    /** Stable identity text built from the normalized title and artist. */
    static String recordingKey(String title, String artist) {
        return key(cleanTitle(title)) + "\n" + artistKey(artist);
    }

    /** "Artist — Title" display text. */
    static String displayCredit(String title, String artist) {
        return repeatedValue(artist, "[\\x00;]").trim() + " — " + cleanTitle(title);
    }

    private static boolean matches(Entry entry, Query query, boolean exactDuration) {
        String artist = artistKey(entry.artist);
        if (!query.complete() || artist.isEmpty()) return false;
        // With a known artist, featured-artist spellings are treated as
        // equivalent; without one, only the title is compared.
        boolean titleMatches = query.hasArtist()
                ? sameRecording(entry.title, entry.artist, query.title(), query.artist())
                : sameTitle(query.title(), entry.title);
        if (!titleMatches) return false;
        if (exactDuration) return sameLength(query.seconds(), entry.seconds);
        return query.hasArtist() && editionPenalty(entry) < 4
                && (!query.hasDuration() || (entry.seconds > 0
                        && Math.abs(query.seconds() - entry.seconds) <= 6));
    }

    /** Lower wins only among otherwise identical duration matches. */
    private static int editionPenalty(Entry entry) {
        String title = " " + key(entry.title) + " ";
        String album = " " + key(entry.album) + " ";
        if (title.matches(".* (live|remix|rework|cover|karaoke|sped up|slowed|acoustic|demo|instrumental) .*")
                || album.matches(".* (live at|live in|remixes|karaoke) .*")) return 4;
        if (album.matches(".* (greatest hits|best of|collection|compilation|top hits|anthology|remastered|deluxe) .*")) {
            return 2;
        }
        // Prefer a recording that carries an album over one without.
        return entry.album.trim().isEmpty() ? 1 : 0;
    }

    private static String artistKey(String artist) {
        String value = repeatedValue(artist, "[\\x00;]");
        value = repeatedValue(value, ",\\s*")
                .replaceFirst("(?i)\\s+[-–—]\\s+topic\\s*$", "")
                .replaceFirst("(?i)^(.+),\\s+the$", "The $1");
        return key(value).replaceAll("\\b(?:featuring|ft)\\b", "feat");
    }

    /** Collapses a value repeated around separators to its first copy. */
    private static String repeatedValue(String raw, String separator) {
        String[] parts = raw.split(separator);
        if (parts.length > 1) {
            String first = key(parts[0]);
            boolean duplicated = true;
            for (int index = 1; index < parts.length; index++) {
                duplicated &= first.equals(key(parts[index]));
            }
            if (duplicated) return parts[0];
        }
        return raw;
    }

    /** Durations may round differently; unknown lengths never match. */
    static boolean sameLength(long first, double second) {
        return first > 0 && second > 0 && Math.abs(first - second) <= 2.1;
    }

    /** Plain text of the non-empty lines, without timestamps. */
    static String plain(LyricLines.Sheet sheet) {
        StringBuilder out = new StringBuilder();
        for (LyricLines.Line line : sheet.lines()) {
            if (!line.text().isEmpty()) out.append(line.text()).append('\n');
        }
        return out.toString();
    }

    private static String textKey(Entry entry) {
        if (entry.instrumental) return "\u0000"; // a blank sheet is identity-sensitive, not unknown
        StringBuilder out = new StringBuilder();
        String previous = "";
        for (LyricLines.Line line : entry.sheet.lines()) {
            String text = line.text().trim();
            // Bracketed section labels are not sung words; bare labels are kept.
            if (text.matches("(?i)^[\\[(]\\s*(?:intro|outro|verse|bridge|chorus|pre-chorus|refrain|instrumental)"
                    + "(?:\\s+[^\\])]{0,35})?\\s*[\\])]$")) continue;
            String normalized = key(text);
            if (normalized.isEmpty() || normalized.equals(previous)) continue;
            if (out.length() > 0) out.append(' ');
            out.append(normalized);
            previous = normalized;
        }
        return out.toString();
    }

    private static boolean sameWords(String a, String b) {
        if (a.equals(b)) return true;
        String shorter = a.length() < b.length() ? a : b;
        String longer = a.length() < b.length() ? b : a;
        if (shorter.length() < 90) return false;
        // A substantial identical beginning counts as one edition.
        if (longer.startsWith(shorter + " ")) return true;
        Set<String> pairsA = pairs(a);
        Set<String> pairsB = pairs(b);
        if (Math.min(pairsA.size(), pairsB.size()) < 30) return false;
        int largest = Math.max(pairsA.size(), pairsB.size());
        pairsA.retainAll(pairsB);
        // Require strong word-pair overlap, not identity.
        return pairsA.size() >= largest * 0.91;
    }

    private static Set<String> pairs(String text) {
        Set<String> out = new HashSet<>();
        String[] words = text.split(" ");
        for (int i = 1; i < words.length; i++) out.add(words[i - 1] + " " + words[i]);
        return out;
    }

    /** Case/punctuation-insensitive identity text. */
    static String key(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                // Apostrophes are removed before other punctuation becomes a
                // separator, so "O' Mine" matches "O Mine".
                .replaceAll("['’ʼ]", "")
                .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", " ")
                .trim();
    }
}
