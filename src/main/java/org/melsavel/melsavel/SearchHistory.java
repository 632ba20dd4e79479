/*
 * Recent searches and the tracks picked from their results, newest first. The list lives in the
 * preferences that it is given, under "history", as a JSON array: a plain string is a query entry
 * (the form that the settings migration copies in), an object holds a query and optionally the
 * track that was picked, with its credit, which playback reads. remember moves an entry to the
 * front and drops any older entry with the same key, and the list keeps at most MAX entries.
 */
package org.melsavel.melsavel;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchHistory {
    private static final int MAX = 20;

    private final SharedPreferences prefs;

    SearchHistory(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** A query, or a track picked under a query; track is null for a plain query. */
    static final class Entry {
        private final String query;
        private final Library.Track track;

        Entry(String query, Library.Track track) {
            this.query = query == null ? "" : query;
            this.track = track;
        }

        public String query() { return query; }
        public Library.Track track() { return track; }

        /**
         * Queries that differ only in case, accents or punctuation share a key; a track is keyed
         * by its media id, so the same track picked under two queries is kept once.
         */
        String key() {
            return track == null ? "q:" + Catalog.norm(query) : "t:" + track.mediaId();
        }
    }

    synchronized List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString("history", "[]"));
            for (int i = 0; i < array.length(); i++) {
                Object item = array.get(i);
                if (item instanceof String) {
                    if (!((String) item).trim().isEmpty()) result.add(new Entry((String) item, null));
                } else if (item instanceof JSONObject) {
                    JSONObject entry = (JSONObject) item;
                    JSONObject t = entry.optJSONObject("track");
                    JSONObject c = t == null ? null : t.optJSONObject("credit");
                    result.add(new Entry(entry.optString("query"), t == null ? null
                            : new Library.Track(t.optLong("id"), t.optLong("playlist"),
                            t.optString("title"), t.optString("artist"), t.optString("source"),
                            t.optString("cover"), t.optLong("duration"), c == null ? null
                            : new Library.Credit(c.optString("provider"), c.optString("title"),
                            c.optString("artist"), c.optString("page"), c.optString("license")))));
                }
            }
        } catch (Exception ignored) {
            // A damaged value reads as an empty history; the next remember overwrites it.
        }
        return result;
    }

    synchronized void remember(Entry entry) {
        List<Entry> entries = without(entry);
        entries.add(0, entry);
        store(entries.size() > MAX ? entries.subList(0, MAX) : entries);
    }

    synchronized void remove(Entry entry) {
        store(without(entry));
    }

    synchronized void clear() {
        store(Collections.emptyList());
    }

    private List<Entry> without(Entry entry) {
        List<Entry> entries = entries();
        String key = entry.key();
        entries.removeIf(other -> other.key().equals(key));
        return entries;
    }

    private void store(List<Entry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : entries) {
                JSONObject item = new JSONObject().put("query", entry.query());
                Library.Track track = entry.track();
                Library.Credit credit = track == null ? null : track.credit();
                if (track != null) item.put("track", new JSONObject().put("id", track.id())
                        .put("playlist", track.playlist()).put("title", track.title())
                        .put("artist", track.artist()).put("source", track.source())
                        .put("cover", track.cover()).put("duration", track.durationMs())
                        .putOpt("credit", credit == null ? null : new JSONObject()
                                .put("provider", credit.provider()).put("title", credit.title())
                                .put("artist", credit.artist()).put("page", credit.page())
                                .put("license", credit.license())));
                array.put(item);
            }
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        prefs.edit().putString("history", array.toString()).apply();
    }
}
