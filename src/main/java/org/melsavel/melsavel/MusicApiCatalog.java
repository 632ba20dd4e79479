/*
 * Imports a Spotify track or public playlist through the MusicAPI inspect service and turns the
 * result into a PlaylistImport source. read first sends the link to the "url" endpoint and checks
 * that the returned item matches the link. A track becomes a single item straight away. A playlist
 * is paged through "playlistItems" with the nextParam cursor until the cursor runs out. Every
 * reply passes readData before use, and all network access goes through a Request, which post
 * implements over HTTPS. Problems meant for the user become ImportError, and malformed replies
 * become IOException.
 */
package org.melsavel.melsavel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MusicApiCatalog {
    private static final String API = "https://api.musicapi.com/public/inspect/";
    // Empty while no MusicAPI token is configured, which keeps the import disabled.
    private static final String API_KEY = "";

    static boolean enabled() {
        return !API_KEY.isEmpty();
    }

    /**
     * Accepts only Spotify links of kind playlist, track or short; a short link has no kind or key
     * to compare with the reply, and read allows for this.
     */
    static boolean supports(PlaylistImport.Link link) {
        return link.provider().equals("spotify")
                && (link.kind().equals("playlist") || link.kind().equals("track")
                || link.kind().equals("short"));
    }

    /**
     * Entry point for real imports: it refuses to run unless enabled() and then uses post as the
     * transport.
     */
    static PlaylistImport.Source read(PlaylistImport.Link link) throws Exception {
        if (!enabled()) {
            throw new ImportError("Импорт Spotify ещё не подключён.");
        }
        return read(link, MusicApiCatalog::post);
    }

    /**
     * Takes any Request, so the checks and parsing can run against canned replies as well as the
     * network.
     */
    static PlaylistImport.Source read(PlaylistImport.Link link, Request request)
            throws Exception {
        if (!supports(link)) {
            throw new ImportError("Нужна ссылка на трек или публичный плейлист Spotify.");
        }
        JSONObject item = request.send("url",
                new JSONObject().put("url", link.spotifyAddress()));
        JSONObject data = readData(item);
        String type = item.optString("type");
        String id = data.optString("externalId");
        // The item must carry a 22-character alphanumeric id. Unless the link is short, the link's
        // kind and key must also equal the reply's type and id, so a playlist link with key A that
        // resolves to a track, or to playlist B, is rejected. A short link takes its type from the
        // reply.
        if (!id.matches("[a-zA-Z0-9]{22}")
                || !link.kind().equals("short")
                && (!link.kind().equals(type) || !link.key().equals(id))) {
            throw new IOException("Unexpected Spotify item");
        }
        String title = data.optString("name", "");
        // Track data keeps artistNames as an array of plain strings, so optNames reads it in
        // string mode.
        if (type.equals("track")) {
            PlaylistImport.Item track = newItem(data,
                    optNames(data.optJSONArray("artistNames"), false));
            if (track == null) {
                throw new ImportError("Spotify не вернул название или исполнителя трека.");
            }
            return new PlaylistImport.Source(title, Collections.singletonList(track), 0);
        }
        if (!type.equals("playlist")) {
            throw new ImportError("Нужна ссылка на трек или публичный плейлист Spotify.");
        }
        // Pages are requested with the id the service returned, which also covers short links.
        return playlist(request, id, title);
    }

    /**
     * Chains pages by the nextParam cursor. keys holds every cursor seen, total keeps the largest
     * totalItems reported, read counts every row including unusable ones, and skipped counts the
     * rows newItem rejected.
     */
    private static PlaylistImport.Source playlist(Request request, String id, String title)
            throws Exception {
        List<PlaylistImport.Item> items = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        String after = "";
        int total = -1;
        int read = 0;
        int skipped = 0;
        while (!Thread.currentThread().isInterrupted()) {
            JSONObject payload = new JSONObject()
                    .put("serviceId", "spotify").put("playlistId", id);
            if (!after.isEmpty()) payload.put("nextParam", after);
            JSONObject pageItem = readData(request.send("playlistItems", payload));
            JSONArray page = pageItem.getJSONArray("results");
            total = Math.max(total, pageItem.optInt("totalItems", -1));
            read += page.length();
            // The 200 limit applies to the larger of read and total, so a reported totalItems of
            // 250 fails on the first page even if only 100 rows arrived.
            if (Math.max(read, total) > 200) throw tooLong();
            for (int i = 0; i < page.length(); i++) {
                // A row that is not an object, or that lacks a name or artist, is counted in
                // skipped instead of failing the import. Playlist rows hold artists as objects,
                // hence object mode.
                JSONObject row = page.optJSONObject(i);
                PlaylistImport.Item track = row == null ? null
                        : newItem(row, optNames(row.optJSONArray("artists"), true));
                if (track == null) {
                    skipped++;
                    continue;
                }
                items.add(track);
            }
            // A JSON null cursor ends paging, just like a missing or empty one.
            after = pageItem.isNull("nextParam") ? "" : pageItem.optString("nextParam");
            if (!after.isEmpty()) {
                // With exactly 200 rows read and another page pending, the next page could only go
                // past the limit, so the import fails before fetching it.
                if (read >= 200) throw tooLong();
                // An empty page, an oversized cursor or a repeated cursor would never finish.
                if (page.length() == 0 || after.length() > 4096 || !keys.add(after)) {
                    throw incomplete();
                }
            }
            if (after.isEmpty()) {
                // When a total was reported, the row count must match it exactly; 150 rows against
                // a totalItems of 160 means the list is incomplete.
                if (total >= 0 && total != read) throw incomplete();
                return new PlaylistImport.Source(title, items, skipped);
            }
        }
        // Reached only when the thread is interrupted between pages.
        throw new InterruptedException();
    }

    private static ImportError tooLong() {
        return new ImportError("Импорт Spotify поддерживает плейлисты до 200 треков.");
    }

    private static ImportError incomplete() {
        return new ImportError("Не удалось получить весь список треков. Попробуй позже.");
    }

    /**
     * A not_found status is shown to the user as a missing or private list. Any other status
     * except success, or a source other than spotify in any letter case, is a malformed reply.
     * getJSONObject throws when data is absent.
     */
    private static JSONObject readData(JSONObject item) throws Exception {
        String status = item.optString("status");
        if (status.equals("not_found")) {
            throw new ImportError("Список не найден или закрыт. Проверь, что ссылка публичная.");
        }
        if (!status.equals("success") || !"spotify".equalsIgnoreCase(item.optString("source"))) {
            throw new IOException("Unexpected catalog response");
        }
        return item.getJSONObject("data");
    }

    /**
     * Returns null, meaning skip, when the name is JSON null, when no artist survived optNames, or
     * when the item built by PlaylistImport.item has an empty title.
     */
    private static PlaylistImport.Item newItem(JSONObject item, String artist) {
        if (item.isNull("name")) return null;
        if (artist.isEmpty()) return null;
        PlaylistImport.Item value = PlaylistImport.item(item.optString("name"), artist,
                durationMillis(item));
        return value.title().isEmpty() ? null : value;
    }

    /**
     * Prefers a positive durationMs. Otherwise duration is read as seconds between 20 and 1800, or
     * as milliseconds between 10000 and 86400000. So 215.4 gives 215400 and 215000 gives 215000,
     * while 12 or 5000 give 0, an unknown duration.
     */
    private static long durationMillis(JSONObject item) {
        long milliseconds = item.optLong("durationMs", 0);
        if (milliseconds > 0) return milliseconds;
        double value = item.optDouble("duration", 0);
        if (value >= 20 && value <= 1800) return Math.round(value * 1000d);
        if (value >= 10_000 && value <= 86_400_000) return Math.round(value);
        return 0;
    }

    /**
     * Joins the trimmed, non-blank artist names with ", ". In object mode each entry must be an
     * object with a non-null name, and anything else adds nothing. In string mode each entry is
     * read as a string and JSON null is dropped. A null array, or one holding only blanks, yields
     * an empty string.
     */
    private static String optNames(JSONArray items, boolean objects) {
        List<String> result = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject object = objects ? items.optJSONObject(i) : null;
                String name = object != null && !object.isNull("name")
                        ? object.optString("name") : objects || items.isNull(i) ? ""
                        : items.optString(i);
                name = name.trim();
                if (!name.isEmpty()) result.add(name);
            }
        }
        return String.join(", ", result);
    }

    /**
     * Sends payload as a JSON POST to the inspect endpoint named by path and returns the parsed
     * body. Redirects are not followed, so only a direct 200 succeeds. 401, 403, 429 and 404
     * become user-facing errors, and any other code becomes an IOException. The connection is
     * disconnected in every case, including failures.
     */
    private static JSONObject post(String path, JSONObject payload) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(API + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Token " + API_KEY);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode sends the exact byte count of the UTF-8 body instead of buffering the
        // body to measure it.
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) {
                throw new ImportError("MusicAPI не разрешил прочитать список треков.");
            }
            if (code == 429) {
                throw new ImportError("Достигнут лимит запросов импорта. Попробуй позже.");
            }
            if (code == 404) {
                throw new ImportError("Ссылка не найдена или плейлист закрыт.");
            }
            if (code != 200) throw new IOException("Catalog request failed");
            try (InputStream input = connection.getInputStream()) {
                // Passes 786432 bytes (768 KiB) as the limit to Artwork.readLimited, then decodes
                // the bytes as UTF-8 JSON.
                return new JSONObject(new String(
                        Artwork.readLimited(input, 786_432), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Carries a message meant for the user; callers can still handle it as a
     * PlaylistImport.ImportError.
     */
    static final class ImportError extends PlaylistImport.ImportError {
        ImportError(String message) {
            super(message);
        }
    }

    /**
     * The transport read talks through. path names the inspect endpoint, and the returned object
     * is the whole reply before readData checks it.
     */
    interface Request {
        JSONObject send(String path, JSONObject payload) throws Exception;
    }
}
