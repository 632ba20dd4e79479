/*
 * Runs one music search across several web catalogs and merges the answers into a bounded, ranked
 * Result. search starts Audius, Apple, Deezer, speller and open catalog lookups on a shared
 * five-thread pool. It then picks a primary recording, derives hints and up to two alternative
 * queries, and folds every Audius page into one source-keyed map scored by combine, publishing
 * early snapshots through the updates callback. more appends later Audius and open catalog pages
 * to a previous Result. Finished results go into a 24-entry LRU cache, and the static scoring
 * helpers also serve saved-library search and playlist membership.
 */
package org.melsavel.melsavel;

import android.net.Uri;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Unified source-backed search with fixed bounds and stale-result cancellation. */
final class Catalog implements AutoCloseable {
    /**
     * Base of every Audius request and of each track's stream URL; that URL is the track's source,
     * which is the key for deduplication and ranking.
     */
    static final String ROOT = "https://api.audius.co/v1";
    /**
     * Rows asked for per Audius page. A page whose raw row count equals this value is taken to
     * mean another page may exist, which drives streamOffset in search and nextStream in more.
     */
    private static final int PAGE = 40;
    /**
     * Upper bound on tracks in any ranked list and in the lists grown by appendUnique.
     */
    private static final int MAX_RESULTS = 200;
    /**
     * otherKeyboard swaps characters found at the same index in EN and RU, so both strings must
     * keep equal length and matching order.
     */
    private static final String EN = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`";
    private static final String RU = "йцукенгшщзхъфывапролджэячсмитьбюё";

    /**
     * One parsed Audius row with the signals combine and confirmedAudiusHit read: play count,
     * verified uploader, cover metadata, and whether the row lists tracks it remixes.
     */
    record Hit(Library.Track track, long plays, boolean verified, boolean cover, boolean remix) {
        /**
         * Shorthand for hits without cover or remix information; both flags become false.
         */
        Hit(Library.Track track, long plays, boolean verified) {
            this(track, plays, verified, false, false);
        }
    }
    /**
     * count is the raw number of rows the provider returned, including rows audiusTrack rejected,
     * so paging still advances when every row on a page was filtered out.
     */
    private record Page(List<Hit> hits, int count) {}
    /**
     * correction is true only for the speller hint; variants skips such hints when it picks an
     * extra title to search.
     */
    record Hint(String query, String title, String subtitle, boolean correction) {}
    /**
     * A catalog recording from Apple or Deezer search. duration is in milliseconds and is 0 or
     * less when unknown. priority is a bonus of at most 0.24 that primaryRelease adds to favour
     * earlier or higher-ranked provider rows.
     */
    record Recording(String title, String artist, long duration, String album, String releaseUrl,
                     double priority) {
        /**
         * The shorter constructors fill album and releaseUrl with an empty string and priority
         * with 0.
         */
        Recording(String title, String artist, long duration) {
            this(title, artist, duration, "", "");
        }
        Recording(String title, String artist, long duration, String album) { this(title, artist, duration, album, ""); }
        Recording(String title, String artist, long duration, String album, String releaseUrl) {
            this(title, artist, duration, album, releaseUrl, 0);
        }
        /**
         * Any releaseUrl without the Deezer prefix, including an empty one, is labelled Apple
         * Music.
         */
        String store() { return releaseUrl.startsWith("https://www.deezer.com/") ? "Deezer" : "Apple Music"; }
    }
    /**
     * Snapshot of one search: ranked Audius tracks, hints, the primary recording, whether a listed
     * track matches it, the query and offset for the next Audius page (0 when none), whether any
     * source answered, lyric references, open catalog tracks with their next page (0 when none),
     * and visible releases.
     */
    record Result(List<Library.Track> tracks, List<Hint> hints, Recording recording, boolean hasRecording,
                  String streamQuery, int nextOffset, boolean streamAvailable,
                  List<Recording> lyricMatches, List<Library.Track> openTracks, int openNextPage,
                  List<Recording> releases) {
        /**
         * True while either provider still has a page to fetch; more returns the previous result
         * unchanged otherwise.
         */
        boolean hasMore() { return nextOffset > 0 || openNextPage > 0; }
    }
    /**
     * A track with its accumulated relevance; maps keyed by source keep only the highest-scored
     * candidate per source.
     */
    private record Candidate(Library.Track track, double score) {}

    /**
     * Matches one or more trailing parenthesised or bracketed groups without nested brackets, so
     * "Song (Live) [Remastered]" becomes "Song" once the match is removed.
     */
    private static final Pattern RELEASE_SUFFIX = Pattern.compile(
            "(?:\\s+(?:\\([^()]*\\)|\\[[^\\[\\]]*\\]))+\\s*$");

    /**
     * Shared by every search: five threads run the five initial lookups of search at once, while
     * wideMatch, artistTracks and variant searches wait in the queue until a thread frees.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(5);
    // Bounded LRU of finished results keyed by the normalized query.
    private final Map<String, Result> cache = new LinkedHashMap<String, Result>(24, 0.75f, true) {
        // Access order plus this check yields least-recently-used eviction: a read moves the entry
        // to the end, and inserting a 25th entry drops the one unread for longest.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Result> eldest) {
            return size() > 24;
        }
    };

    /**
     * Blocks the calling thread until all lookups finish or fail, calling updates zero, one or two
     * times with partial results before returning the final one. An interrupt of the caller
     * surfaces as InterruptedException from a Future.get, and the finally block still cancels
     * every lookup.
     */
    Result search(String query, Consumer<Result> updates) throws InterruptedException {
        // The query is clipped to 120 characters. The cache key is its normalized form, so queries
        // that differ only in case, accents or punctuation share one entry.
        String q = Library.clip(query, "", 120);
        String version = norm(q);
        // A cache hit returns at once, with no network work and no call to updates.
        synchronized (cache) {
            Result cached = cache.get(version);
            if (cached != null) return cached;
        }
        // Five lookups start together: the first Audius page, Apple discovery, Deezer, the speller
        // and the open catalog. Deezer and the open catalog start only when the normalized query
        // has three or more characters.
        Future<Page> audius = network.submit(() -> audius(q, 0));
        Future<List<Recording>> musicBrainz = network.submit(() -> discover(q));
        Future<List<Recording>> deezer = version.length() < 3 ? null : network.submit(() -> deezerReleases(q));
        Future<String> spell = network.submit(() -> spell(q));
        // Open catalog browsing is skipped for very short queries.
        Future<OpenMusicCatalog.Browse> openFuture = version.length() < 3 ? null
                : network.submit(() -> OpenMusicCatalog.browse(q, 1));
        List<Future<Page>> variants = new ArrayList<>();
        Future<Library.Track> wideMatch = null;
        Future<Page> artistTracks = null;
        try {
            // Keyed by track source; combine keeps the best score per source across the original
            // and variant pages.
            Map<String, Candidate> ranked = new HashMap<>();
            // Waits for Apple discovery, which swallows its own request failures; an
            // ExecutionException here would reach the outer catch and yield an empty result.
            List<Recording> discovered = musicBrainz.get();
            // A Deezer failure is ignored. Its rows are appended after the Apple rows in a new
            // list, so primaryRelease breaks ties in favour of Apple rows.
            if (deezer != null) try {
                List<Recording> alternates = deezer.get();
                if (!alternates.isEmpty()) {
                    discovered = new ArrayList<>(discovered);
                    discovered.addAll(alternates);
                }
            } catch (ExecutionException ignored) {}
            // The primary recording, lyric references and visible releases are all derived from
            // the same merged list.
            Recording recording = primaryRelease(q, discovered);
            List<Recording> lyricReferences = lyricMatches(q, discovered);
            List<Recording> releases = visibleReleases(q, discovered, recording);
            // page returns null when the first Audius request failed, and a null firstPage later
            // marks the stream source as unavailable.
            Page firstPage = page(audius);
            if (firstPage != null) combine(ranked, firstPage.hits(), q, q, recording);
            // Releases are published as soon as they are known, before hints and variant searches.
            // This snapshot carries no hints, no paging offset and no open catalog tracks.
            if (!releases.isEmpty()) updates.accept(result(ranked, Collections.emptyList(), recording,
                    q, 0, firstPage != null, lyricReferences, null, releases));

            // found is true when some Audius hit already passed importMatch against the primary
            // recording with a known duration.
            boolean found = recording != null && ranked.values().stream()
                    .anyMatch(candidate -> matches(candidate.track(), recording));
            // The open catalog is asked for the exact recording only when a primary recording
            // exists and no Audius hit matched it.
            wideMatch = recording == null || found ? null
                    : network.submit(() -> OpenMusicCatalog.find(recording));
            // The verified-artist lookup targets an artist the whole query names, checked only
            // when no primary recording was chosen. Failing that, it uses the primary recording's
            // artist when no Audius hit matched it.
            String namedArtist = recording == null ? namedArtist(q, discovered) : null;
            if (namedArtist == null && recording != null && !found) namedArtist = recording.artist();
            if (namedArtist != null) {
                String artist = namedArtist;
                artistTracks = network.submit(() -> verifiedArtistTracks(artist));
            }
            // spell.get() is called twice here; the second call returns the value already
            // computed.
            List<Hint> hints = hints(q, discovered, spell.get());
            // The number of ranked tracks so far steers how many fallbacks variants adds; fewer
            // than six results unlock the speller, spelling and hint variants.
            List<String> queries = variants(q, recording, hints, spell.get(), ranked.size(), found);
            for (String variant : queries) {
                // Each variant is searched from offset 0, and its page is merged below in the same
                // order as queries.
                variants.add(network.submit(() -> audius(variant, 0)));
            }

            // A full first page of 40 raw rows means more may follow, so the next page starts at
            // offset 40; an offset of 0 means no further Audius paging.
            int streamOffset = firstPage == null ? 0 : firstPage.count() == PAGE ? PAGE : 0;
            String streamQuery = q;
            // While further pages are pending, publish what is known unless lyric references exist.
            if ((!variants.isEmpty() || artistTracks != null) && lyricReferences.isEmpty()
                    && (!ranked.isEmpty() || !hints.isEmpty())) {
                // This snapshot never advertises paging: nextOffset is 0 and no open catalog
                // tracks are included.
                Result early = result(ranked, hints, recording, q, 0, firstPage != null,
                        lyricReferences, null, releases);
                updates.accept(early);
            }
            // Variant pages are awaited in order. When the original query's first page was short,
            // the first variant with a full page becomes the query and offset that more continues
            // from.
            for (int i = 0; i < variants.size(); i++) {
                Page page = page(variants.get(i));
                if (page == null) continue;
                String variant = queries.get(i);
                combine(ranked, page.hits(), q, variant, recording);
                if (streamOffset == 0 && page.count() == PAGE) {
                    streamOffset = PAGE;
                    streamQuery = variant;
                }
                // From here on firstPage serves only as a non-null marker that some Audius page
                // arrived.
                firstPage = page;
            }

            // Artist tracks are scored against the original query, so they still need enough
            // relevance to the typed text to pass combine.
            if (artistTracks != null) {
                Page page = page(artistTracks);
                if (page != null && page.count() > 0) {
                    combine(ranked, page.hits(), q, q, recording);
                    firstPage = page;
                }
            }

            if (wideMatch != null) {
                try {
                    Library.Track track = wideMatch.get();
                    if (track != null) {
                        // A score of 3 lies above anything combine can reach (at most 1 + 0.65 +
                        // 0.12 + 0.055 + 0.032, about 1.86), so the open catalog match always
                        // lists first.
                        ranked.put(track.source(), new Candidate(track, 3d));
                        // A found open catalog match counts as an available source even when every
                        // Audius request failed.
                        firstPage = firstPage == null ? new Page(Collections.emptyList(), 0) : firstPage;
                    }
                } catch (ExecutionException ignored) {
                    // A failed open catalog lookup leaves the Audius results as they are.
                }
            }

            // open stays null when the browse failed; that blocks caching below but keeps the
            // Audius results.
            OpenMusicCatalog.Browse open = null;
            if (openFuture != null) try {
                open = openFuture.get();
            } catch (ExecutionException ignored) {}
            // The final result carries the paging query and offset chosen above, plus the open
            // catalog page and its next page number.
            Result result = result(ranked, hints, recording, streamQuery, streamOffset,
                    firstPage != null, lyricReferences, open, releases);
            // Only complete, non-empty results are cached.
            if (!result.streamAvailable() || openFuture != null && open == null
                    || (result.tracks().isEmpty() && result.openTracks().isEmpty()
                    && hints.isEmpty() && releases.isEmpty())) return result;
            // Only this path stores into the cache, under the normalized key computed before any
            // network call.
            synchronized (cache) { cache.put(version, result); }
            return result;
        } catch (ExecutionException exception) {
            // Reached when Apple discovery or the speller future failed; the result is empty,
            // marked unavailable and never cached.
            return new Result(Collections.emptyList(), Collections.emptyList(), null, false, q, 0, false,
                    Collections.emptyList(), Collections.emptyList(), 0, Collections.emptyList());
        } finally {
            // Cancelling every future interrupts lookups still running when the search returns or
            // is interrupted, so a superseded search stops occupying the pool; cancelling a
            // finished future has no effect.
            for (Future<Page> future : variants) future.cancel(true);
            musicBrainz.cancel(true);
            if (deezer != null) deezer.cancel(true);
            spell.cancel(true);
            if (openFuture != null) openFuture.cancel(true);
            if (artistTracks != null) artistTracks.cancel(true);
            if (wideMatch != null) wideMatch.cancel(true);
            audius.cancel(true);
        }
    }

    /**
     * Fetches the next Audius page and the next open catalog page from the cursors in previous and
     * appends their tracks without duplicates. Hints, recording, lyric references and releases are
     * carried over unchanged.
     */
    Result more(String query, Result previous) throws Exception {
        if (!previous.hasMore()) return previous;
        List<Library.Track> tracks = new ArrayList<>(previous.tracks());
        List<Library.Track> open = new ArrayList<>(previous.openTracks());
        int nextStream = previous.nextOffset();
        int nextOpen = previous.openNextPage();
        // Keep provider outcomes independent: a failed Audius page does not hide a
        // successful open catalog page.
        Exception failure = null;
        if (nextStream > 0) try {
            // Audius pages are ranked on their own with rankedTracks and then appended, so new
            // rows never reorder the rows already shown.
            Page page = audius(previous.streamQuery(), nextStream);
            appendUnique(tracks, rankedTracks(query, previous.streamQuery(), page.hits(), previous.recording()));
            // Paging stops on a short page, at 200 tracks, or once the next offset would reach
            // 240. Starting from 40 this fetches offsets 40, 80, 120, 160 and 200, then sets 0. On
            // a failure nextStream keeps its old value, so hasMore stays true for a retry.
            nextStream = page.count() < PAGE || tracks.size() >= MAX_RESULTS || nextStream + PAGE >= 240
                    ? 0 : nextStream + PAGE;
        } catch (Exception exception) {
            failure = exception;
        }
        // Checked between the two providers so an interrupted load does not start the open catalog
        // request.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if (nextOpen > 0) {
            try {
                OpenMusicCatalog.Browse page = OpenMusicCatalog.browse(query, nextOpen);
                appendUnique(open, page.tracks());
                // The open catalog supplies its own next page number, with 0 ending its paging.
                nextOpen = page.nextPage();
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (Exception exception) {
                // Swallowed only when an Audius page above was loaded successfully.
                if (failure != null || previous.nextOffset() == 0) throw exception;
            }
        } else if (failure != null) throw failure;
        // Recomputed over all appended rows so a later page that contains the primary recording
        // turns hasRecording on.
        boolean available = previous.hasRecording();
        for (Library.Track track : tracks) available |= matches(track, previous.recording());
        for (Library.Track track : open) available |= matches(track, previous.recording());
        // streamAvailable is set to true because at least one provider answered, or an exception
        // was thrown above.
        return new Result(tracks, previous.hints(), previous.recording(), available,
                previous.streamQuery(), nextStream, true, previous.lyricMatches(), open, nextOpen,
                previous.releases());
    }

    /**
     * Adds additions in order, skipping any track whose source or normalized title plus artist is
     * already present, and stops once target holds 200 tracks.
     */
    private static void appendUnique(List<Library.Track> target, List<Library.Track> additions) {
        Set<String> identities = new HashSet<>(), sources = new HashSet<>();
        for (Library.Track track : target) {
            identities.add(identity(track));
            sources.add(track.source());
        }
        for (Library.Track track : additions) {
            if (target.size() >= MAX_RESULTS) break;
            // The source check runs first; a duplicate source short-circuits, so its identity is
            // not recorded.
            if (sources.add(track.source()) && identities.add(identity(track))) target.add(track);
        }
    }
    /**
     * Turns a provider failure into null while an interrupt of the waiting thread still
     * propagates.
     */
    private static Page page(Future<Page> future) throws InterruptedException {
        try { return future.get(); } catch (ExecutionException exception) { return null; }
    }

    /**
     * The query is URL-encoded; the offset and page size are the only other varying parts of the
     * request.
     */
    private static Page audius(String query, int offset) throws Exception {
        JSONObject json = object(ROOT + "/tracks/search?limit=" + PAGE + "&offset=" + offset
                + "&app_name=MelsaVel&query=" + Uri.encode(query));
        return parsePage(json.optJSONArray("data"));
    }

    /** Audius' full search endpoint, used as a broader last attempt. */
    private static Page audiusFull(String query) throws Exception {
        // The full search nests tracks under data.tracks; a missing data object makes parsePage
        // throw.
        JSONObject data = object(ROOT + "/search/full?app_name=MelsaVel&limit=" + PAGE
                + "&query=" + Uri.encode(query)).optJSONObject("data");
        return parsePage(data == null ? null : data.optJSONArray("tracks"));
    }

    /** Tracks of the first verified Audius profile whose name equals the artist. */
    private static Page verifiedArtistTracks(String artist) throws Exception {
        // Scans at most eight user matches and takes the first verified profile whose normalized
        // name equals the artist. It returns null when none qualifies, and page() then yields null
        // as well.
        String wanted = norm(artist);
        JSONArray users = object(ROOT + "/users/search?limit=8&app_name=MelsaVel&query="
                + Uri.encode(artist)).optJSONArray("data");
        if (users == null) return null;
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user == null || !user.optBoolean("is_verified")
                    || !norm(user.optString("name")).equals(wanted)) continue;
            // Audius profile IDs are provider-controlled. They are only spliced into the
            // API path after matching the short identifier alphabet; malformed rows are skipped.
            String id = user.optString("id");
            if (!validId(id)) continue;
            return parsePage(object(ROOT + "/users/" + id + "/tracks?limit=" + PAGE
                    + "&app_name=MelsaVel").optJSONArray("data"));
        }
        return null;
    }

    /** Rejects provider IDs that could change the request path or query. */
    private static boolean validId(String id) {
        // Allows 1 to 64 letters, digits, underscores or hyphens, so no slash, question mark or
        // ampersand can reach a URL.
        return id.matches("[a-zA-Z0-9_-]{1,64}");
    }

    /**
     * Throws when data is missing so callers can tell a failed request from an empty page, which
     * page() maps to null.
     */
    private static Page parsePage(JSONArray data) throws Exception {
        // An empty array is valid and gives a Page with no hits and count 0.
        if (data == null) throw new IOException("Missing Audius search data");
        List<Hit> hits = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject json = data.optJSONObject(i);
            Library.Track track = audiusTrack(json);
            if (track != null) {
                JSONObject artist = json.optJSONObject("user");
                JSONObject source = json.optJSONObject("remix_of");
                JSONArray original = source == null ? null : source.optJSONArray("tracks");
                // Either non-blank cover field marks the upload as a cover.
                boolean coverMetadata = (!json.isNull("cover_original_artist")
                        && !json.optString("cover_original_artist").trim().isEmpty())
                        || (!json.isNull("cover_original_song_title")
                        && !json.optString("cover_original_song_title").trim().isEmpty());
                // Play count defaults to 0 when absent; the uploader counts as verified only when
                // a user object exists and is flagged.
                hits.add(new Hit(track, json.optLong("play_count"), artist != null
                        && artist.optBoolean("is_verified"),
                        coverMetadata, original != null && original.length() > 0));
            }
        }
        // The raw row count, not the number of hits, so rejected rows still count toward a full
        // page.
        return new Page(hits, data.length());
    }

    /**
     * Returns null for rows that cannot be streamed or whose id fails validId. Otherwise it builds
     * a track whose source is the stream URL, with clipped title and artist that fall back to
     * fixed placeholder strings when blank.
     */
    static Library.Track audiusTrack(JSONObject json) {
        // A missing is_streamable flag counts as streamable, and likewise a missing access.stream
        // flag below.
        if (json == null || !json.optBoolean("is_streamable", true)) return null;
        JSONObject access = json.optJSONObject("access");
        if (access != null && !access.optBoolean("stream", true)) return null;
        String id = json.optString("id");
        if (!validId(id)) return null;
        JSONObject artist = json.optJSONObject("user");
        JSONObject artwork = json.optJSONObject("artwork");
        // Prefers the 150x150 artwork and falls back to 480x480. Anything not served over https is
        // dropped to an empty string.
        String image = artwork == null ? "" : artwork.optString("150x150",
                artwork.optString("480x480"));
        if (!image.startsWith("https://")) image = "";
        // Audius reports duration in seconds, so 183.5 becomes 183500 ms; a missing duration gives
        // 0.
        return new Library.Track(0, 0, Library.clip(json.optString("title"), "Аудиотрек", 160),
                Library.clip(artist == null ? "" : artist.optString("name",
                        artist.optString("handle")), Library.UNKNOWN, 120),
                ROOT + "/tracks/" + id + "/stream?app_name=MelsaVel", image,
                (long) (json.optDouble("duration", 0) * 1000));
    }

    /**
     * Looks for a verified, non-cover Audius upload of a catalog recording through up to three
     * searches: artist plus title, title alone when it has four or more characters, then a full
     * search of title plus artist when it has three or more. It returns null when nothing matches
     * or when the match is ambiguous.
     */
    static Library.Track importRecording(Recording recording) throws Exception {
        Page page = audius(recording.artist() + " " + recording.title(), 0);
        List<Hit> exact = new ArrayList<>();
        for (Hit hit : page.hits()) if (confirmedAudiusHit(hit, recording)) exact.add(hit);
        if (exact.isEmpty() && recording.title().length() >= 4) {
            for (Hit hit : audius(recording.title(), 0).hits()) {
                if (confirmedAudiusHit(hit, recording)) exact.add(hit);
            }
        }
        // Last attempt: the broader full search with title followed by artist.
        if (exact.isEmpty() && recording.title().length() >= 3) {
            // The interrupt check before the last request lets a cancelled import stop early.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            for (Hit hit : audiusFull(recording.title() + " " + recording.artist()).hits()) {
                if (confirmedAudiusHit(hit, recording)) exact.add(hit);
            }
        }
        if (exact.isEmpty()) return null;
        // Without a known duration, candidates of clearly different lengths are ambiguous.
        if (recording.duration() <= 0) {
            // With no known duration, hits of 180000 ms and 186000 ms differ by 6 s, more than 5
            // s, so the import returns null rather than guessing.
            long first = exact.get(0).track().durationMs();
            if (exact.stream().anyMatch(hit -> Math.abs(hit.track().durationMs() - first) > 5_000)) {
                return null;
            }
        }
        // Closest duration wins; with an unknown duration every distance is 0 and the most played
        // hit wins.
        exact.sort(java.util.Comparator
                .comparingLong((Hit hit) -> recording.duration() <= 0 ? 0
                        : Math.abs(hit.track().durationMs() - recording.duration()))
                .thenComparing(java.util.Comparator.comparingLong(Hit::plays).reversed()));
        return exact.get(0).track();
    }

    /**
     * A track matches when its artist is not the placeholder, LyricMatch accepts title and artist
     * as the same recording, and, if the recording's duration is known, the track's duration is
     * positive and within 5 s of it.
     */
    static boolean importMatch(Library.Track track, Recording recording) {
        return !track.artist().equalsIgnoreCase(Library.UNKNOWN)
                && LyricMatch.sameRecording(track.title(), track.artist(), recording.title(),
                recording.artist()) && (recording.duration() <= 0
                || track.durationMs() > 0
                && Math.abs(track.durationMs() - recording.duration()) <= 5_000);
    }

    /** A confirmed import comes from a verified uploader and is neither a cover nor an unrequested remix. */
    static boolean confirmedAudiusHit(Hit hit, Recording recording) {
        // A remix is accepted only when the requested recording's own title reads as a version,
        // for example one containing remix or edit.
        return hit.verified() && !hit.cover() && (!hit.remix()
                || isVersion(norm(recording.title())))
                && importMatch(hit.track(), recording);
    }

    /**
     * Asks Deezer for up to 35 tracks; request failures propagate and are ignored by search.
     */
    private static List<Recording> deezerReleases(String query) throws Exception {
        JSONArray values = object("https://api.deezer.com/search/track?limit=35&q=" + Uri.encode(query))
                .optJSONArray("data");
        return deezerRows(values);
    }

    /** Invalid Deezer rows are skipped. */
    static List<Recording> deezerRows(JSONArray values) {
        // Durations are seconds and become milliseconds. releaseUrl is built from the numeric id,
        // so store() labels these rows Deezer.
        List<Recording> found = new ArrayList<>();
        if (values != null) for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null) continue;
            JSONObject artist = item.optJSONObject("artist");
            JSONObject album = item.optJSONObject("album");
            long id = item.optLong("id"), seconds = item.optLong("duration");
            String title = Library.clip(item.optString("title"), "", 160);
            String performer = artist == null ? "" : Library.clip(artist.optString("name"), "", 120);
            // Rows need a positive id, a duration of 1 to 3600 seconds, and a non-empty title and
            // performer.
            if (id <= 0 || seconds <= 0 || seconds > 3_600 || title.isEmpty() || performer.isEmpty()) {
                continue;
            }
            // Priority grows with rank: a rank of 400000 gives 0.1, and any rank of 960000 or more
            // is capped at 0.24; a negative rank counts as 0.
            found.add(new Recording(title, performer, seconds * 1000,
                    album == null ? "" : album.optString("title"),
                    "https://www.deezer.com/track/" + id,
                    Math.min(0.24, Math.max(0, item.optLong("rank")) / 4_000_000d)));
        }
        return found;
    }

    /** Releases shown for the query: the primary first, then distinct relevant recordings. */
    static List<Recording> visibleReleases(String query, List<Recording> discovered,
                                           Recording primary) {
        // The primary comes first, then discovered rows by descending releaseScore until one falls
        // under 0.68 or 24 are kept. A row is skipped when a kept one is the same recording within
        // 4 s, which also drops the primary's own copy.
        String lookup = searchForm(query);
        List<Recording> ranked = new ArrayList<>(discovered);
        ranked.sort(java.util.Comparator.comparingDouble(
                (Recording item) -> releaseScore(lookup, item)).reversed());
        List<Recording> result = new ArrayList<>();
        if (primary != null) result.add(primary);
        for (Recording item : ranked) {
            // The list is sorted, so the first row under the threshold ends the scan.
            if (releaseScore(lookup, item) < 0.68 || result.size() >= 24) break;
            if (result.stream().noneMatch(kept -> LyricMatch.sameRecording(item.title(),
                    item.artist(), kept.title(), kept.artist())
                    && Math.abs(item.duration() - kept.duration()) <= 4_000)) result.add(item);
        }
        return result;
    }

    /**
     * A title strength above 0 gives a flat 1.1; otherwise fuzzy relevance applies. An exact
     * artist match adds 0.18, and an unrequested version title loses 0.12.
     */
    private static double releaseScore(String wanted, Recording candidate) {
        if (wanted.isEmpty()) return 0;
        String title = searchForm(candidate.title());
        String artist = searchForm(candidate.artist());
        double score = titleStrength(wanted, title, artist) > 0 ? 1.1
                : relevance(wanted, title, artist);
        if (wanted.equals(artist)) score += .18;
        if (!isVersion(wanted) && isVersion(title)) score -= .12;
        return score;
    }

    /** Returns the catalog recording a query most likely names, or null. */
    static Recording primaryRelease(String query, List<Recording> discovered) {
        // Returns null when the query is empty or exactly names an artist. Otherwise the
        // highest-scoring row whose title strength is above 0 wins.
        String lookup = searchForm(query);
        if (lookup.isEmpty() || namedArtist(query, discovered) != null) return null;
        Recording best = null;
        double score = 0;
        for (Recording candidate : discovered) {
            int strength = releaseStrength(lookup, candidate.title(), candidate.artist());
            if (strength == 0) continue;
            // Weights: artist and title together 1.6, title with an artist tail 1.2, title alone
            // 1, plus priority. An Apple first row naming both scores 1.6 + 0.24 = 1.84; an
            // unrequested version loses 0.06.
            double candidateScore = (strength >= 4 ? 1.6 : strength == 2 ? 1.2 : 1)
                    + candidate.priority();
            if (!isVersion(lookup) && isVersion(norm(candidate.title()))) {
                candidateScore -= .06;
            }
            // Strictly greater, so on equal scores the earlier row in discovered wins.
            if (best == null || candidateScore > score) {
                best = candidate;
                score = candidateScore;
            }
        }
        return best;
    }

    /** Saved results may ignore punctuation noise, but not a word that was never typed. */
    static boolean relatedSearchTrack(String query, Library.Track track) {
        // An empty search form never matches, so punctuation-only queries relate to nothing.
        String lookup = searchForm(query);
        String artist = searchForm(track.artist());
        return !lookup.isEmpty() && (lookup.equals(artist)
                || releaseStrength(lookup, track.title(), track.artist()) > 0);
    }

    /**
     * Tries the full title and the title with edition and trailing bracket groups removed, and
     * keeps the stronger result.
     */
    private static int releaseStrength(String lookup, String title, String artist) {
        String performer = searchForm(artist);
        return Math.max(titleStrength(lookup, searchForm(title), performer),
                titleStrength(lookup, searchForm(RELEASE_SUFFIX.matcher(
                        LyricMatch.editionTitle(title)).replaceFirst("")), performer));
    }

    /** Searches saved tracks locally without contacting Audius. */
    static List<Library.Track> searchLibrary(String query, List<Library.Track> saved) {
        // Scores each saved track against the query, keeps those at 0.68 or above, then ranks and
        // deduplicates them by normalized title and artist.
        String wanted = searchForm(query);
        // Fewer than two characters in search form returns no results.
        if (wanted.length() < 2) return Collections.emptyList();
        Map<String, Candidate> ranked = new HashMap<>();
        for (Library.Track track : saved) {
            double score = relevance(wanted, searchForm(track.title()), searchForm(track.artist()));
            if (score < .68) continue;
            // The first saved copy of a source wins.
            ranked.putIfAbsent(track.source(), new Candidate(track, score));
        }
        List<Library.Track> result = ranked(ranked);
        // At most 24 tracks; the result is a view of the ranked list, not a copy.
        return result.subList(0, Math.min(24, result.size()));
    }

    /**
     * Like importMatch, but also accepts an untagged local file whose title names
     * artist and song and whose duration matches the recording.
     */
    static boolean importLocalMatch(Library.Track track, Recording recording) {
        // The fallback applies only to placeholder-artist tracks whose source has no "://", both
        // durations known and within 3 s. The title must also parse into an artist and song that
        // LyricMatch accepts.
        if (importMatch(track, recording)) return true;
        if (!track.artist().equalsIgnoreCase(Library.UNKNOWN)
                || track.source().contains("://") || recording.duration() <= 0
                || track.durationMs() <= 0
                || Math.abs(track.durationMs() - recording.duration()) > 3_000) return false;
        // The title alone is parsed with an empty artist so LyricMatch can split an artist out of
        // it.
        LyricMatch.Query local = LyricMatch.query(track.title(), "", track.durationMs());
        return local.hasArtist() && LyricMatch.sameRecording(local.title(), local.artist(),
                recording.title(), recording.artist());
    }

    /**
     * Returns an empty list for queries under three normalized characters; request failures yield
     * no rows rather than an exception.
     */
    private static List<Recording> discover(String query) {
        if (norm(query).length() < 3) return Collections.emptyList();
        // The German store is searched first; the US store with a fallback spelling follows
        // only when no lyric reference or named artist was found.
        List<Recording> found = recordings(appleQuery(query, "DE"));
        // The US search runs only when the German rows gave no lyric reference and no exact artist
        // name.
        if (lyricMatches(query, found).isEmpty() && namedArtist(query, found) == null) {
            String fallback = discoveryFallback(query);
            // An interrupted search keeps the German rows and skips the second request.
            if (Thread.currentThread().isInterrupted()) return found;
            found.addAll(recordings(appleQuery(fallback.equals(query) ? query : fallback, "US")));
        }
        return found;
    }

    /**
     * Drops the final а/я of a Russian word next to the title, as in “... от ...” or a declined
     * name, or otherwise returns an alternate German spelling.
     */
    static String discoveryFallback(String query) {
        // Three patterns are tried in order: "x от nameа" becomes "x name", dropping "от"; a first
        // word of four or more letters ending in а or я loses that letter; and so does a final
        // word of that length. Otherwise the German spelling alternate is returned.
        String lookup = norm(query);
        Matcher score = Pattern.compile("^(.+) от ([а-я]{3,})([ая])$").matcher(lookup);
        if (score.matches()) return score.group(1) + " " + score.group(2);
        Matcher contracted = Pattern.compile("^([а-я]{4,})[ая] (.+)$").matcher(lookup);
        if (contracted.matches()) return contracted.group(1) + " " + contracted.group(2);
        Matcher article = Pattern.compile("^(.+) ([а-я]{4,})[ая]$").matcher(lookup);
        if (article.matches()) return article.group(1) + " " + article.group(2);
        return GermanSpelling.alternate(query);
    }

    /** Apple search results for one country store, or an empty array on any failure. */
    private static JSONArray appleQuery(String query, String country) {
        // Any failure, or a reply without results, becomes an empty array so discovery never
        // throws.
        try {
            // Each store call asks for at most 25 songs.
            JSONArray values = object("https://itunes.apple.com/search?media=music&entity=song&country="
                    + country + "&limit=25&term=" + Uri.encode(query)).optJSONArray("results");
            if (values != null) return values;
        } catch (Exception ignored) {}
        return new JSONArray();
    }

    /**
     * Returns a corrected query from the speller, or an empty string when the query has no
     * Cyrillic letter, the request fails, or the correction normalizes to the query itself.
     */
    private static String spell(String query) {
        if (!query.matches(".*[а-яА-ЯёЁ].*")) return "";
        try {
            String endpoint = "https://speller.yandex.net/services/spellservice.json/checkText"
                    + "?lang=ru&text=" + Uri.encode(query);
            JSONArray issues = new JSONArray(new String(Artwork.request(endpoint, 32_768),
                    java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder corrected = new StringBuilder(query);
            // Issues are applied from last to first so that replacements of different lengths do
            // not shift the positions of earlier issues.
            for (int i = issues.length() - 1; i >= 0; i--) {
                JSONObject issue = issues.getJSONObject(i);
                JSONArray values = issue.optJSONArray("s");
                int start = issue.optInt("pos", -1), length = issue.optInt("len");
                if (start < 0 || length <= 0 || start + length > corrected.length()
                        || values == null || values.length() == 0) continue;
                // Only the first suggestion of each issue is used; out-of-range or empty issues
                // are skipped.
                corrected.replace(start, start + length, values.getString(0));
            }
            return norm(corrected.toString()).equals(norm(query)) ? "" : corrected.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Decodes the whole response as UTF-8 before parsing; a non-object body makes the constructor
     * throw.
     */
    static JSONObject object(String url) throws Exception {
        return new JSONObject(new String(Artwork.request(url, 2_097_152), StandardCharsets.UTF_8));
    }

    /**
     * Builds recordings from Apple rows, dropping rows without title, artist or positive duration,
     * and collapsing repeats of the same normalized title, artist and seconds.
     */
    private static List<Recording> recordings(JSONArray values) {
        List<Recording> found = new ArrayList<>();
        Set<String> duplicates = new HashSet<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null) continue;
            String title = Library.clip(item.optString("trackName"), "", 160);
            String artist = Library.clip(item.optString("artistName"), "", 120);
            long duration = item.optLong("trackTimeMillis");
            if (title.isEmpty() || artist.isEmpty() || duration <= 0) continue;
            // The key joins normalized title and artist with the duration in LyricMatch seconds,
            // so two uploads that differ only in punctuation count once.
            if (!duplicates.add(norm(title) + "\n" + norm(artist) + "\n"
                    + LyricMatch.seconds(duration))) continue;
            // Earlier provider results get a slightly higher priority.
            found.add(new Recording(title, artist, duration,
                    Library.clip(item.optString("collectionName"), "", 160),
                    publicRelease(item.optString("trackViewUrl")),
                    .24 / (1 + i * .28)));
        }
        return found;
    }

    /**
     * Discovered recordings whose title matches the query, alone or with the artist. One entry
     * is kept per normalized title plus artist, strongest matches first.
     */
    static List<Recording> lyricMatches(String query, List<Recording> discovered) {
        // Returns at most three references: one per grouped title and artist, keeping the row
        // whose own title matches the query most strongly.
        String lookup = searchForm(query);
        Map<String, Recording> distinct = new LinkedHashMap<>();
        if (lookup.isEmpty()) return Collections.emptyList();
        for (Recording item : discovered) {
            String title = searchForm(item.title()), artist = searchForm(item.artist());
            // Grouping by the title without radio, single or album version suffixes merges "Song"
            // and "Song (Radio Edit)" by one artist.
            String groupTitle = discoveryTitle(item.title());
            if (titleStrength(lookup, title, artist) == 0
                    && titleStrength(lookup, groupTitle, artist) == 0) continue;
            String key = groupTitle + "\n" + artist;
            Recording current = distinct.get(key);
            // On equal strength the first row seen stays, so provider order decides.
            if (current == null || titleStrength(lookup, title, artist)
                    > titleStrength(lookup, searchForm(current.title()), artist)) distinct.put(key, item);
        }
        List<Recording> matches = new ArrayList<>(distinct.values());
        // Strongest match first; among equals, a plain title that also has a version edition by
        // the same artist sorts ahead, since false orders before true.
        matches.sort(java.util.Comparator
                .comparingInt((Recording item) -> discoveryStrength(lookup, item)).reversed()
                .thenComparing(item -> !hasOtherEdition(lookup, item, discovered)));
        // Display the best references without turning one vague phrase into an unbounded shelf.
        return matches.subList(0, Math.min(matches.size(), 3));
    }

    /** Whether an exact plain title also has a version edition by the same artist. */
    private static boolean hasOtherEdition(String query, Recording item, List<Recording> discovered) {
        // Only applies when the query itself is not a version and equals the item's plain title; a
        // match needs another title that starts with the query plus a space and reads as a
        // version.
        if (isVersion(query) || !searchForm(item.title()).equals(query)) return false;
        for (Recording other : discovered) {
            String title = searchForm(other.title());
            if (title.startsWith(query + " ") && isVersion(title)
                    && LyricMatch.sameArtist(item.artist(), other.artist())) return true;
        }
        return false;
    }

    private static String publicRelease(String value) {
        try {
            java.net.URI uri = java.net.URI.create(value);
            // Only https links on music.apple.com with the default port, no user info, and an
            // album or song path ending in digits are kept; anything else becomes an empty string.
            if ("https".equals(uri.getScheme()) && "music.apple.com".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null
                    && uri.getPath().matches("/[a-z]{2}/(?:album|song)/[^/]+/[0-9]+")) return value;
        } catch (IllegalArgumentException ignored) {}
        return "";
    }

    /** Title without edition and radio/single/album version suffixes, in search form. */
    private static String discoveryTitle(String title) {
        // Removes a trailing bracket group of up to 90 characters ending in radio mix, edit or
        // version, single version or album version, case-insensitively, then converts the title to
        // search form.
        return searchForm(LyricMatch.editionTitle(title).replaceFirst(
                "(?i)\\s*[\\[(][^()\\[\\]]{0,90}(?:radio (?:mix|edit|version)|"
                        + "single version|album version)\\s*[\\])]\\s*$", ""));
    }

    /** Best title strength of the full or the edition-stripped title. */
    private static int discoveryStrength(String query, Recording item) {
        // The stronger of the full and the suffix-stripped title, used to order lyric matches.
        String artist = searchForm(item.artist());
        return Math.max(titleStrength(query, searchForm(item.title()), artist),
                titleStrength(query, discoveryTitle(item.title()), artist));
    }

    /**
     * Grades how a search-form query names a title: 4 for artist and title together, 3 for the
     * title alone, 2 for the title plus an artist tail, 0 otherwise. With title "blue" and artist
     * "max ray", "max ray blue" gives 4, "blue" gives 3, and "blue max" gives 2.
     */
    private static int titleStrength(String query, String title, String artist) {
        if (title.isEmpty() || artist.isEmpty()) return 0;
        // Artist and title in either order.
        if (query.equals(artist + " " + title) || query.equals(title + " " + artist)) return 4;
        if (query.equals(title)) return 3;
        String tail = query.startsWith(title + " ") ? query.substring(title.length() + 1)
                : query.endsWith(" " + title) ? query.substring(0, query.length() - title.length() - 1) : "";
        // “title от artist” still names the performer.
        if (tail.startsWith("от ")) tail = tail.substring(3);
        // The tail must have at least three characters and equal the artist or its leading words,
        // so "blue m" does not count.
        if (tail.length() >= 3 && (artist.equals(tail) || artist.startsWith(tail + " "))) return 2;
        // A performer name declined with a final а/я also counts.
        if (tail.length() >= 5 && tail.matches("[а-я]+[ая]")) {
            String head = tail.substring(0, tail.length() - 1);
            if (artist.equals(head) || artist.startsWith(head + " ")) return 2;
        }
        return 0;
    }

    /** Finds the recording behind an artist-less lyric query by its title and duration. */
    static Recording lookupLyricArtist(LyricMatch.Query query) {
        // Runs discovery on the calling thread, so this call blocks on network requests.
        return lyricReference(query, discover(query.title()));
    }

    /** The closest recording for an artist-less query, or null when matching artists disagree. */
    static Recording lyricReference(LyricMatch.Query query, List<Recording> discoveries) {
        // Only artist-less queries with a known duration qualify; the duration is given in seconds
        // and compared in milliseconds.
        if (query.hasArtist() || !query.hasDuration()) return null;
        long requested = query.seconds() * 1_000L;
        Recording best = null;
        for (Recording item : discoveries) {
            if (!LyricMatch.sameTitle(query.title(), item.title())
                    || Math.abs(requested - item.duration()) > 4_000) continue;
            // A second candidate by a different artist than the current best makes the reference
            // ambiguous, and null is returned.
            if (best != null && !LyricMatch.sameArtist(best.artist(), item.artist())) return null;
            // For a 200 s query, candidates of the same title at 198.5 s and 203 s are both within
            // 4 s, and the 198.5 s one wins.
            if (best == null || Math.abs(requested - item.duration())
                    < Math.abs(requested - best.duration())) best = item;
        }
        return best;
    }

    /** The top lyric match when the query names no artist and is not ambiguous. */
    static Recording reference(String query, List<Recording> discoveries) {
        // Returns null for empty queries and for queries that name an artist exactly.
        String lookup = searchForm(query);
        if (lookup.isEmpty() || namedArtist(query, discoveries) != null) return null;
        List<Recording> matches = lyricMatches(query, discoveries);
        // A single-word query is accepted only when it has exactly one lyric match; a multi-word
        // query takes the first.
        return !matches.isEmpty() && (lookup.contains(" ") || matches.size() <= 1) ? matches.get(0) : null;
    }

    private static String namedArtist(String query, List<Recording> discoveries) {
        // The whole query in search form must equal an artist in search form; the first such row's
        // original spelling is returned.
        String artist = searchForm(query);
        for (Recording item : discoveries) if (artist.equals(searchForm(item.artist()))) return item.artist();
        return null;
    }

    static List<Hint> hints(String query, List<Recording> discoveries, String corrected) {
        // Builds up to three hints: an optional spelling correction first, then "artist title"
        // suggestions from discovered rows in descending hint score.
        String lookup = searchForm(query), fix = searchForm(corrected);
        List<Recording> ordered = new ArrayList<>(discoveries);
        ordered.sort((left, right) -> Double.compare(hintScore(lookup, fix, right),
                hintScore(lookup, fix, left)));
        List<Hint> hints = new ArrayList<>();
        Set<String> suggestions = new HashSet<>();
        // The correction is offered only when it differs from the query and stays close: "daft
        // pank" against "daft punk" scores about 0.81, above 0.58.
        if (!fix.isEmpty() && !fix.equals(lookup) && score(lookup, fix) >= .58) {
            hints.add(new Hint(corrected, corrected, "Вариант написания", true));
            suggestions.add(fix);
        }
        for (Recording item : ordered) {
            // The rows are sorted, so the first one under 0.6 ends the scan.
            if (hints.size() == 3 || hintScore(lookup, fix, item) < .6) break;
            String suggestion = item.artist() + " " + item.title();
            // Suggestions are deduplicated in search form, including against the correction.
            if (suggestions.add(searchForm(suggestion))) {
                hints.add(new Hint(suggestion, item.title(), item.artist(), false));
            }
        }
        return hints;
    }

    /**
     * Takes the best of title, artist (times 0.99) and artist plus title (times 0.97), also
     * comparing the correction with the title. An exact artist query adds 0.14, so "max ray"
     * against artist "max ray" scores 0.99 + 0.14 = 1.13.
     */
    private static double hintScore(String query, String corrected, Recording item) {
        String title = searchForm(item.title()), artist = searchForm(item.artist());
        double score = Math.max(score(query, title), Math.max(score(query, artist) * .99,
                score(query, artist + " " + title) * .97));
        if (!corrected.isEmpty()) score = Math.max(score, score(corrected, title) * .97);
        if (query.equals(artist)) score += .14;
        // Versions the user did not ask for rank lower.
        if (!isVersion(query) && isVersion(title)) score -= .17;
        return score;
    }

    private static List<String> variants(String query, Recording recording, List<Hint> hints,
                                         String corrected, int results,
                                         boolean hasRecording) {
        // The original query is stored first under its normalized key and removed at the end.
        // Because addVariant caps the map at three entries, at most two variants are returned.
        LinkedHashMap<String, String> found = new LinkedHashMap<>();
        found.put(norm(query), query);
        // Search the identified recording directly while no result matched it yet.
        if (recording != null && !hasRecording) {
            String title = LyricMatch.editionTitle(recording.title());
            // The edition-stripped title is searched with and then without the artist, which
            // usually fills both variant slots.
            addVariant(found, recording.artist() + " " + title);
            addVariant(found, title);
        }
        if (results < 6) {
            addVariant(found, corrected);
            addVariant(found, GermanSpelling.alternate(query));
            // The first suggested title that differs from the query is tried too.
            for (Hint hint : hints) if (!hint.correction() && !norm(hint.title()).equals(norm(query))) {
                addVariant(found, hint.title());
                break;
            }
            // Transliteration and the other keyboard layout are tried only when nothing else was
            // added and fewer than two tracks were found.
            if (found.size() == 1 && results < 2) {
                String layout = otherKeyboard(query);
                addVariant(found, transliterate(query));
                addVariant(found, layout);
            }
        }
        // Also discards any candidate that normalized to the query itself, since putIfAbsent kept
        // the original.
        found.remove(norm(query));
        return new ArrayList<>(found.values());
    }

    private static void addVariant(Map<String, String> variants, String value) {
        // Keys shorter than two characters are ignored, so an empty correction adds nothing.
        String key = norm(value);
        if (key.length() >= 2 && variants.size() < 3) variants.putIfAbsent(key, value);
    }

    private static Result result(Map<String, Candidate> ranked, List<Hint> hints, Recording recording,
                                 String streamQuery, int nextOffset, boolean available,
                                 List<Recording> lyricReferences, OpenMusicCatalog.Browse open,
                                 List<Recording> releases) {
        // Ranks the map and checks both track lists for the primary recording.
        List<Library.Track> tracks = ranked(ranked);
        List<Library.Track> openTracks = open == null ? Collections.emptyList() : open.tracks();
        boolean hasRecording = tracks.stream().anyMatch(track -> matches(track, recording))
                || openTracks.stream().anyMatch(track -> matches(track, recording));
        // A Result counts as available when an Audius page arrived or an open catalog page exists.
        return new Result(tracks, hints, recording, hasRecording, streamQuery, nextOffset,
                available || open != null, lyricReferences, openTracks,
                open == null ? 0 : open.nextPage(), releases);
    }

    /**
     * Ranks a single page on its own, which more uses so new pages do not reorder earlier ones.
     */
    static List<Library.Track> rankedTracks(String query, String streamQuery, List<Hit> hits,
                                            Recording recording) {
        Map<String, Candidate> ranked = new HashMap<>();
        combine(ranked, hits, query, streamQuery, recording);
        return ranked(ranked);
    }

    private static List<Library.Track> ranked(Map<String, Candidate> pages) {
        // Highest score first; equal scores are ordered by source so the listing is stable between
        // runs.
        List<Candidate> ranked = new ArrayList<>(pages.values());
        ranked.sort((left, right) -> {
            int score = Double.compare(right.score(), left.score());
            return score != 0 ? score : left.track().source().compareTo(right.track().source());
        });
        // Only the best-scored track per title and artist is listed.
        List<Library.Track> tracks = new ArrayList<>();
        Set<String> identities = new HashSet<>();
        // Identities are checked before the cap, so the list stops at 200 distinct title and
        // artist pairs.
        for (Candidate candidate : ranked) {
            if (identities.add(identity(candidate.track()))) tracks.add(candidate.track());
            if (tracks.size() >= MAX_RESULTS) break;
        }
        return tracks;
    }

    private static void combine(Map<String, Candidate> ranked, List<Hit> hits, String query,
                                String variant, Recording recording) {
        // Scores each hit against the query and the variant that found it, and keeps the best
        // score per source. The normalized and search-form comparisons are both tried, the latter
        // weighted 0.96.
        String text = norm(query), wantedTitle = recording == null ? "" : norm(recording.title());
        String form = searchForm(query), variantText = norm(variant);
        // An explicit request for a slowed/cover edition must not hide that edition.
        boolean wantsEdition = isVersion(text);
        // Counts every hit, kept or skipped, so the position bonus follows the provider's order.
        int returnSequence = 0;
        for (Hit hit : hits) {
            Library.Track track = hit.track();
            String title = norm(track.title()), artist = norm(track.artist());
            double relevance = Math.max(Math.max(relevance(text, title, artist),
                    relevance(variantText, title, artist)),
                    relevance(form, searchForm(track.title()), searchForm(track.artist())) * .96);
            boolean referenced = matches(track, recording);
            // A hit is skipped when it matches the primary recording but is not a confirmed
            // upload, when it is an unrequested cover or type beat, or when it is not the
            // recording and its relevance is under 0.76 for multi-word queries or 0.83 for single
            // words. A single-word prefix match scores about 0.79 and is dropped.
            if (referenced && !confirmedAudiusHit(hit, recording) || !referenced && !wantsEdition
                    && (hit.cover() || (!text.contains("type beat")
                    && title.contains("type beat"))) || relevance < (text.contains(" ") ? .76 : .83)
                    && !referenced) {
                returnSequence++;
                continue;
            }
            // A confirmed match of the primary recording gains 0.65, enough to outrank any
            // unrelated hit.
            if (referenced) relevance += .65;
            else if (!wantedTitle.isEmpty() && title.equals(wantedTitle)) relevance += .035;
            if (!referenced && !wantsEdition && isVersion(title)) relevance -= .10;
            // Play count adds only a small bounded boost.
            relevance += Math.min(.12, Math.log10(Math.max(0, hit.plays()) + 1) * .02);
            // Play count adds log10(plays + 1) times 0.02, reaching the 0.12 cap at about a
            // million plays; 1000 plays add 0.06.
            if (hit.verified()) relevance += .055;
            // Earlier provider results get a small bonus.
            relevance += .032 / (++returnSequence);
            // The position bonus is 0.032 for the first row and about 0.011 for the third; the
            // higher score for a source replaces the lower.
            Candidate previous = ranked.get(track.source());
            if (previous == null || previous.score() < relevance) {
                ranked.put(track.source(), new Candidate(track, relevance));
            }
        }
    }

    /**
     * Needs a known positive duration as well as importMatch, so recordings without duration never
     * mark a track as matched.
     */
    static boolean matches(Library.Track track, Recording recording) {
        return recording != null && recording.duration() > 0 && importMatch(track, recording);
    }

    /**
     * A query equal to the artist scores 0.99, just under an equal title at 1.
     */
    private static double relevance(String query, String title, String artist) {
        return Math.max(score(query, title), Math.max(score(query, artist) * .99,
                score(query, artist + " " + title) * .95));
    }

    /**
     * Normalized title and artist joined by a newline; two sources with equal identity count as
     * one track.
     */
    static String identity(Library.Track track) {
        return norm(track.title()) + "\n" + norm(track.artist());
    }

    /** Providers may present one recording with unequal IDs, so identity is checked too. */
    static boolean alreadyInPlaylist(Library.Track track, List<Library.Track> playlist) {
        // Builds a new index for every call, so repeated checks against one playlist should reuse
        // a PlaylistIndex instead.
        return new PlaylistIndex(playlist).contains(track);
    }

    /** O(1) membership for repeated result-row UI queries against one playlist snapshot. */
    static final class PlaylistIndex {
        /**
         * Sources and identities of every playlist track; untagged maps a placeholder-artist
         * track's normalized title to its known durations.
         */
        private final Set<String> sources = new HashSet<>(), identities = new HashSet<>();
        private final Map<String, List<Long>> untagged = new HashMap<>();

        PlaylistIndex(List<Library.Track> playlist) {
            for (Library.Track track : playlist) include(track);
        }

        /**
         * Only placeholder-artist tracks with a positive duration go into untagged.
         */
        void include(Library.Track track) {
            sources.add(track.source());
            identities.add(identity(track));
            if (track.artist().equalsIgnoreCase(Library.UNKNOWN)
                    && track.durationMs() > 0) {
                untagged.computeIfAbsent(norm(track.title()), ignored -> new ArrayList<>())
                        .add(track.durationMs());
            }
        }

        /**
         * A candidate with artist "Artist" and title "Song" normalizes to "artist song"; it is
         * found when a placeholder-artist track titled "Artist - Song" lasts within 2.5 s of it.
         */
        boolean contains(Library.Track track) {
            return sources.contains(track.source()) || identities.contains(identity(track))
                    || sameUntagged(norm(track.artist() + " " + track.title()),
                    track.durationMs());
        }

        private boolean sameUntagged(String title, long duration) {
            List<Long> similar = untagged.get(title);
            if (similar == null || duration <= 0) return false;
            // Any one stored duration within 2500 ms is enough.
            for (long candidate : similar) if (Math.abs(candidate - duration) <= 2_500) {
                return true;
            }
            return false;
        }
    }

    static String norm(String value) {
        // Lowercases, decomposes, drops combining marks and turns every run of non-letters and
        // non-digits into one space: "Beyoncé – Halo!" becomes "beyonce halo". Decomposition also
        // folds letters such as ё into е.
        return Normalizer.normalize((value == null ? "" : value).toLowerCase(Locale.ROOT),
                Normalizer.Form.NFKD).replaceAll("\\p{M}+", "")
                .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String searchForm(String value) {
        // Applies GermanSpelling.ascii first, then normalizes, so comparisons in this form ignore
        // those spelling differences as well.
        return norm(GermanSpelling.ascii(value));
    }

    private static boolean isVersion(String value) {
        // Expects lowercase normalized text, since every listed word is lowercase; a word must
        // stand between word boundaries.
        return value.matches(".*\\b(remix|mix|mashup|flip|rework|slowed|sped up|nightcore|"
                + "bootleg|cover|remaster|edit|version|live|karaoke|кавер|ремикс|версия)\\b.*");
    }

    /**
     * Returns 1 for an equal string and 0.95 when the query appears as whole words in the value.
     * Otherwise each query word must match some value word exactly (1), as a prefix of three or
     * more characters (0.87), or within a small edit distance, and the sum is scaled by 0.91 over
     * the word count.
     */
    static double score(String query, String value) {
        if (query.isEmpty() || value.isEmpty()) return 0;
        if (query.equals(value)) return 1;
        // "halo" inside "halo beyonce" hits this branch and scores 0.95.
        if ((" " + value + " ").contains(" " + query + " ")) return .95;
        String[] titleWords = value.split(" ");
        String[] queryWords = query.split(" ");
        double total = 0;
        for (String wanted : queryWords) {
            double word = 0;
            for (String heard : titleWords) {
                // Fuzzy words need six characters when the query is one word, otherwise four, plus
                // a length difference of at most 2. One edit is allowed, or two for words of seven
                // or more characters in multi-word queries.
                if (wanted.equals(heard)) word = 1;
                else if (wanted.length() >= 3 && heard.startsWith(wanted))
                    word = Math.max(word, .87);
                else if (wanted.length() >= (queryWords.length == 1 ? 6 : 4)
                        && Math.abs(wanted.length() - heard.length()) <= 2) {
                    int allowed = queryWords.length == 1 ? 1
                            : wanted.length() >= 7 ? 2 : 1;
                    if (editDistance(wanted, heard) <= allowed) {
                        word = Math.max(word, queryWords.length == 1 ? .73 : .79);
                    }
                }
            }
            // A single query word with no match makes the whole score 0.
            if (word == 0) return 0;
            total += word;
        }
        // "daft pank" against "daft punk" gives (1 + 0.79) × 0.91 / 2, about 0.81.
        return total * .91 / queryWords.length;
    }

    /**
     * Levenshtein distance with adjacent transpositions counted as one edit: "pank" to "punk" is
     * 1, and "abdc" to "abcd" is 1 instead of 2.
     */
    private static int editDistance(String left, String right) {
        int[][] rows = new int[left.length() + 1][right.length() + 1];
        for (int i = 0; i <= left.length(); i++) rows[i][0] = i;
        for (int j = 0; j <= right.length(); j++) rows[0][j] = j;
        for (int i = 1; i <= left.length(); i++) for (int j = 1; j <= right.length(); j++) {
            rows[i][j] = Math.min(Math.min(rows[i][j - 1], rows[i - 1][j]) + 1,
                    rows[i - 1][j - 1] + (left.charAt(i - 1) == right.charAt(j - 1) ? 0 : 1));
            // A swap of two adjacent characters counts as a single edit.
            if (i > 1 && j > 1 && left.charAt(i - 1) == right.charAt(j - 2)
                    && right.charAt(j - 1) == left.charAt(i - 2)) {
                rows[i][j] = Math.min(rows[i][j], rows[i - 2][j - 2] + 1);
            }
        }
        return rows[left.length()][right.length()];
    }

    /**
     * Lowercases, then maps each character to the one at the same index in the other layout
     * string; characters not in the source string, such as spaces and digits, stay unchanged.
     */
    private static String otherKeyboard(String value) {
        String text = value.toLowerCase(Locale.ROOT);
        // Any Cyrillic letter makes the whole text map from RU to EN; otherwise it maps from EN to
        // RU.
        boolean cyrillic = text.matches(".*[а-яё].*");
        String source = cyrillic ? RU : EN;
        String target = source.equals(RU) ? EN : RU;
        StringBuilder converted = new StringBuilder();
        for (char character : text.toCharArray()) {
            int index = source.indexOf(character);
            converted.append(index < 0 ? character : target.charAt(index));
        }
        return converted.toString();
    }

    /**
     * Normalizes, then replaces each Cyrillic letter by the Latin string at the same index, so
     * "привет" becomes "privet". The hard and soft signs map to nothing, and other characters pass
     * through.
     */
    private static String transliterate(String value) {
        String[] latin = {"a", "b", "v", "g", "d", "e", "zh", "z", "i", "y", "k", "l", "m",
                "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "",
                "y", "", "e", "yu", "ya"};
        String cyrillic = "абвгдежзийклмнопрстуфхцчшщъыьэюя";
        StringBuilder converted = new StringBuilder();
        for (char character : norm(value).toCharArray()) {
            int index = cyrillic.indexOf(character);
            converted.append(index < 0 ? String.valueOf(character) : latin[index]);
        }
        return converted.toString();
    }

    /**
     * Interrupts running lookups and drops queued ones; this catalog cannot search again
     * afterwards.
     */
    @Override public void close() { network.shutdownNow(); }
}
