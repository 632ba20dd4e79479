/*
 * Resolves lyrics for a song by trying, in order, a catalog choice the user confirmed, a lyric
 * file the user attached, lyrics embedded in the audio file, and finally a remote lyric catalog
 * queried over HTTP, whose outcome is cached on disk. load drives this chain, and find,
 * findCatalog and pickCandidate narrow catalog search responses to one Candidate. That Candidate
 * may be marked tentative, which load reports as needing confirmation. select, reject and attach
 * record the user's decisions in per-song files named by a SHA-256 hash of the song id, and load
 * honors them on later calls. All files go through AtomicFile, and one instance keeps a
 * nextRequest time that spaces catalog requests and backs off after rate limiting.
 */
package org.melsavel.melsavel;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;

final class Lyrics {
    /**
     * Marker strings cached in place of a JSON payload when a lookup found nothing or only a
     * tentative match; neither starts with '{', so load never tries to parse them as a payload.
     */
    private static final String NO_MATCH = "no-match-v12";
    private static final String NEEDS_REVIEW = "needs-review-v11";
    /**
     * 512 KiB cap used for local file reads, attached files, the single-record catalog request and
     * the stored embedded JSON; search responses get 2 MiB instead.
     */
    private static final int LIMIT = 512 * 1024;
    /**
     * 15 minutes (900,000 ms): how long a cached miss, a review marker or an instrumental payload
     * is trusted before the catalog is asked again.
     */
    private static final long MISS_AGE = 15L * 60 * 1000;
    private static final long DAY = 86_400_000L;
    /**
     * Separate directories under the app's files dir for attached, embedded, cached, user-selected
     * and rejected data; write creates them on first use.
     */
    private final File attached;
    private final File embedded;
    private final File cache;
    private final File selected;
    private final File rejected;
    /**
     * Elapsed-realtime millisecond mark before which request will not start a catalog call; raised
     * by at least 300 ms after every call and by Retry-After on 429 or 503.
     */
    private long nextRequest;

    Lyrics(Context context) {
        attached = new File(context.getFilesDir(), "lyrics-user");
        embedded = new File(context.getFilesDir(), "lyrics-embedded");
        cache = new File(context.getFilesDir(), "lyrics-catalog");
        selected = new File(context.getFilesDir(), "lyrics-selected");
        rejected = new File(context.getFilesDir(), "lyrics-rejected");
    }

    Result load(Song song) throws InterruptedException { return load(song, false, null); }

    /**
     * requestSelection bypasses the fresh-miss shortcut so the catalog is searched again, and
     * source is the audio file used to read embedded lyrics when none are stored yet.
     * InterruptedException propagates; every other failure yields UNAVAILABLE and is not cached.
     */
    Result load(Song song, boolean requestSelection, File source) throws InterruptedException {
        try {
            var query = lookup(song);
            var block = rejected(song);
            // A selected payload is reused only if it is not rejected and its version rules hold:
            // version 2 needs the same artist and a catalog duration sameLength accepts; versions
            // 3 and 4 need the stored trackSeconds to equal the song's seconds exactly, and only
            // version 4 skips the artist check. Example: a version 4 payload saved with
            // trackSeconds 215 is ignored once LyricMatch.seconds gives 216 for the song, and
            // lookup continues below.
            var selected = read(selectedFile(song));
            if (selected != null) try {
                var payload = new JSONObject(selected);
                int version = payload.optInt("verifiedVersion");
                var duration = LyricMatch.seconds(song.duration());
                if ((version == 4 || LyricMatch.sameArtist(query.artist(), field(payload, "artist")))
                        && !block.contains(catalogKey(payload))
                        && (version == 2
                        && LyricMatch.sameLength(duration, payload.optDouble("duration"))
                        || (version == 3 || version == 4)
                        && duration == payload.optLong("trackSeconds", -1))) {
                    var verified = result(payload);
                    // A selected payload that parses to no lines falls through instead of hiding
                    // other sources; malformed JSON is swallowed by the catch below.
                    if (verified.status() != Status.MISSING) return verified;
                }
            } catch (Exception ignored) {
            }
            // An attached file beats embedded and catalog lyrics, but one that parses to no lines
            // is ignored.
            var local = read(localFile(song));
            if (local != null) {
                var sheet = LyricLines.parse(local);
                if (!sheet.lines().isEmpty()) return new Result(Status.FOUND, sheet, true);
            }
            var embedded = embeddedText(song, source);
            if (embedded != null) return embedded;
            // Without both artist and duration a catalog match would rest on the title alone, so
            // the caller is asked for a duration instead.
            if (!query.complete()) return state(Status.MISSING);
            if (!query.hasArtist() && !query.hasDuration()) return state(Status.NEED_DURATION);
            // The cache name hashes a versioned key of normalized title, artist and seconds,
            // adding the album key only when it is not empty, so songs with the same metadata
            // share one cache file.
            var key = LyricMatch.key(song.album());
            var file = new File(cache, hash("catalog-v5\n" + LyricMatch.key(query.title()) + "\n" + LyricMatch.key(query.artist())
                    + "\n" + query.seconds() + (key.isEmpty() ? "" : "\n" + key)) + ".json");
            var stored = read(file);
            // File.lastModified returns 0 for a missing file, so age is then huge and the marker
            // shortcut below cannot apply.
            long age = System.currentTimeMillis() - file.lastModified();
            // Negative markers are trusted only while fresh, only when the caller did not ask to
            // choose, and only with no rejections, because rejections can change the answer for
            // this song.
            if (!requestSelection && block.isEmpty() && age < MISS_AGE) {
                if (NO_MATCH.equals(stored)) return state(Status.MISSING);
                if (NEEDS_REVIEW.equals(stored)) return state(Status.NEED_CONFIRMATION);
            }
            // A cached vocal payload has no age limit, while an instrumental one is trusted only
            // for MISS_AGE; either is skipped if rejected or if the artist no longer matches a
            // pre-version-4 payload.
            if (stored != null && stored.startsWith("{")) try {
                var json = new JSONObject(stored);
                if ((!json.optBoolean("instrumental") || age < MISS_AGE) && !block.contains(catalogKey(json))
                        && (json.optInt("verifiedVersion") == 4
                        || LyricMatch.sameArtist(query.artist(), field(json, "artist")))) return result(json);
            } catch (Exception ignored) {
            }
            var match = find(query, block, song.album());
            var usedQuery = query;
            // Retries with a title-only query for uploads or songs with no usable artist; the
            // retry is skipped when the original query already had no artist and the same title
            // key, since it would repeat the same search.
            if (match == null && (song.audiusUpload() || artistHint(song).isEmpty())) {
                var titleOnly = LyricMatch.titleOnly(song.title(), song.duration());
                if (query.hasArtist() || !LyricMatch.key(titleOnly.title()).equals(LyricMatch.key(query.title()))) {
                    match = find(titleOnly, block, "");
                    usedQuery = titleOnly;
                }
            }
            if (match != null) {
                // The cache file is keyed by metadata and shared across songs, while rejections
                // belong to one song id, so results found under a rejection list are never cached.
                if (match.tentative()) {
                    if (block.isEmpty()) cache(file, NEEDS_REVIEW);
                    return state(Status.NEED_CONFIRMATION);
                }
                // The payload records usedQuery's seconds as trackSeconds, which later
                // selected-payload checks compare against.
                var payload = payload(match, usedQuery);
                if (block.isEmpty()) cache(file, payload.toString());
                return result(payload);
            }
            if (block.isEmpty()) cache(file, NO_MATCH);
            return state(Status.MISSING);
        } catch (InterruptedException e) {
            // Rethrown so cancellation reaches the caller instead of turning into UNAVAILABLE.
            throw e;
        } catch (Exception e) {
            return state(Status.UNAVAILABLE);
        }
    }

    /**
     * Searches with a caller-supplied query while still applying this song's rejection list and
     * album preference.
     */
    Candidate find(Song song, LyricMatch.Query query) throws Exception {
        var blocked = rejected(song);
        return find(query, blocked, song.album());
    }

    /**
     * Returns null for an incomplete query or one lacking both artist and duration. With no artist
     * and no usable exact match, Catalog.lookupLyricArtist is asked for a title, artist and album;
     * a fresh search with those keeps the query's seconds and is returned tentative only if its
     * length agrees. An existing tentative match is upgraded to confirmed when its artist, title
     * and length agree with the looked-up data.
     */
    private Candidate find(LyricMatch.Query query, java.util.List<String> blocked, String preferredAlbum) throws Exception {
        if (!query.complete() || !query.hasArtist() && !query.hasDuration()) return null;
        var exact = findCatalog(query, blocked, preferredAlbum);
        if (!query.hasArtist() && (exact == null || exact.tentative() && !exact.entry().instrumental())) {
            var repaired = Catalog.lookupLyricArtist(query);
            if (repaired != null) {
                if (exact == null) {
                    var repairedMatch = findCatalog(new LyricMatch.Query(repaired.title(), repaired.artist(), query.seconds()),
                            blocked, repaired.album());
                    return repairedMatch == null
                            || !LyricMatch.sameLength(query.seconds(), repairedMatch.entry().seconds())
                            ? null : repairedMatch.forReview();
                }
                var entry = exact.entry();
                if (LyricMatch.sameArtist(entry.artist(), repaired.artist())
                        && LyricMatch.sameTitle(entry.title(), repaired.title())
                        && LyricMatch.sameLength(query.seconds(), entry.seconds())) {
                    return new Candidate(entry, exact.plain(), exact.synced(), false);
                }
            }
        }
        return exact;
    }

    /**
     * Runs widening stages and stops at the first vocal match: same-album picks, the full title
     * and artist search, an alternate German spelling, a direct single-record request, a
     * master-title free-text search, then a title-only search. An instrumental pick is held in
     * exact as a fallback so later stages can still find lyrics with vocals.
     */
    private Candidate findCatalog(LyricMatch.Query query, java.util.List<String> blocked, String preferredAlbum) throws Exception {
        var response = search(query.title(), query.artist());
        // The album pass needs artist, duration and album, and keeps only vocal entries with the
        // same album key and a length sameLength accepts.
        if (query.hasArtist() && query.hasDuration() && !preferredAlbum.isEmpty()) {
            var sameAlbum = new ArrayList<Candidate>();
            for (var item : response) {
                if (LyricMatch.key(item.entry().album()).equals(LyricMatch.key(preferredAlbum))
                        && LyricMatch.sameLength(query.seconds(), item.entry().seconds())
                        && !item.entry().instrumental()) sameAlbum.add(item);
            }
            var chosen = pickCandidate(sameAlbum, query, blocked);
            if (chosen != null) return chosen;
        }
        var exact = pickCandidate(response, query, blocked);
        if (exact != null && !exact.entry().instrumental()) return exact;
        var spell = GermanSpelling.alternate(query.title());
        var artistSpell = GermanSpelling.alternate(query.artist());
        // Alternate spellings are searched only when they differ, and their results are appended
        // so pickCandidate and the confirmation check see both sets together.
        if (!spell.equals(query.title()) || !artistSpell.equals(query.artist())) {
            response.addAll(search(spell, artistSpell));
            var spelled = pickCandidate(response, query, blocked);
            if (spelled != null && !spelled.entry().instrumental()) return spelled;
            if (exact == null) exact = spelled;
        }
        // Without an artist the direct request and the master-title search, which both use the
        // artist, are skipped.
        if (!query.hasArtist()) return exact;
        // The direct request is made only for a known duration of at most 3600 seconds, and only
        // when an album is known or no vocal entry from the searches already matches the query.
        if (query.hasDuration() && query.seconds() <= 3600 && (!preferredAlbum.isEmpty()
                || response.stream().noneMatch(item -> !item.entry().instrumental()
                && LyricMatch.matches(item.entry(), query)))) {
            var get = Uri.parse("https://lrclib.net/api/get").buildUpon()
                    .appendQueryParameter("track_name", query.title())
                    .appendQueryParameter("artist_name", query.artist())
                    .appendQueryParameter("duration", Long.toString(query.seconds()));
            if (!preferredAlbum.isEmpty()) get.appendQueryParameter("album_name", preferredAlbum);
            var body = request(get, LIMIT);
            if (body != null) {
                // A 404 leaves body null and skips this block. The direct record is returned only
                // if it is vocal, not rejected, the same length, and accepted by LyricMatch.select
                // as a one-entry list.
                var direct = candidate(new JSONObject(body));
                if (!direct.entry().instrumental() && !blocked.contains(direct.catalogKey())
                        && LyricMatch.sameLength(query.seconds(), direct.entry().seconds())
                        && LyricMatch.select(Collections.singletonList(direct.entry()), query) != null) return direct;
                // An instrumental direct record is kept only when nothing else was found, and it
                // still goes through rejection and selection rules.
                if (exact == null && direct.entry().instrumental())
                    exact = pickCandidate(Collections.singletonList(direct), query, blocked);
            }
        }
        var master = LyricMatch.masterTitle(query.title());
        response.addAll(search(Uri.parse("https://lrclib.net/api/search").buildUpon()
                .appendQueryParameter("q", master + " " + query.artist())));
        var masterMatch = pickCandidate(response, query, blocked);
        // If the master search yields nothing or an instrumental: with a duration and no match at
        // all, a title-only search follows and then otherMaster; otherwise the earlier exact
        // result wins if any. Example: masterMatch instrumental with exact null returns that
        // instrumental match; both null without a duration returns null.
        if (masterMatch == null || masterMatch.entry().instrumental()) {
            if (query.hasDuration() && exact == null && masterMatch == null) {
                response.addAll(search(query.title(), ""));
                var durationOnly = pickCandidate(response, query, blocked);
                return durationOnly != null ? durationOnly : otherMaster(response, query, master, blocked);
            }
            if (exact != null) return exact;
        }
        return masterMatch;
    }

    /**
     * Borrows lyrics from another version of the same song: same artist and master title, a
     * different title, and a length within 6 seconds. Example: a query of 208 s accepts a 212 s
     * entry (difference 4) but not a 215 s one (difference 7); entries with no length are skipped.
     * Synced text is dropped because timings of another version would not line up, and the winner
     * is relabelled with the query's title.
     */
    private static Candidate otherMaster(java.util.List<Candidate> response, LyricMatch.Query query, String master,
                                         java.util.List<String> blocked) {
        var related = new ArrayList<Candidate>();
        for (var item : response) {
            var entry = item.entry();
            var entryMaster = LyricMatch.masterTitle(entry.title());
            if (blocked.contains(item.catalogKey()) || entry.instrumental()
                    || !LyricMatch.sameArtist(entry.artist(), query.artist())
                    || !LyricMatch.sameTitle(entryMaster, master)
                    || LyricMatch.sameTitle(entry.title(), query.title())
                    || entry.seconds() <= 0 || Math.abs(entry.seconds() - query.seconds()) > 6) continue;
            // Catalog plain text is preferred; otherwise plain text is derived from the parsed
            // sheet.
            var plain = item.plain().isEmpty() ? LyricMatch.plain(entry.sheet()) : item.plain();
            var sheet = LyricLines.parse(plain);
            if (!sheet.lines().isEmpty()) related.add(new Candidate(new LyricMatch.Entry(
                    entryMaster, entry.artist(), entry.album(), entry.seconds(), false, sheet), plain, "", false));
        }
        // Seconds 0 in this query means length is not used to pick between related versions, which
        // are already limited to 6 seconds above.
        var alternate = pickCandidate(related, new LyricMatch.Query(master, query.artist(), 0), blocked);
        // The returned candidate carries the query's title, so its catalog key is that of the
        // query, and a rejection of that key must block it.
        if (alternate == null || blocked.contains(catalogKey(query.title(), query.artist()))) return null;
        var entry = alternate.entry();
        return new Candidate(new LyricMatch.Entry(query.title(), entry.artist(), entry.album(),
                entry.seconds(), false, entry.sheet()), alternate.plain(), "", false);
    }

    /**
     * Rejected items are removed from selection but kept in entries, so needsConfirmation still
     * weighs the whole response. When select finds nothing or only an instrumental, a second pass
     * over vocal entries of matching length returns its pick as tentative. Example: for a 200 s
     * query where select returns an instrumental, a vocal entry that sameLength accepts is
     * returned for review. Otherwise the selected entry is returned, tentative if
     * needsConfirmation says so, and null when nothing was selected.
     */
    static Candidate pickCandidate(java.util.List<Candidate> response, LyricMatch.Query query, java.util.List<String> blocked) {
        var entries = new ArrayList<LyricMatch.Entry>(response.size());
        var candidates = new ArrayList<Candidate>(response.size());
        var selectable = new ArrayList<LyricMatch.Entry>(response.size());
        for (var item : response) {
            entries.add(item.entry());
            if (blocked.contains(item.catalogKey())) continue;
            candidates.add(item);
            selectable.add(item.entry());
        }
        var reviewed = LyricMatch.select(selectable, query);
        if (reviewed == null || reviewed.instrumental()) {
            var review = new ArrayList<>(selectable);
            review.removeIf(item -> item.instrumental()
                    || !LyricMatch.sameLength(query.seconds(), item.seconds()));
            var match = LyricMatch.select(review, query);
            // candidates and selectable are filled in step, so the index of an entry in selectable
            // locates its Candidate; with equal entries indexOf picks the first.
            if (match != null) return candidates.get(selectable.indexOf(match)).forReview();
        }
        var entry = reviewed;
        if (entry == null) return null;
        var result = candidates.get(selectable.indexOf(entry));
        return LyricMatch.needsConfirmation(entry, query, entries) ? result.forReview() : result;
    }

    /**
     * An empty artist omits the artist parameter, which findCatalog uses for its title-only
     * search.
     */
    private java.util.List<Candidate> search(String title, String artist) throws Exception {
        var search = Uri.parse("https://lrclib.net/api/search").buildUpon()
                .appendQueryParameter("track_name", title);
        if (!artist.isEmpty()) search.appendQueryParameter("artist_name", artist);
        return search(search);
    }

    /**
     * A 404 gives an empty list; at most the first 20 items are kept, and non-object items are
     * skipped. The returned list is mutable because findCatalog appends later results to it.
     */
    private java.util.List<Candidate> search(Uri.Builder search) throws Exception {
        var body = request(search, 2 * 1024 * 1024);
        var result = new ArrayList<Candidate>();
        if (body == null) return result;
        var response = new JSONArray(body);
        for (int i = 0; i < response.length() && i < 20; i++) {
            var item = response.optJSONObject(i);
            if (item != null) result.add(candidate(item));
        }
        return result;
    }

    /**
     * The sheet comes from synced text when it parses to lines, else from plain text. A missing
     * duration becomes -1 and null strings become empty.
     */
    static Candidate candidate(JSONObject item) {
        var plain = field(item, "plainLyrics");
        var synced = field(item, "syncedLyrics");
        var sheet = LyricLines.parse(synced);
        if (sheet.lines().isEmpty()) sheet = LyricLines.parse(plain);
        return new Candidate(new LyricMatch.Entry(
                field(item, "trackName"), field(item, "artistName"), field(item, "albumName"),
                item.optDouble("duration", -1), item.optBoolean("instrumental"), sheet
        ), plain, synced, false);
    }

    /**
     * If the next allowed time is over a second away, this fails at once instead of blocking;
     * shorter waits are slept through. Redirects are not followed, and the body is read through
     * Artwork.readLimited with the given limit.
     */
    private String request(Uri.Builder search, int limit) throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (nextRequest - now > 1000) throw new IOException("Catalog unavailable");
        if (nextRequest > now) Thread.sleep(nextRequest - now);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        var connection = (HttpURLConnection) new URL(search.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(2400);
        connection.setReadTimeout(3500);
        connection.setRequestProperty("User-Agent", "MelsaVel/1.0.44 (https://app.example/)");
        connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            // Retry-After is read as whole seconds, clamped to 1 to 86,400, and a missing or
            // non-numeric value (parseLong throws on null) means 60. Example: Retry-After 5 puts
            // the next request 5,000 ms plus 400 to 899 ms of jitter later. The status still fails
            // below, and calls inside that window throw immediately.
            if (code == 429 || code == 503) {
                long delay;
                try {
                    delay = Math.max(1, Long.parseLong(connection.getHeaderField("Retry-After")));
                } catch (RuntimeException e) {
                    delay = 60;
                }
                nextRequest = SystemClock.elapsedRealtime() + Math.min(delay, 86_400) * 1000L
                        + ThreadLocalRandom.current().nextLong(400, 900);
            }
            if (code == 404) return null;
            if (code != 200) throw new IOException("Catalog status " + code);
            try (var input = connection.getInputStream()) {
                return new String(Artwork.readLimited(input, limit), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
            nextRequest = Math.max(nextRequest, SystemClock.elapsedRealtime() + 300);
        }
    }

    /**
     * Refuses a tentative candidate not reviewed by the user, a rejected one, a query whose
     * seconds differ from the song's, or an entry that does not match the query. The saved version
     * 4 payload then wins in load for as long as the song's seconds stay the same.
     */
    Result select(Song song, LyricMatch.Query query, Candidate candidate, boolean reviewed) throws Exception {
        if (candidate.tentative() && !reviewed || rejected(song).contains(candidate.catalogKey())
                || query.seconds() != LyricMatch.seconds(song.duration())
                || !LyricMatch.matches(candidate.entry(), query)) throw new IOException("Cannot attach a different recording");
        var payload = payload(candidate, query);
        write(selectedFile(song), payload.toString());
        return result(payload);
    }

    /**
     * When the catalog length does not match the track, synced text is dropped and plain text
     * comes from the sheet, because the timestamps would not fit. The keys written here are the
     * ones result, catalogKey and load read back.
     */
    private static JSONObject payload(Candidate candidate, LyricMatch.Query query) throws Exception {
        var sameLength = LyricMatch.sameLength(query.seconds(), candidate.entry().seconds());
        return new JSONObject()
                .put("verifiedVersion", 4)
                .put("trackSeconds", query.seconds())
                .put("title", candidate.entry().title())
                .put("artist", candidate.entry().artist())
                .put("duration", candidate.entry().seconds())
                .put("instrumental", candidate.entry().instrumental())
                .put("plainLyrics", sameLength ? candidate.plain() : LyricMatch.plain(candidate.entry().sheet()))
                .put("syncedLyrics", sameLength ? candidate.synced() : "");
    }

    /**
     * Yields 64 lowercase hex characters, the only form reject accepts.
     */
    private static String catalogKey(String title, String artist) {
        return hash(LyricMatch.recordingKey(title, artist));
    }

    private static String catalogKey(JSONObject json) {
        return catalogKey(field(json, "title"), field(json, "artist"));
    }

    private File rejectedFile(Song song) {
        return new File(rejected, hash(song.id()) + ".txt");
    }

    /**
     * Arrays.asList gives a fixed-size list, so reject copies it before editing; a missing file
     * means no rejections.
     */
    private java.util.List<String> rejected(Song song) throws IOException {
        var text = read(rejectedFile(song));
        return text == null ? Collections.<String>emptyList() : Arrays.asList(text.split("\n"));
    }

    /**
     * Keys not made of 64 lowercase hex characters are ignored. An existing key is moved to the
     * end, and only the newest 32 are kept. Example: 32 stored keys plus a new one make 33, and
     * subList drops the oldest.
     */
    void reject(Song song, String key) throws IOException {
        if (!key.matches("[a-f0-9]{64}")) return;
        var keys = new ArrayList<>(rejected(song));
        keys.remove(key);
        keys.add(key);
        write(rejectedFile(song), TextUtils.join("\n", keys.subList(Math.max(0, keys.size() - 32), keys.size())));
    }

    /**
     * At most LIMIT bytes are read and decoded as UTF-8 unless a UTF-16 byte order mark is
     * present, which the UTF-16 charset uses to pick byte order. Text with NUL characters (as
     * UTF-16 without a mark decodes in UTF-8) or replacement characters from bad bytes is refused.
     * The selected payload is deleted because load checks it before the attached file.
     */
    Result attach(Song song, InputStream stream) throws IOException {
        if (stream == null) throw new IOException("No file");
        var bytes = Artwork.readLimited(stream, LIMIT);
        var text = new String(bytes, StandardCharsets.UTF_8);
        // A UTF-16 byte order mark in either order switches the decoding
        if (bytes.length >= 2 && (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE
                || bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF)) {
            text = new String(bytes, StandardCharsets.UTF_16);
        }
        var sheet = LyricLines.parse(text);
        if (sheet.lines().isEmpty() || text.indexOf(0) >= 0 || text.indexOf('\uFFFD') >= 0)
            throw new IOException("Invalid lyric file");
        write(localFile(song), text);
        new AtomicFile(selectedFile(song)).delete();
        return new Result(Status.FOUND, sheet, true);
    }

    /**
     * duration is in milliseconds (from durationMs in from), and album defaults to empty, which
     * turns off album keys and preference.
     */
    static final class Song {
        private final String id;
        private final String title;
        private final String artist;
        private final long duration;
        private final boolean audiusUpload;
        private final String album;

        Song(String id, String title, String artist, long duration) {
            this(id, title, artist, duration, false);
        }

        Song(String id, String title, String artist, long duration, boolean audiusUpload) {
            this(id, title, artist, duration, audiusUpload, "");
        }

        Song(String id, String title, String artist, long duration, boolean audiusUpload, String album) {
            this.id = id; this.title = title; this.artist = artist; this.duration = duration;
            this.audiusUpload = audiusUpload; this.album = album;
        }

        /**
         * Album is not passed here, so songs built this way search without an album preference;
         * audiusUpload is set when the source starts with the Audius tracks API prefix.
         */
        static Song from(Library.Track track) {
            return new Song(track.mediaId(), track.title(), track.artist(), track.durationMs(),
                    track.source().startsWith(Catalog.ROOT + "/tracks/"));
        }

        public String id() { return id; }
        public String title() { return title; }
        public String artist() { return artist; }
        public long duration() { return duration; }
        public boolean audiusUpload() { return audiusUpload; }
        public String album() { return album; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Song)) return false;
            var song = (Song) o;
            return audiusUpload == song.audiusUpload && duration == song.duration && Objects.equals(id, song.id)
                    && Objects.equals(title, song.title) && Objects.equals(artist, song.artist)
                    && Objects.equals(album, song.album);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(id, title, artist, duration, audiusUpload, album);
        }

        @Override
        public final String toString() {
            return "Song[id=" + id + ", title=" + title + ", artist=" + artist + ", duration=" + duration
                    + ", audiusUpload=" + audiusUpload + ", album=" + album + "]";
        }
    }

    /**
     * Pairs a parsed catalog entry with its raw plain and synced text; tentative marks a match
     * that needs the user's confirmation before select accepts it.
     */
    static final class Candidate {
        private final LyricMatch.Entry entry;
        private final String plain;
        private final String synced;
        private final boolean tentative;

        Candidate(LyricMatch.Entry entry, String plain, String synced, boolean tentative) {
            this.entry = entry; this.plain = plain; this.synced = synced; this.tentative = tentative;
        }

        Candidate forReview() { return new Candidate(entry, plain, synced, true); }
        String catalogKey() { return Lyrics.catalogKey(entry.title(), entry.artist()); }
        public LyricMatch.Entry entry() { return entry; }
        public String plain() { return plain; }
        public String synced() { return synced; }
        public boolean tentative() { return tentative; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Candidate)) return false;
            var candidate = (Candidate) o;
            return tentative == candidate.tentative && Objects.equals(entry, candidate.entry)
                    && Objects.equals(plain, candidate.plain) && Objects.equals(synced, candidate.synced);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(entry, plain, synced, tentative);
        }

        @Override
        public final String toString() {
            return "Candidate[entry=" + entry + ", plain=" + plain + ", synced=" + synced
                    + ", tentative=" + tentative + "]";
        }
    }

    /**
     * Each per-song path hashes the song id, so ids of any content map to fixed-length hex file
     * names.
     */
    private File localFile(Song song) {
        return new File(attached, hash(song.id()) + ".lrc");
    }

    private File embeddedFile(Song song) {
        return new File(embedded, hash(song.id()) + ".lrc");
    }

    private File embeddedVersionsFile(Song song) {
        return new File(embedded, hash(song.id()) + ".json");
    }

    private File selectedFile(Song song) {
        return new File(selected, hash(song.id()) + ".json");
    }

    void storeEmbedded(Song song, File source) {
        storeEmbedded(song, EmbeddedLyrics.readMp3(source));
    }

    /**
     * The JSON is stored only if it fits within LIMIT, the most read will return; on any failure
     * nothing is stored, so embeddedText reads the audio file again next time a source is given.
     */
    private void storeEmbedded(Song song, EmbeddedLyrics.Text text) {
        try {
            var json = new JSONObject().put("original", text.original())
                    .put("translations", new JSONObject(text.translations()));
            if (json.toString().getBytes(StandardCharsets.UTF_8).length <= LIMIT) {
                write(embeddedVersionsFile(song), json.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Stored versions are preferred; only the en, uk, de and ru translations are restored, in that
     * order. If nothing is stored or it fails to parse, the audio file is read, when given, and
     * stored. Translations that parse to no lines are dropped, and if the original has no lines
     * the plain embedded .lrc file is tried last.
     */
    private Result embeddedText(Song song, File sourceFile) throws IOException {
        EmbeddedLyrics.Text text = null;
        try {
            var saved = read(embeddedVersionsFile(song));
            if (saved != null) {
                var json = new JSONObject(saved);
                var translated = json.getJSONObject("translations");
                var translations = new LinkedHashMap<String, String>();
                for (var tag : new String[]{"en", "uk", "de", "ru"}) {
                    var value = field(translated, tag);
                    if (!value.isEmpty()) translations.put(tag, value);
                }
                text = new EmbeddedLyrics.Text(json.getString("original"), translations);
            }
        } catch (Exception ignored) {
        }
        if (text == null && sourceFile != null) {
            text = EmbeddedLyrics.readMp3(sourceFile);
            storeEmbedded(song, text);
        }
        if (text != null && !text.original().isEmpty()) {
            var original = LyricLines.parse(text.original());
            var translations = new LinkedHashMap<String, LyricLines.Sheet>();
            for (var item : text.translations().entrySet()) {
                var sheet = LyricLines.parse(item.getValue());
                if (!sheet.lines().isEmpty()) translations.put(item.getKey(), sheet);
            }
            if (!original.lines().isEmpty()) return new Result(Status.FOUND, original, true,
                    Collections.unmodifiableMap(translations), "", "", false);
        }
        var saved = read(embeddedFile(song));
        if (saved == null) return null;
        var sheet = LyricLines.parse(saved);
        return sheet.lines().isEmpty() ? null : new Result(Status.FOUND, sheet, true);
    }

    /**
     * For uploads a query is first built with no artist and used if LyricMatch.query still reports
     * an artist; otherwise the song's artist hint is used.
     */
    static LyricMatch.Query lookup(Song song) {
        if (song.audiusUpload()) {
            var uploaded = LyricMatch.query(song.title(), "", song.duration());
            if (uploaded.hasArtist()) return uploaded;
        }
        return LyricMatch.query(song.title(), artistHint(song), song.duration());
    }

    /**
     * Both placeholder artist names, compared after trimming and without regard to case, count as
     * no artist.
     */
    private static String artistHint(Song song) {
        var artist = song.artist().trim();
        return artist.equalsIgnoreCase(Library.UNKNOWN)
                || artist.equalsIgnoreCase("Unknown artist") ? "" : artist;
    }

    /**
     * Failures are ignored so caching never fails a lookup. After each write the cache is pruned
     * to the 300 most recently modified .json files.
     */
    private void cache(File file, String value) {
        try {
            write(file, value);
            var files = cache.listFiles((parent, name) -> name.endsWith(".json"));
            if (files == null || files.length <= 300) return;
            Arrays.sort(files, java.util.Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - 300; i++) files[i].delete();
        } catch (IOException ignored) {
        }
    }

    /**
     * Absent keys and JSON null both become an empty string.
     */
    private static String field(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name);
    }

    /**
     * An instrumental payload yields INSTRUMENTAL without lyrics; otherwise synced text is
     * preferred over plain, and the result carries a display credit and the 64-hex catalog key
     * that reject accepts.
     */
    private static Result result(JSONObject json) {
        if (json.optBoolean("instrumental")) return state(Status.INSTRUMENTAL);
        var sheet = LyricLines.parse(field(json, "syncedLyrics"));
        if (sheet.lines().isEmpty()) sheet = LyricLines.parse(field(json, "plainLyrics"));
        var credit = LyricMatch.displayCredit(field(json, "title"), field(json, "artist"));
        return sheet.lines().isEmpty() ? state(Status.MISSING)
                : new Result(Status.FOUND, sheet, false, Collections.<String, LyricLines.Sheet>emptyMap(), credit,
                catalogKey(json), false);
    }

    private static Result state(Status status) { return new Result(status, null, false); }

    /**
     * Returns null for a missing file; AtomicFile.openRead also restores the backup left by an
     * interrupted write.
     */
    private static String read(File file) throws IOException {
        try (FileInputStream input = new AtomicFile(file).openRead()) {
            return new String(Artwork.readLimited(input, LIMIT), StandardCharsets.UTF_8);
        } catch (FileNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Parent directories are created on demand; failWrite discards a partial write so the previous
     * file stays intact.
     */
    private static void write(File file, String value) throws IOException {
        var parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Directory unavailable");
        var atomic = new AtomicFile(file);
        var output = atomic.startWrite();
        try {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (IOException e) {
            atomic.failWrite(output);
            throw e;
        }
    }

    /**
     * SHA-256 as 64 lowercase hex characters; every Java platform must provide SHA-256, so a
     * missing algorithm is treated as impossible.
     */
    private static String hash(String value) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            var out = new StringBuilder(64);
            for (var b : digest) out.append(Character.forDigit((b >>> 4) & 15, 16))
                    .append(Character.forDigit(b & 15, 16));
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * NEED_DURATION means neither artist nor duration was known, and UNAVAILABLE covers network,
     * parse and storage errors.
     */
    enum Status { FOUND, INSTRUMENTAL, MISSING, NEED_CONFIRMATION, NEED_DURATION, UNAVAILABLE }

    /**
     * local is true for attached, embedded and transcript lyrics and false for catalog ones, which
     * alone carry a credit in catalogIdentity and a catalogKey.
     */
    static final class Result {
        private final Status status;
        private final LyricLines.Sheet sheet;
        private final boolean local;
        private final Map<String, LyricLines.Sheet> translations;
        private final String catalogIdentity;
        private final String catalogKey;
        private final boolean transcript;

        Result(Status status, LyricLines.Sheet sheet, boolean local) {
            this(status, sheet, local, Collections.<String, LyricLines.Sheet>emptyMap(), "", "", false);
        }

        Result(Status status, LyricLines.Sheet sheet, boolean local,
               Map<String, LyricLines.Sheet> translations, String catalogIdentity,
               String catalogKey, boolean transcript) {
            this.status = status; this.sheet = sheet; this.local = local;
            this.translations = translations; this.catalogIdentity = catalogIdentity;
            this.catalogKey = catalogKey; this.transcript = transcript;
        }

        static Result transcript(LyricLines.Sheet sheet) {
            return new Result(Status.FOUND, sheet, true,
                    Collections.<String, LyricLines.Sheet>emptyMap(), "", "", true);
        }

        public Status status() { return status; }
        public LyricLines.Sheet sheet() { return sheet; }
        public boolean local() { return local; }
        public String catalogIdentity() { return catalogIdentity; }
        public String catalogKey() { return catalogKey; }
        public boolean transcript() { return transcript; }
        public Map<String, LyricLines.Sheet> translations() { return translations; }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof Result)) return false;
            var result = (Result) o;
            return local == result.local && transcript == result.transcript && Objects.equals(status, result.status)
                    && Objects.equals(sheet, result.sheet) && Objects.equals(translations, result.translations)
                    && Objects.equals(catalogIdentity, result.catalogIdentity)
                    && Objects.equals(catalogKey, result.catalogKey);
        }

        @Override
        public final int hashCode() {
            return Objects.hash(status, sheet, local, translations, catalogIdentity, catalogKey, transcript);
        }

        @Override
        public final String toString() {
            return "Result[status=" + status + ", sheet=" + sheet + ", local=" + local
                    + ", translations=" + translations + ", catalogIdentity=" + catalogIdentity
                    + ", catalogKey=" + catalogKey + ", transcript=" + transcript + "]";
        }
    }
}
