/*
 * Finds openly licensed audio for a catalog recording, or pages through Jamendo music, by querying
 * the Openverse audio API and, as a fallback, the Wikimedia Commons search API. Commons results
 * are reshaped into the same row fields Openverse returns, so one path turns either kind of row
 * into a Library.Track: candidate keeps only HTTPS Jamendo or Commons streams with a recognised
 * Creative Commons license, and matches filters by duration and title and artist. find then probes
 * the closest matches with HEAD requests before returning one. After an HTTP 429, every Openverse
 * request on any thread fails fast until the shared retryAfter deadline passes.
 */
package org.melsavel.melsavel;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenMusicCatalog {
    private static final String API = "https://api.openverse.org/v1/audio/";
    private static final String AGENT = "MelsaVel/1.0.50 (Android; https://player.example/)";
    // Epoch millis before which Openverse requests are skipped after a 429.
    private static final AtomicLong retryAfter = new AtomicLong();
    /**
     * Query suffix for find: both sources, the four accepted licenses and at most 12 rows.
     */
    private static final String SOURCES = "&source=jamendo,wikimedia_audio&license=by,by-sa,cc0,pdm&page_size=12&format=json";

    /**
     * A nextPage of 0 means there is no further page to fetch.
     */
    record Browse(List<Library.Track> tracks, int nextPage) {}

    /**
     * Fetches one page of Jamendo music for a free-text query, with the page count capped at 10.
     * With page 3 and page_count 5, nextPage is 4; with page 10 and page_count 25, nextPage is 0.
     */
    static Browse browse(String query, int page) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        JSONObject body = readJson(URI.create(API + "?category=music&source=jamendo&license=by,by-sa,cc0,pdm&page_size=20&format=json&page=" + page + "&q=" + Uri.encode(query)), true);
        int pages = Math.min(10, body.optInt("page_count"));
        return new Browse(browseRows(body.getJSONArray("results")), page < pages ? page + 1 : 0);
    }

    /**
     * Keeps, in response order, Jamendo music rows that pass candidate and last at least 20,000
     * ms; a row whose stream URL repeats an earlier one is dropped.
     */
    static List<Library.Track> browseRows(JSONArray rows) {
        List<Library.Track> matches = new ArrayList<>();
        java.util.Set<String> urls = new java.util.HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !"music".equals(row.optString("category")) || !"jamendo".equals(row.optString("source"))) continue;
            Library.Track track = candidate(row);
            if (track != null && track.durationMs() >= 20_000 && urls.add(track.source())) matches.add(track);
        }
        return matches;
    }

    /**
     * Returns the first playable match from Openverse, else from Commons, else null. A failed
     * Openverse request is held back so that Commons is still tried, and it is rethrown only if
     * neither source gave any candidate, so callers can tell a network failure from no match. If
     * candidates existed but none passed the probe, an IOException is thrown instead of null.
     */
    static Library.Track find(Catalog.Recording recording) throws Exception {
        // Without a known length the 3,000 ms duration filter in matches cannot apply, so nothing
        // is looked up.
        if (recording.duration() <= 0) return null;
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        URI uri = URI.create(API + "?title=" + Uri.encode(recording.title()) + "&creator=" + Uri.encode(recording.artist()) + SOURCES);
        List<Library.Track> openverse;
        Exception transientFailure;
        try {
            openverse = matches(search(uri), recording);
            transientFailure = null;
        } catch (InterruptedException cancelled) {
            throw cancelled;
        } catch (Exception failure) {
            openverse = new ArrayList<>();
            transientFailure = failure;
        }
        Library.Track track = firstPlayable(openverse);
        if (track != null) return track;
        // Failures from the Commons request are not caught here and reach the caller directly.
        List<Library.Track> commons = matches(commons(recording), recording);
        track = firstPlayable(commons);
        if (track != null) return track;
        if (!openverse.isEmpty() || !commons.isEmpty()) throw new IOException("Open music audio unavailable");
        if (transientFailure != null) throw transientFailure;
        return null;
    }

    /**
     * Probes at most the first three matches, which matches has sorted by duration closeness, to
     * bound HEAD requests per lookup.
     */
    private static Library.Track firstPlayable(List<Library.Track> matches) throws InterruptedException {
        int checked = 0;
        for (Library.Track track : matches) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (playable(track)) return track;
            if (++checked == 3) break;
        }
        return null;
    }

    /**
     * Keeps rows within 3,000 ms of the recording that LyricMatch.sameRecording accepts, sorted by
     * absolute duration difference; the sort is stable, so ties keep response order. For a 200,000
     * ms recording, tracks of 201,500 and 198,800 ms survive, with 198,800 first (1,200 before
     * 1,500), and a 203,500 ms track is dropped.
     */
    static List<Library.Track> matches(JSONArray rows, Catalog.Recording recording) {
        List<Library.Track> matches = new ArrayList<>();
        if (rows == null || recording.duration() <= 0) return matches;
        for (int i = 0; i < rows.length(); i++) {
            Library.Track track = rows.optJSONObject(i) == null ? null : candidate(rows.optJSONObject(i));
            if (track == null || track.durationMs() <= 0
                    || Math.abs(track.durationMs() - recording.duration()) > 3_000
                    || !LyricMatch.sameRecording(track.title(), track.artist(),
                    recording.title(), recording.artist())) continue;
            matches.add(track);
        }
        matches.sort(java.util.Comparator.comparingLong(track ->
                Math.abs(track.durationMs() - recording.duration())));
        return matches;
    }

    /**
     * Builds a Track from one row, or returns null if any check fails. The landing, stream and
     * license URLs must be plain HTTPS, and an http license URL is upgraded first. The credit
     * keeps the landing and license URLs.
     */
    private static Library.Track candidate(JSONObject row) {
        URI landing = https(row.optString("foreign_landing_url"));
        URI stream = https(row.optString("url"));
        URI licenseUrl = https(row.optString("license_url").replaceFirst("^http://", "https://"));
        if (landing == null || stream == null || licenseUrl == null
                || !licenseMatches(licenseUrl, row.optString("license"))) {
            return null;
        }
        // isNull turns a JSON null into an empty string, which the check below rejects.
        String title = Library.clip(row.isNull("title") ? "" : row.optString("title"), "", 160);
        String artist = Library.clip(row.isNull("creator") ? "" : row.optString("creator"), "", 120);
        // Markup in the title or artist rejects the row.
        if (title.isEmpty() || artist.isEmpty() || artist.contains("<") || title.contains("<")) return null;
        String source = row.optString("source");
        String sourceName;
        switch (source) {
            case "jamendo" -> {
                // The landing page /track/12345 requires the stream query to be exactly
                // trackid=12345&format=mp32, so a credit cannot point at a different track's
                // audio.
                if (!"www.jamendo.com".equalsIgnoreCase(landing.getHost())
                        || !landing.getPath().matches("/track/[0-9]{1,12}")
                        || !jamendoAudio(stream)
                        || !stream.getRawQuery().equals("trackid="
                        + landing.getPath().substring("/track/".length()) + "&format=mp32")) return null;
                sourceName = "Jamendo";
            }
            case "wikimedia_audio" -> {
                if (!"commons.wikimedia.org".equalsIgnoreCase(landing.getHost())
                        || !wikimediaAudio(stream)) return null;
                // For artist Foo, the title "Foo - 03 - Bar.ogg" becomes "Bar.ogg" before
                // editionTitle; Pattern.quote makes the artist name match literally.
                title = LyricMatch.editionTitle(title.replaceFirst("(?iu)^" + Pattern.quote(artist)
                        + "\\s+-\\s+(?:[0-9]{1,3}\\s+-\\s+)?", ""));
                sourceName = "Wikimedia Commons";
            }
            default -> { return null; }
        }
        // Stripping the prefix can leave nothing, so emptiness is checked again.
        if (title.isEmpty()) return null;
        String art = row.optString("thumbnail");
        URI thumb = https(art);
        // Art is kept only when it is an Openverse thumbnail endpoint for a 36-character id;
        // Commons rows have no thumbnail and get empty art.
        if (thumb == null || !"api.openverse.org".equalsIgnoreCase(thumb.getHost())
                || !thumb.getPath().matches("/v1/audio/[0-9a-f-]{36}/thumb/")) art = "";
        return new Library.Track(0L, 0L, title, artist, stream.toASCIIString(), art,
                row.optLong("duration"), new Library.Credit(
                sourceName, title, artist, landing.toASCIIString(),
                licenseUrl.toASCIIString()
        ));
    }

    /**
     * Accepts only creativecommons.org paths for the named code: BY and BY-SA with a d.d version
     * and an optional two-letter port, CC0 1.0 or Public Domain Mark 1.0. For example,
     * /licenses/by-sa/4.0/ matches "by-sa" but not "by", and an unknown code is always false.
     */
    private static boolean licenseMatches(URI uri, String license) {
        if (!"creativecommons.org".equalsIgnoreCase(uri.getHost())) return false;
        return switch (license) {
            case "by" -> uri.getPath().matches("/licenses/by/[0-9]\\.[0-9](?:/[a-z]{2})?/?"
            );
            case "by-sa" -> uri.getPath().matches(
                    "/licenses/by-sa/[0-9]\\.[0-9](?:/[a-z]{2})?/?");
            case "cc0" -> uri.getPath().matches("/publicdomain/zero/1\\.0/?");
            case "pdm" -> uri.getPath().matches("/publicdomain/mark/1\\.0/?");
            default -> false;
        };
    }

    /**
     * Returns the URI only if it is https with a host and no user info, explicit port or fragment;
     * malformed text yields null rather than an exception.
     */
    private static URI https(String value) {
        try {
            URI uri = URI.create(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getUserInfo() == null && uri.getPort() < 0
                    && uri.getFragment() == null ? uri : null;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * Requires a storage.jamendo.com subdomain, the root path and a query of exactly trackid and
     * format=mp32.
     */
    private static boolean jamendoAudio(URI uri) {
        return uri.getHost().toLowerCase(java.util.Locale.ROOT).endsWith(".storage.jamendo.com")
                && "/".equals(uri.getPath()) && uri.getRawQuery() != null
                && uri.getRawQuery().matches("trackid=[0-9]{1,12}&format=mp32");
    }

    /**
     * The extension check is case-insensitive, so .OGG passes.
     */
    private static boolean wikimediaAudio(URI uri) {
        return "upload.wikimedia.org".equalsIgnoreCase(uri.getHost())
                && uri.getPath().startsWith("/wikipedia/commons/")
                && uri.getPath().toLowerCase(java.util.Locale.ROOT)
                .matches(".*\\.(ogg|oga|opus|mp3|flac)$");
    }

    /**
     * Searches Commons file pages (namespace 6) for audio whose title contains the normalised
     * edition title, asking for each file's URL, media metadata and its Artist and LicenseUrl
     * fields. An empty title sends no request, and an error member in the response counts as a
     * failure rather than as no match.
     */
    private static JSONArray commons(Catalog.Recording recording) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        String title = Catalog.norm(LyricMatch.editionTitle(recording.title()));
        if (title.isEmpty()) return new JSONArray();
        JSONObject body = readJson(URI.create("https://commons.wikimedia.org/w/api.php?action=query&format=json&formatversion=2&generator=search&gsrnamespace=6&gsrlimit=8&prop=imageinfo&iiprop=url%7Cmetadata%7Cextmetadata&iiextmetadatafilter=Artist%7CLicenseUrl&gsrsearch=" + Uri.encode("filetype:audio intitle:\"" + title + "\"")), false);
        if (body.has("error")) throw new IOException("Wikimedia search unavailable");
        JSONObject query = body.optJSONObject("query");
        return commonsRows(query == null ? null : query.optJSONArray("pages"));
    }

    /**
     * Skips pages without artist or license metadata, with markup left in the artist, with none of
     * the four accepted licenses, or with a length outside (0, 3600] seconds. A length of 183.4 s
     * becomes a duration of 183400 ms.
     */
    static JSONArray commonsRows(JSONArray pages) throws Exception {
        JSONArray rows = new JSONArray();
        if (pages == null) return rows;
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            JSONArray imageInfos = page == null ? null : page.optJSONArray("imageinfo");
            JSONObject imageInfo = imageInfos == null ? null : imageInfos.optJSONObject(0);
            if (imageInfo == null) continue;
            JSONObject extmetadata = imageInfo.optJSONObject("extmetadata");
            JSONObject artistMetadata = extmetadata == null ? null : extmetadata.optJSONObject("Artist");
            JSONObject licenseMetadata = extmetadata == null ? null : extmetadata.optJSONObject("LicenseUrl");
            if (artistMetadata == null || licenseMetadata == null) continue;
            // A lone link wrapper around the name is reduced to the name and &amp; is decoded; any
            // other markup fails the check below.
            String artist = artistMetadata.optString("value").trim()
                    .replaceFirst("(?is)^<a\\b[^>]*>([^<>]+)</a>$", "$1")
                    .replace("&amp;", "&");
            if (artist.indexOf('<') >= 0 || artist.indexOf('>') >= 0) continue;
            URI licenseUri = https(licenseMetadata.optString("value")
                    .replaceFirst("^http://", "https://"));
            if (licenseUri == null) continue;
            String license = "";
            // Commons gives only a license URL, so the code is recovered as the first accepted
            // license whose path pattern it fits.
            for (String allowed : new String[] {"by", "by-sa", "cc0", "pdm"}) {
                if (licenseMatches(licenseUri, allowed)) {
                    license = allowed;
                    break;
                }
            }
            if (license.isEmpty()) continue;
            double seconds = 0;
            JSONArray metadata = imageInfo.optJSONArray("metadata");
            if (metadata != null) for (int m = 0; m < metadata.length(); m++) {
                JSONObject item = metadata.optJSONObject(m);
                // If several length entries exist, the last one wins.
                if (item != null && item.optString("name").equals("length"))
                    seconds = item.optDouble("value", 0);
            }
            if (seconds <= 0 || seconds > 3_600) continue;
            String title = page.optString("title").replaceFirst(
                    "^File:", "");
            String url = imageInfo.optString("url").split("\\?", 2)[0];
            // Any query string has already been cut from the file URL; parentheses in the
            // description URL are percent-encoded before it becomes the landing URL.
            rows.put(new JSONObject()
                    .put("source", "wikimedia_audio").put("title", title)
                    .put("creator", artist).put("duration", Math.round(seconds * 1_000))
                    .put("license", license)
                    .put("license_url", licenseUri.toString())
                    .put("url", url).put("foreign_landing_url", imageInfo.optString(
                            "descriptionurl").replace("(", "%28").replace(")", "%29")));
        }
        return rows;
    }

    /**
     * True only for tracks with a credit whose source has a Jamendo or Commons stream shape;
     * playable relies on this before it sends any request.
     */
    static boolean isStream(Library.Track track) {
        URI source = track.credit() == null ? null : https(track.source());
        return source != null && (jamendoAudio(source) || wikimediaAudio(source));
    }

    private static JSONArray search(URI uri) throws Exception {
        return readJson(uri, true).getJSONArray("results");
    }

    /**
     * Sends a GET, requires status 200 and parses at most 512 KiB of UTF-8 as a JSON object. Only
     * Openverse calls consult or set retryAfter.
     */
    private static JSONObject readJson(URI uri, boolean openverse) throws Exception {
        if (openverse && System.currentTimeMillis() < retryAfter.get()) {
            throw new IOException("Openverse rate limit");
        }
        HttpURLConnection connection = open(uri);
        try {
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == 429 && openverse) {
                long waitSeconds;
                try {
                    waitSeconds = Math.max(1, Math.min(86_400,
                            Long.parseLong(connection.getHeaderField("Retry-After"))));
                } catch (NumberFormatException invalid) {
                    waitSeconds = 60;
                }
                // Retry-After seconds are clamped to 1 to 86,400, and become 60 when the header is
                // missing or not a number; max never shortens a deadline that another thread set.
                // The 429 still ends in the IOException below.
                retryAfter.accumulateAndGet(
                        System.currentTimeMillis() + waitSeconds * 1_000L,
                        Math::max);
            }
            if (status != 200) throw new IOException("Public catalog HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(Artwork.readLimited(input, 512 * 1024),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static boolean playable(Library.Track track) {
        if (!isStream(track)) return false;
        try {
            HttpURLConnection connection = open(URI.create(track.source()));
            try {
                connection.setRequestMethod("HEAD");
                int status = connection.getResponseCode();
                if (status != 200 && status != 206) return false;
                String type = connection.getContentType();
                return type != null
                        && (type.startsWith("audio/") || type.startsWith("application/ogg"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException offline) {
            return false;
        }
    }

    /**
     * Shared connection setup: no automatic redirects, 3 s connect and 4.5 s read timeouts, and
     * the app's User-Agent.
     */
    private static HttpURLConnection open(URI uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(4_500);
        connection.setRequestProperty("User-Agent", AGENT);
        return connection;
    }
}
