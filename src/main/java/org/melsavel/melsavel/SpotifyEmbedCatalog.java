/*
 * Turns a Spotify track or playlist link into a PlaylistImport.Source by fetching Spotify's public
 * embed page and reading the JSON that the page carries in its __NEXT_DATA__ script tag. read
 * checks the link with supports and expands short links through expand. It then fetches the embed
 * page through connect and passes the HTML to parse. parse makes a one-item source from a track
 * entity, and up to 100 items from a playlist entity, along with a count of the tracks left out.
 * Missing, malformed or mismatched page data all end in the same user-facing ImportError built by
 * unavailable.
 */
package org.melsavel.melsavel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SpotifyEmbedCatalog {
    /**
     * Caps how many trackList entries are scanned, and reaching the cap marks the list as partial.
     */
    private static final int EMBED_TRACK_LIMIT = 100;
    private static final String EMBED = "https://open.spotify.com/embed/";
    /**
     * The lookahead accepts the id attribute anywhere in the opening tag, in either quote style.
     * The lazy group stops at the first closing script tag, and DOTALL lets the JSON span lines.
     */
    private static final Pattern PAGE_DATA = Pattern.compile("<script\\b(?=[^>]*\\bid\\s*=\\s*['\"]__NEXT_DATA__['\"])[^>]*>(.*?)</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Playlist entries whose uri is not exactly this form are skipped.
     */
    private static final Pattern TRACK_URI = Pattern.compile("spotify:track:[A-Za-z0-9]{22}");

    static boolean supports(PlaylistImport.Link link) {
        if (!"spotify".equals(link.provider())) {
            return false;
        }
        // Short keys may contain underscores and hyphens, up to 80 characters. Track and playlist
        // keys must be exactly 22 alphanumerics, and every other kind is rejected.
        return switch (link.kind()) {
            case "short" -> link.key().matches("[A-Za-z0-9_-]{1,80}");
            case "track", "playlist" -> link.key().matches("[A-Za-z0-9]{22}");
            default -> false;
        };
    }

    static PlaylistImport.Source read(PlaylistImport.Link link) throws Exception {
        if (!supports(link)) {
            throw new PlaylistImport.ImportError("Нужна ссылка на трек или открытый плейлист Spotify.");
        }
        // expand only returns supported non-short links, so target is always a track or a playlist
        // here.
        PlaylistImport.Link target = link.kind().equals("short") ? expand(link) : link;

        checkInterrupted();
        HttpURLConnection connection = connect(URI.create(EMBED + target.kind() + "/" + target.key()));
        try {
            int status = connection.getResponseCode();
            // 401, 403 and 404 are treated as a private or missing item, and 429 gets its own
            // message. Any other non-200 status, including a redirect that connect does not
            // follow, becomes an IOException.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN
                    || status == HttpURLConnection.HTTP_NOT_FOUND) {
                throw unavailable();
            }
            if (status == 429) {
                throw new PlaylistImport.ImportError("Spotify ограничил запросы. Попробуй позже.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Spotify embed HTTP " + status);
            }

            try (InputStream input = connection.getInputStream()) {
                // The body is read with a byte limit of 786432 before being decoded as UTF-8.
                String html = new String(
                        Artwork.readLimited(input, 786432),
                        StandardCharsets.UTF_8);
                return parse(target, html);
            }
        } finally {
            // Runs even when a status check above throws.
            connection.disconnect();
        }
    }

    static PlaylistImport.Source parse(PlaylistImport.Link link, String html) throws PlaylistImport.ImportError {
        Matcher script = PAGE_DATA.matcher(html);
        if (!script.find()) {
            throw unavailable();
        }

        try {
            // A missing key anywhere in this chain throws JSONException, which the catch below
            // turns into unavailable.
            JSONObject root = new JSONObject(script.group(1));
            JSONObject entity = root.getJSONObject("props")
                    .getJSONObject("pageProps")
                    .getJSONObject("state")
                    .getJSONObject("data")
                    .getJSONObject("entity");
            // The page must describe exactly the requested item, for example
            // spotify:playlist:<key>; otherwise it is rejected.
            if (!entity.optString("uri").equals("spotify:" + link.kind() + ":" + link.key())) {
                throw unavailable();
            }

            String title = clean(entity, "title");
            if (link.kind().equals("track")) {
                List<String> artists = new ArrayList<>();
                JSONArray list = entity.optJSONArray("artists");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject artist = list.optJSONObject(i);
                        // Non-object entries and blank names are dropped, and the remaining names
                        // are joined with ", ".
                        String name = artist == null ? "" : clean(artist, "name");
                        if (!name.isEmpty()) {
                            artists.add(name);
                        }
                    }
                }
                if (title.isEmpty() || artists.isEmpty()) {
                    throw unavailable();
                }
                PlaylistImport.Item item = PlaylistImport.item(title, String.join(", ", artists),
                        entity.optLong("duration"));
                // Zero, because a single track leaves nothing out.
                return new PlaylistImport.Source(title, Collections.singletonList(item), 0);
            }

            JSONArray source = entity.getJSONArray("trackList");
            int scannedCount = Math.min(source.length(), EMBED_TRACK_LIMIT);
            List<PlaylistImport.Item> items = new ArrayList<>(scannedCount);
            for (int i = 0; i < scannedCount; i++) {
                JSONObject track = source.optJSONObject(i);
                if (track == null || !TRACK_URI.matcher(track.optString("uri")).matches()) {
                    continue;
                }
                String trackTitle = clean(track, "title");
                String artist = clean(track, "subtitle");
                if (!trackTitle.isEmpty() && !artist.isEmpty()) {
                    items.add(PlaylistImport.item(trackTitle, artist, track.optLong("duration")));
                }
            }
            if (items.isEmpty()) {
                throw unavailable();
            }
            // Example: 100 trackList entries and totalTracks 250 give scanned 100 and total 250,
            // so the list is partial. If 95 items are kept, 250 - 95 = 155 is reported as left
            // out. With 40 entries and no totalTracks, total is 40 and no note is added.
            int totalCount = Math.max(source.length(), entity.optInt("totalTracks", 0));
            boolean partialList = scannedCount == EMBED_TRACK_LIMIT || totalCount > scannedCount;
            String note = partialList
                    ? "Spotify показал только доступную часть списка (до 100 позиций). В плейлисте могут быть и другие треки."
                    : "";
            return new PlaylistImport.Source(title, items,
                    Math.max(scannedCount, totalCount) - items.size(), note);
        } catch (JSONException ignored) {
            throw unavailable();
        }
    }

    private static String clean(JSONObject object, String name) {
        // JSON null becomes "". Non-breaking spaces are replaced first because trim does not
        // remove U+00A0.
        return object.isNull(name) ? "" : object.optString(name)
                .replace('\u00a0', ' ')
                .trim();
    }

    // Follows short-link redirects by hand, at most four hops, until a full Spotify link appears.
    private static PlaylistImport.Link expand(PlaylistImport.Link link) throws Exception {
        URI current = URI.create(link.spotifyAddress());
        for (int step = 0; step < 4; step++) {
            checkInterrupted();
            HttpURLConnection connection = connect(current);
            String location;
            try {
                int status = connection.getResponseCode();
                // Only a 3xx response yields a Location, so a 200 or a missing header ends the
                // loop with the error below.
                location = status >= 300 && status < 400
                        ? connection.getHeaderField("Location")
                        : null;
            } finally {
                connection.disconnect();
            }
            if (location == null) {
                break;
            }
            // Resolving against current handles a relative Location.
            PlaylistImport.Link destination = destination(current.resolve(location));
            if (destination == null) {
                break;
            }
            if (!destination.kind().equals("short")) {
                return destination;
            }
            // A short link that leads to another short link uses up one more of the four hops.
            current = URI.create(destination.spotifyAddress());
        }
        // Reached after four hops, after a non-redirect response, or after a redirect to an
        // unsupported address.
        throw new PlaylistImport.ImportError(
                "Не удалось открыть короткую ссылку. Скопируй полную ссылку из Spotify.");
    }

    static PlaylistImport.Link destination(URI location) {
        // Returns null both when the address cannot be parsed and when supports rejects it, so
        // expand stops following.
        PlaylistImport.Link link = PlaylistImport.parseLink(location.toString());
        return link != null && supports(link) ? link : null;
    }

    private static HttpURLConnection connect(URI address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.toURL().openConnection();
        // Redirects stay off so that expand can inspect each Location itself.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(6500);
        connection.setRequestProperty("Accept", "text/html");
        return connection;
    }

    private static void checkInterrupted() throws InterruptedException {
        // isInterrupted leaves the flag set, and the thrown exception stops the import between
        // network requests.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    private static PlaylistImport.ImportError unavailable() {
        return new PlaylistImport.ImportError(
                "Spotify не показал список треков. Проверь, что ссылка открытая.");
    }
}
