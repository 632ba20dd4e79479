/*
 * Searches a remote JSON catalog for a query and turns the reply into at most ten Library.Track
 * rows. search is synchronized, so requests run one at a time and share blockedUntil, a nanoTime
 * deadline set after rate-limit or unavailable replies; until it passes, searches return an empty
 * list without touching the network. rows filters the entries and passes both the play and image
 * addresses through mediaAddress.
 */
package org.melsavel.melsavel;

import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioComCatalog {
    static final String PROVIDER = "Audio.com";

    private static final String API = "https://catalog.example/api/audiocom/search";

    private long blockedUntil;

    synchronized List<Library.Track> search(String query) throws Exception {
        // A long query, an interrupted thread or an active backoff all yield an empty list rather
        // than an exception.
        if (query.length() > 120 || Thread.currentThread().isInterrupted()
                || System.nanoTime() < blockedUntil) return Collections.emptyList();
        HttpURLConnection connection = (HttpURLConnection) URI.create(API
                + "?query=" + Uri.encode(query)).toURL().openConnection();
        // Redirects are not followed, so any 3xx reply falls through to the empty result.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_500);
        connection.setReadTimeout(4_500);
        connection.setRequestProperty("Accept", "application/json");
        try {
            int status = connection.getResponseCode();
            // 429 backs off for one minute and 503 for fifteen seconds; other failing statuses
            // return empty without any backoff.
            if (status == 429) blockedUntil = System.nanoTime()
                    + TimeUnit.MINUTES.toNanos(1);
            if (status == 503) blockedUntil = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(15);
            if (status != HttpURLConnection.HTTP_OK) return Collections.emptyList();
            try (InputStream input = connection.getInputStream()) {
                // The body is capped at 256 KiB by readLimited, which throws beyond that, and the
                // exception propagates to the caller along with JSON errors.
                return rows(new JSONArray(new String(
                        Artwork.readLimited(input, 256 * 1_024), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }

    static List<Library.Track> rows(JSONArray array) {
        List<Library.Track> tracks = new ArrayList<>();
        Set<String> sources = new HashSet<>();
        for (int i = 0; i < array.length() && tracks.size() < 10; i++) {
            JSONObject entry = array.optJSONObject(i);
            JSONObject model = entry != null && "audio".equals(entry.optString("type"))
                    ? entry.optJSONObject("model") : null;
            if (model == null || !model.optBoolean("is_listed")
                    || !"music".equals(model.optString("category"))) continue;
            JSONObject stream = model.optJSONObject("play");
            String source = stream == null ? "" : mediaAddress(stream.optString("url"));
            // A missing play object gives an empty source, so the check stops before
            // stream.optLong; sources.add runs last, so only the first entry for a given play
            // address is kept.
            if (source.isEmpty() || stream.optLong("duration") <= 0 || !sources.add(source)) continue;
            String title = Library.clip(model.optString("title"), "", 160);
            String artist = Library.clip(model.optString("author_name"),
                    model.optString("username"), 120);
            if (title.isEmpty() || artist.isEmpty()) continue;
            tracks.add(new Library.Track(0, 0, title, artist, source,
                    mediaAddress(model.optString("image")), stream.optLong("duration")));
        }
        return tracks;
    }

    private static String mediaAddress(String value) {
        // endsWith(".audio.com") admits subdomains but not a host such as xaudio.com; explicit
        // ports, user info and unparsable values also give "".
        if (value.length() > 4_096) return "";
        try {
            URI address = URI.create(value);
            String host = address.getHost();
            if ("https".equals(address.getScheme()) && address.getPort() == -1
                    && address.getUserInfo() == null && host != null
                    && (host.equals("audio.com") || host.endsWith(".audio.com")))
                return address.toASCIIString();
        } catch (IllegalArgumentException ignored) {
        }
        return "";
    }
}
