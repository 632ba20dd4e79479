/*
 * Turns text holding a shared music link into tracks found in the library or through remote
 * lookups. The text is scanned for https addresses, and each one is parsed into a Link that names
 * a provider, a kind and a key. fromLink then reads the release from that provider's public JSON
 * endpoints into a Source of at most MAX_TRACKS items, plus a count of the tracks it left out.
 * resolve matches every item on a three-thread pool, first against playable library tracks and
 * then remotely. It sorts the outcomes into found, missing and unavailable while reporting
 * progress, and network steps check the interrupt flag so a cancelled import stops between
 * requests.
 */
package org.melsavel.melsavel;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads a public Spotify, Apple, Deezer, or Audius release and matches its tracks against the library. */
final class PlaylistImport {
    /**
     * Lets findRemote take any lookup that returns null for no match or throws on failure; an
     * InterruptedException thrown here is passed on rather than treated as an outage.
     */
    interface RecordingLookup {
        Library.Track find(Catalog.Recording recording) throws Exception;
    }
    /**
     * key holds an ID, a path or a full short-link address, depending on provider and kind; region
     * is only filled for Apple links, where it is the two-letter storefront taken from the path.
     */
    record Link(String provider, String kind, String key, String region) {
        Link(String p, String k, String x) { this(p, k, x, ""); }
        String spotifyAddress(){ if(!"spotify".equals(provider)) return ""; return(kind.equals("short")?"https://spotify.link/":"https://open.spotify.com/"+kind+"/")+key; }
    }
    /**
     * direct is set when the provider read already produced a library track, which resolve returns
     * without searching; duration is in milliseconds and zero when unknown.
     */
    record Item(String title, String artist, long duration, Library.Track direct) {
        /**
         * Label used in the missing and unavailable lists: title Song with artist Band gives "Song
         * · Band", while an empty artist leaves just the title.
         */
        String name() { return title + (artist.isEmpty() ? "" : " · " + artist); }
        Catalog.Recording recording() { return new Catalog.Recording(title, artist, duration); }
    }
    /**
     * skipped counts tracks the release reports beyond the items kept, covering both the cut at
     * MAX_TRACKS and entries the listing left out.
     */
    record Source(String title, List<Item> items, int skipped, String note) {
        Source(String title, List<Item> items, int skipped) { this(title, items, skipped, ""); }
    }
    /**
     * missing holds names of items with no match; unavailable holds names of items whose lookup
     * threw.
     */
    record Results(List<Library.Track> tracks, List<String> missing, List<String> unavailable) {}
    static final int MAX_TRACKS = 200;
    private static final String DEEZER = "https://api.deezer.com/";
    /**
     * Stops at whitespace, angle brackets, a double quote or a no-break space, so a link can be
     * pulled out of surrounding share text.
     */
    private static final Pattern SHARED_LINK = Pattern.compile("(?i)https://[^\\s<>\"\\u00a0]+");
    static Link link(String value) { return parseLink(sharedAddress(value)); }
    /**
     * Returns the first match that parses as a supported link, else the first https match of any
     * kind, else an empty string; only the first 8192 characters are scanned.
     */
    static String sharedAddress(String value) {
        if (value == null) return "";
        Matcher matcher = SHARED_LINK.matcher(value.substring(0, Math.min(value.length(), 8192)));
        String first = "";
        while (matcher.find()) {
            String candidate = matcher.group().replaceFirst("[),;.!\\]]+$", "");
            if (first.isEmpty()) first = candidate;
            if (parseLink(candidate) != null) return candidate;
        }
        return first;
    }
    /**
     * Returns null for anything that is not plain https on a recognised host with an expected path
     * shape; malformed input makes URI.create throw IllegalArgumentException, which is caught
     * below and also gives null.
     */
    static Link parseLink(String value) {
        try {
            URI uri = URI.create(value.trim());
            // User info and explicit ports are refused, so only the exact host names compared
            // below can match.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1) return null;
            // The host is lowercased and one trailing slash is dropped, so "/track/123/" parses
            // like "/track/123".
            String host = uri.getHost().toLowerCase(Locale.ROOT), path = uri.getRawPath().replaceFirst("/$", "");
            // A Deezer short link keeps its full address as key, because expandDeezer has to
            // follow it over the network.
            if (host.equals("link.deezer.com") && path.matches("/s/[A-Za-z0-9_-]{1,120}")) return new Link("deezer", "short", "https://link.deezer.com" + path);
            if (host.equals("www.deezer.com") || host.equals("deezer.com")) {
                // An optional language prefix such as "/fr/" or "/en-gb/" is removed, so
                // "/fr/track/42" splits into "", "track", "42", the three-part shape required.
                String[] parts = path.replaceFirst("^/[a-z]{2}(?:-[a-z]{2})?/", "/").split("/");
                if (parts.length == 3 && parts[1].matches("track|playlist|album") && numeric(parts[2])) return new Link("deezer", parts[1], parts[2]);
            }
            if (host.equals("audius.co") || host.equals("www.audius.co")) {
                // Paths containing ".." are refused even though the dot is allowed by the patterns
                // below; the path is later appended to an Audius address.
                if (path.contains("..")) return null;
                // Three segments with playlist or album in the middle mean a collection, and two
                // segments mean a track; in both cases the whole path becomes the key.
                if (path.matches("/[A-Za-z0-9_.-]{1,150}/(?:playlist|album)/[A-Za-z0-9_.-]{1,150}")) return new Link("audius", "playlist", path);
                if (path.matches("/[A-Za-z0-9_.-]{1,150}/[A-Za-z0-9_.-]{1,150}")) return new Link("audius", "track", path);
            }
            if (host.equals("music.apple.com") || host.equals("itunes.apple.com")) {
                String[] parts = path.split("/");
                // Expects /region/song-or-album/[name/]id, which is four or five parts counting
                // the empty one before the leading slash; the ID is the last part with any "id"
                // prefix removed.
                if (parts.length >= 4 && parts.length <= 5 && parts[1].matches("[a-z]{2}") && parts[2].matches("song|album")) {
                    String id = parts[parts.length - 1].replaceFirst("^id", ""); if (!numeric(id)) return null;
                    // An album link whose query starts a pair with i= names one song, so it
                    // becomes a track link; the first such pair decides, and a non-numeric value
                    // rejects the link.
                    if (parts[2].equals("album") && uri.getRawQuery() != null) {
                        for (String pair : uri.getRawQuery().split("&")) if (pair.startsWith("i=")) { if (numeric(pair.substring(2))) return new Link("apple", "track", pair.substring(2), parts[1]); return null; }
                    }
                    return new Link("apple", parts[2].equals("song") ? "track" : "album", id, parts[1]);
                }
            }
            if (host.equals("open.spotify.com")) {
                // An intl-xx locale prefix or an embed prefix is removed so those links parse like
                // plain ones; the ID must be exactly 22 alphanumerics.
                String[] parts = path.replaceFirst("^/(?:intl-[a-z]{2}(?:-[a-z]{2})?|embed)/", "/").split("/");
                if (parts.length == 3 && parts[1].matches("playlist|track|album|artist") && parts[2].matches("[A-Za-z0-9]{22}")) return new Link("spotify", parts[1], parts[2]);
            }
            if (host.equals("spotify.link") && path.matches("/[A-Za-z0-9_-]{1,80}")) return new Link("spotify", "short", path.substring(1));
        } catch (IllegalArgumentException ignored) {}
        return null;
    }
    /**
     * One to eighteen ASCII digits; empty values, signs and longer runs fail.
     */
    private static boolean numeric(String value) { return value.matches("[0-9]{1,18}"); }
    /**
     * Spotify links go to MusicApiCatalog when it is enabled, otherwise to SpotifyEmbedCatalog, so
     * any short link reaching the next line is a Deezer one and is first expanded into a track,
     * album or playlist link.
     */
    static Source fromLink(Link link) throws Exception {
        if (link.provider.equals("spotify")) return MusicApiCatalog.enabled() ? MusicApiCatalog.read(link) : SpotifyEmbedCatalog.read(link);
        if (link.kind.equals("short")) link = expandDeezer(link);
        if (link.provider.equals("audius")) {
            // A track resolves to an object under data; a collection may come back as an object or
            // as an array, and the array's first entry is used.
            JSONObject resolved = Catalog.object(Catalog.ROOT + "/resolve?app_name=MelsaVel&url=" + Uri.encode("https://audius.co" + link.key));
            if (link.kind.equals("track")) {
                JSONObject track = resolved.getJSONObject("data");
                return new Source(track.optString("title"), Collections.singletonList(audius(track)), 0);
            }
            JSONArray resolvedData = resolved.optJSONArray("data");
            JSONObject playlist = resolvedData == null ? resolved.getJSONObject("data") : resolvedData.getJSONObject(0);
            String id = playlist.getString("id");
            // The ID is checked before it is placed in the path of the next request.
            if (!id.matches("[A-Za-z0-9_-]{1,64}")) throw new IOException("Invalid playlist ID");
            JSONArray data = Catalog.object(Catalog.ROOT + "/playlists/" + id + "/tracks?app_name=MelsaVel").getJSONArray("data");
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < Math.min(data.length(), MAX_TRACKS); i++) items.add(audius(data.getJSONObject(i)));
            // skipped uses the larger of the listed count and track_count, so 230 listed tracks
            // keep 200 items and report 30 skipped.
            return new Source(playlist.optString("playlist_name"), items, Math.max(0, Math.max(data.length(), playlist.optInt("track_count")) - items.size()));
        }
        if (link.provider.equals("deezer")) {
            JSONObject resource = deezer(link.kind + "/" + link.key);
            if (link.kind.equals("track")) return new Source(resource.optString("title"), Collections.singletonList(deezerItem(resource)), 0);
            List<Item> items = new ArrayList<>();
            int total = resource.optInt("nb_tracks");
            // Pages of 50 are fetched until MAX_TRACKS items are held, a page is empty, or a page
            // has no next link; index advances by what the page actually returned, so 200 items
            // take four pages.
            for (int index = 0; index < MAX_TRACKS;) {
                checkInterrupted();
                JSONObject page = deezer(link.kind + "/" + link.key + "/tracks?limit=50&index=" + index);
                JSONArray data = page.getJSONArray("data");
                for (int i = 0; i < data.length() && items.size() < MAX_TRACKS; i++) items.add(deezerItem(data.getJSONObject(i)));
                // The release's nb_tracks seeds total, and each page's total can only raise it.
                total = Math.max(total, page.optInt("total"));
                if (data.length() == 0 || page.isNull("next")) break;
                index += data.length();
            }
            return new Source(resource.optString("title"), items, Math.max(0, total - items.size()));
        }
        if (link.provider.equals("apple")) return apple(link);
        throw new IOException("Unsupported provider");
    }
    /**
     * Follows redirects by hand for at most four hops with automatic following off, so each
     * Location is checked before use. It returns the first non-short Deezer link and throws when a
     * hop gives no redirect, leaves Deezer, or the hops run out.
     */
    private static Link expandDeezer(Link link) throws Exception {
        URI current = URI.create(link.key);
        for (int hops = 0; hops < 4; hops++) {
            checkInterrupted();
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(4000);
            String location = null;
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) location = connection.getHeaderField("Location");
            } finally {
                // The connection is closed whether reading the status succeeds or throws.
                connection.disconnect();
            }
            if (location == null) break;
            // A relative Location is resolved against the current address.
            Link next = deezerDestination(current.resolve(location));
            if (next == null) break;
            if (!next.kind.equals("short")) return next;
            current = URI.create(next.key);
        }
        throw new IOException("Invalid Deezer share link");
    }
    /**
     * A target that parses as a Deezer link, short or not, is taken as is. Otherwise only the
     * link.deezer.com root with a query is read, and the first dest= value is URL-decoded and
     * accepted only as a non-short Deezer link.
     */
    static Link deezerDestination(URI destination) {
        Link parsed = parseLink(destination.toString());
        if (parsed != null) return parsed.provider.equals("deezer") ? parsed : null;
        if (!"https".equalsIgnoreCase(destination.getScheme()) || !"link.deezer.com".equalsIgnoreCase(destination.getHost())
                || destination.getUserInfo() != null || destination.getPort() != -1 || !"/".equals(destination.getPath())
                || destination.getRawQuery() == null) return null;
        for (String pair : destination.getRawQuery().split("&")) if (pair.startsWith("dest=")) {
            try {
                Link deezer = parseLink(URLDecoder.decode(pair.substring(5), "UTF-8"));
                return deezer == null || !deezer.provider.equals("deezer") || deezer.kind.equals("short") ? null : deezer;
            } catch (IllegalArgumentException | UnsupportedEncodingException ignored) { return null; }
        }
        return null;
    }
    /**
     * One iTunes lookup returns the song, or with entity=song the album's collection entry
     * followed by its songs; only song entries whose trackId, or collectionId for albums, equals
     * key are kept.
     */
    private static Source apple(Link link) throws Exception {
        boolean album = link.kind.equals("album");
        JSONArray results = Catalog.object("https://itunes.apple.com/lookup?id=" + link.key + "&country=" + link.region + (album ? "&entity=song&limit=200" : "")).getJSONArray("results");
        List<Item> items = new ArrayList<>();
        int skipped = 0;
        String albumName = "";
        for (int i = 0; i < results.length(); i++) {
            JSONObject entry = results.getJSONObject(i);
            // The album's collection entry supplies the title and trackCount, and trackCount
            // becomes the base for skipped.
            if (album && link.key.equals(entry.optString("collectionId")) && entry.optString("wrapperType").equals("collection")) {
                albumName = entry.optString("collectionName"); skipped = entry.optInt("trackCount");
            }
            if (!entry.optString("kind").equals("song") || !link.key.equals(entry.optString(album ? "collectionId" : "trackId"))) continue;
            if (items.size() < MAX_TRACKS) items.add(item(entry.optString("trackName"), entry.optString("artistName"), entry.optLong("trackTimeMillis")));
        }
        // An empty match list is raised as an error rather than returned as an empty Source.
        if (items.isEmpty()) throw new IOException("Apple Music release unavailable");
        return new Source(album ? albumName : items.get(0).title(), items, Math.max(0, skipped - items.size()));
    }
    /**
     * Deezer can return an error field in its JSON body; such a response is raised as an
     * IOException here.
     */
    private static JSONObject deezer(String path) throws Exception {
        JSONObject json = Catalog.object(DEEZER + path);
        if (json.has("error")) throw new IOException("Deezer resource unavailable");
        return json;
    }
    private static Item deezerItem(JSONObject track) {
        JSONObject artist = track.optJSONObject("artist");
        // Deezer gives the duration in seconds, so 215 becomes 215000 ms.
        return item(track.optString("title"), artist == null ? "" : artist.optString("name"), track.optLong("duration") * 1000);
    }
    /**
     * When Catalog.audiusTrack yields a library track, its metadata and the track itself make a
     * direct match. Otherwise only the title is kept with no artist, and resolve then counts the
     * item as missing.
     */
    private static Item audius(JSONObject track) throws Exception {
        Library.Track owned = Catalog.audiusTrack(track);
        if (owned == null) return item(track.optString("title"), "", 0);
        return new Item(owned.title(), owned.artist(), owned.durationMs(), owned);
    }
    static Item item(String title, String artist, long duration) {
        // A negative duration becomes zero.
        return new Item(Library.clip(title, "", 160), Library.clip(artist, "", 120), Math.max(0L, duration), null);
    }
    /**
     * computeIfAbsent submits one job per distinct Item, so a track listed twice is looked up once
     * but counted at both positions. Results are read in source order, so progress runs 1, 2, ...
     * up to the item count even when later jobs finish first.
     */
    static Results resolve(Source source, List<Library.Track> library, IntConsumer progress) throws InterruptedException {
        ExecutorService pool = Executors.newFixedThreadPool(3);
        try {
            List<Future<Library.Track>> jobs = new ArrayList<>();
            Map<Item, Future<Library.Track>> byItem = new HashMap<>();
            for (Item item : source.items()) jobs.add(byItem.computeIfAbsent(item, key -> pool.submit(() -> resolve(key, library))));
            List<Library.Track> resolved = new ArrayList<>();
            List<String> missing = new ArrayList<>(), unavailable = new ArrayList<>();
            for (int i = 0; i < jobs.size(); i++) {
                Item item = source.items().get(i);
                // A null result means no match; a thrown exception sends the item to unavailable,
                // and an interrupt while waiting propagates out.
                try { Library.Track track = jobs.get(i).get(); if (track != null) resolved.add(track); else missing.add(item.name()); }
                catch (ExecutionException failure) { unavailable.add(item.name()); }
                progress.accept(i + 1);
            }
            return new Results(resolved, missing, unavailable);
        } finally { pool.shutdownNow(); }
    }
    /**
     * Items with a direct track return it at once, and items lacking a title or artist count as
     * missing. Otherwise a playable matching library track is preferred, and the remote search
     * runs only when none is chosen.
     */
    private static Library.Track resolve(Item item, List<Library.Track> library) throws Exception {
        checkInterrupted();
        if (item.direct() != null) return item.direct();
        if (item.title().isEmpty() || item.artist().isEmpty()) return null;
        Catalog.Recording recording = item.recording();
        Library.Track offline = null;
        for (Library.Track track : library) {
            // A candidate must pass Catalog.importLocalMatch and be either a stream or an existing
            // file.
            if (!Catalog.importLocalMatch(track, recording) || !OpenMusicCatalog.isStream(track) && !new File(track.source()).isFile()) continue;
            // Local copies of clearly different lengths with no reference duration are ambiguous; look remotely instead.
            if (offline != null && recording.duration() <= 0 && Math.abs(track.durationMs() - offline.durationMs()) > 5000) { offline = null; break; }
            // With a reference duration the candidate closest to it wins: for 200000 ms, a 201000
            // track beats a 195000 one. Without one, the first match is kept.
            if (offline == null || recording.duration() > 0
                    && Math.abs(track.durationMs() - recording.duration())
                    < Math.abs(offline.durationMs() - recording.duration())) offline = track;
        }
        return offline != null ? offline
                : findRemote(recording, Catalog::importRecording, OpenMusicCatalog::find);
    }
    /**
     * Returns the primary's match when there is one; interruptions pass straight through, while
     * any other primary failure is held back.
     */
    static Library.Track findRemote(Catalog.Recording recording, RecordingLookup primary, RecordingLookup fallback) throws Exception {
        Exception possibleOutage = null;
        try {
            Library.Track track = primary.find(recording);
            if (track != null) return track;
        } catch (InterruptedException cancelled) {
            throw cancelled;
        } catch (Exception networkOutage) {
            possibleOutage = networkOutage;
        }
        // The fallback runs when the primary lookup fails or finds no match; its failure is reported only if both miss.
        checkInterrupted();
        Library.Track track = fallback.find(recording);
        // If the primary throws and the fallback returns null, the held exception is thrown, so
        // the item counts as unavailable rather than missing.
        if (track != null || possibleOutage == null) return track;
        throw possibleOutage;
    }
    /**
     * Lets loops and lookups stop early once the pool is shut down or the caller cancels; the
     * interrupt flag is left set.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }
    static class ImportError extends IOException { ImportError(String message) { super(message); } }
}
