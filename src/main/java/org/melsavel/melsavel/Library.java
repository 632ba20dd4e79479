/*
 * Keeps a per-app music library: a SQLite database under the app's files folder holding one local
 * user, their playlists, tracks and optional attribution, plus copies of imported audio and cover
 * files. open must run first, because it creates the schema, picks or creates the user whose id
 * then filters every query, and makes sure at least one playlist exists. Imports copy each stream
 * to a temp file while hashing it, rename it to a hash-named file, read its metadata, and insert a
 * row through add, which pairs the track with its attribution row in one transaction. Reads go
 * through readTracks, which maps stored paths to existing files via resolve.
 */
package org.melsavel.melsavel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** Локальная папка приложения и её SQLite-база. */
final class Library implements AutoCloseable {

    /**
     * FAVORITES is both the name of the playlist created on first open and the one playlists sorts
     * first; UNKNOWN is the artist fallback applied on write and again on read.
     */
    static final String FAVORITES = "Любимые треки";
    static final String UNKNOWN = "Неизвестный артист";
    /**
     * 1024 * 1024 bytes; every import limit below is a multiple of it, e.g. 150L * MB = 157286400
     * bytes.
     */
    private static final long MB = 1048576L;
    /**
     * readTracks reads these columns by position: 0–6 come from tracks, 7–11 from
     * track_attribution, and 7–11 are all NULL when no attribution row joins.
     */
    private static final String TRACK_COLUMNS =
            "t.id,t.playlist_id,t.title,t.artist,t.file_path,t.cover_path,t.duration,"
            + "a.provider,a.title,a.artist,a.page,a.license";

    /**
     * Immutable row of the playlists query: count is the number of joined tracks, and cover is a
     * resolved cover path or "" when none was found.
     */
    static final class Playlist {
        private final long id;
        private final String name;
        private final int count;
        private final String cover;

        Playlist(long id, String name, int count, String cover) {
            this.id = id; this.name = name;
            this.count = count; this.cover = cover;
        }

        public long id() { return id; }
        public String name() { return name; }
        public int count() { return count; }
        public String cover() { return cover; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Playlist)) return false;
            Playlist other = (Playlist) o;
            return count == other.count && id == other.id && Objects.equals(name, other.name)
                    && Objects.equals(cover, other.cover);
        }

        @Override
        public int hashCode() { return Objects.hash(id, name, count, cover); }

        @Override
        public String toString() {
            return "Playlist[id=" + id + ", name=" + name + ", count=" + count + ", cover=" + cover + "]";
        }
    }

    /**
     * Attribution stored one-to-one with a track in track_attribution, where all five columns are
     * NOT NULL.
     */
    static final class Credit {
        private final String provider, title, artist, page, license;

        Credit(String provider, String title, String artist, String page, String license) {
            this.provider = provider; this.title = title; this.artist = artist;
            this.page = page; this.license = license;
        }

        public String provider() { return provider; }
        public String title() { return title; }
        public String artist() { return artist; }
        public String page() { return page; }
        public String license() { return license; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Credit)) return false;
            Credit other = (Credit) o;
            return Objects.equals(provider, other.provider) && Objects.equals(title, other.title)
                    && Objects.equals(artist, other.artist) && Objects.equals(page, other.page)
                    && Objects.equals(license, other.license);
        }

        @Override
        public int hashCode() { return Objects.hash(provider, title, artist, page, license); }

        @Override
        public String toString() {
            return "Credit[provider=" + provider + ", title=" + title + ", artist=" + artist
                    + ", page=" + page + ", license=" + license + "]";
        }
    }

    /**
     * Immutable track value; an id of 0 marks a track not yet stored, source and cover hold file
     * paths or URIs, and credit is null when there is no attribution.
     */
    static final class Track {
        private final long id, playlist;
        private final String title, artist, source, cover;
        private final long durationMs;
        private final Credit credit;

        Track(long id, long playlist, String title, String artist, String source,
                String cover, long durationMs) {
            this(id, playlist, title, artist, source, cover, durationMs, null);
        }

        Track(long id, long playlist, String title, String artist, String source,
                String cover, long durationMs, Credit credit) {
            this.id = id; this.playlist = playlist; this.title = title; this.artist = artist;
            this.source = source; this.cover = cover; this.durationMs = durationMs;
            this.credit = credit;
        }

        public long id() { return id; }
        public long playlist() { return playlist; }
        public String title() { return title; }
        public String artist() { return artist; }
        public String source() { return source; }
        public String cover() { return cover; }
        public long durationMs() { return durationMs; }
        public Credit credit() { return credit; }

        /** Database id when the track is stored, otherwise its source path. */
        String mediaId() { return id > 0L ? Long.toString(id) : source; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Track)) return false;
            Track other = (Track) o;
            return id == other.id && playlist == other.playlist && durationMs == other.durationMs
                    && Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                    && Objects.equals(source, other.source) && Objects.equals(cover, other.cover)
                    && Objects.equals(credit, other.credit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, playlist, title, artist, source, cover, durationMs, credit);
        }

        @Override
        public String toString() {
            return "Track[id=" + id + ", playlist=" + playlist + ", title=" + title + ", artist=" + artist
                    + ", source=" + source + ", cover=" + cover + ", durationMs=" + durationMs
                    + ", credit=" + credit + "]";
        }
    }

    /**
     * Result of a file or archive import; first is the earliest track actually added, or null when
     * nothing was added.
     */
    static final class ImportSummary {
        private final int added, skipped;
        private final Track first;

        ImportSummary(int added, int skipped, Track first) {
            this.added = added; this.skipped = skipped; this.first = first;
        }

        public int added() { return added; }
        public int skipped() { return skipped; }
        public Track first() { return first; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ImportSummary)) return false;
            ImportSummary other = (ImportSummary) o;
            return added == other.added && skipped == other.skipped && Objects.equals(first, other.first);
        }

        @Override
        public int hashCode() { return Objects.hash(added, skipped, first); }

        @Override
        public String toString() {
            return "ImportSummary[added=" + added + ", skipped=" + skipped + ", first=" + first + "]";
        }
    }

    /**
     * duplicates counts every candidate that was not added, including ones whose insert was
     * rejected, not only those already present.
     */
    static final class PlaylistImportSummary {
        private final long playlist;
        private final int added, duplicates;

        PlaylistImportSummary(long playlist, int added, int duplicates) {
            this.playlist = playlist; this.added = added; this.duplicates = duplicates;
        }

        public long playlist() { return playlist; }
        public int added() { return added; }
        public int duplicates() { return duplicates; }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PlaylistImportSummary)) return false;
            PlaylistImportSummary other = (PlaylistImportSummary) o;
            return added == other.added && duplicates == other.duplicates && playlist == other.playlist;
        }

        @Override
        public int hashCode() { return Objects.hash(playlist, added, duplicates); }

        @Override
        public String toString() {
            return "PlaylistImportSummary[playlist=" + playlist + ", added=" + added
                    + ", duplicates=" + duplicates + "]";
        }
    }

    /**
     * storage is filesDir/storage and holds the database, the imported music and covers, and the
     * legacy settings file.
     */
    private final Context context;
    private final File storage;
    /**
     * db stays null until open runs; userId stays 0 until open resolves it, and every query
     * filters on it.
     */
    private SQLiteDatabase db;
    private long userId;

    Library(Context source) {
        context = source.getApplicationContext();
        storage = new File(source.getFilesDir(), "storage");
    }

    void open() throws IOException {
        // The folder must exist before SQLite can create player.db inside it.
        mkdir(storage);
        db = SQLiteDatabase.openOrCreateDatabase(new File(storage, "player.db"), null);
        // The ON DELETE CASCADE clauses below depend on this, so deleting a track also drops its
        // attribution row and deleting a playlist drops its tracks.
        db.setForeignKeyConstraintsEnabled(true);
        db.execSQL("CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " email TEXT NOT NULL UNIQUE, display_name TEXT NOT NULL DEFAULT '',"
                + " password_hash TEXT, google_id TEXT UNIQUE,"
                + " created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,"
                + " name TEXT NOT NULL, created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + " UNIQUE(user_id,name))");
        db.execSQL("CREATE TABLE IF NOT EXISTS sessions (token TEXT PRIMARY KEY,"
                + " user_id INTEGER NOT NULL REFERENCES users(id) ON DELETE CASCADE,"
                + " device_id TEXT, created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tracks (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER NOT NULL REFERENCES playlists(id) ON DELETE CASCADE,"
                + " title TEXT NOT NULL, artist TEXT NOT NULL DEFAULT '', file_path TEXT NOT NULL,"
                + " cover_path TEXT, duration REAL, sort_order INTEGER,"
                + " created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + " UNIQUE(playlist_id,file_path))");
        db.execSQL("CREATE TABLE IF NOT EXISTS track_attribution ("
                + "track_id INTEGER PRIMARY KEY REFERENCES tracks(id) ON DELETE CASCADE,"
                + " provider TEXT NOT NULL, title TEXT NOT NULL, artist TEXT NOT NULL,"
                + " page TEXT NOT NULL, license TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS native_track_order ON tracks(playlist_id,sort_order,id)");

        // The phone account is preferred. Otherwise the ascending union gives the smallest id
        // among the phone account and all playlist owners, so the owner of an existing library is
        // reused. When both queries are empty, userId stays 0.
        try (Cursor cursor = db.rawQuery("SELECT id FROM users WHERE email='phone@melsavel.local'"
                + " UNION ALL SELECT user_id FROM playlists ORDER BY 1", null);
            Cursor phone = db.rawQuery("SELECT id FROM users WHERE email='phone@melsavel.local'", null)) {
            if (phone.moveToFirst()) userId = phone.getLong(0);
            else if (cursor.moveToFirst()) userId = cursor.getLong(0);
        }
        // Runs only when no user was found: a fresh install gets the fixed phone account, and its
        // generated id becomes userId.
        if (userId == 0) {
            ContentValues user = new ContentValues();
            user.put("email", "phone@melsavel.local");
            user.put("display_name", "Моя музыка");
            userId = db.insertOrThrow("users", null, user);
        }
        // Must come after userId is set, because createPlaylist writes it as the owner; this
        // guarantees at least one playlist.
        if (playlists().isEmpty()) createPlaylist(FAVORITES);
    }

    /**
     * Reads settings.json from storage, passing a 128 KiB limit to Artwork.readLimited, strips a
     * leading byte order mark and parses the rest. A missing file, a read error or bad JSON all
     * give an empty object.
     */
    JSONObject legacySettings() {
        try (InputStream input = new FileInputStream(new File(storage, "settings.json"))) {
            String text = new String(Artwork.readLimited(input, 128 * 1024), StandardCharsets.UTF_8);
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            return new JSONObject(text);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Lists the user's playlists with their track counts, favorites first: (p.name=?) is 1 for
     * that playlist, so DESC puts it ahead and the rest follow by id. The LEFT JOIN keeps empty
     * playlists with a count of 0.
     */
    List<Playlist> playlists() {
        List<Playlist> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT p.id,p.name,COUNT(t.id) FROM playlists p"
                + " LEFT JOIN tracks t ON t.playlist_id=p.id WHERE p.user_id=?"
                + " GROUP BY p.id ORDER BY (p.name=?) DESC,p.id",
                new String[]{Long.toString(userId), FAVORITES})) {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String cover = "";
                // First resolvable cover among the playlist's first 24 tracks that have one.
                try (Cursor covers = db.rawQuery("SELECT cover_path FROM tracks"
                        + " WHERE playlist_id=? AND cover_path IS NOT NULL AND cover_path<>''"
                        + " ORDER BY sort_order,id LIMIT 24", new String[]{Long.toString(id)})) {
                    // Stops at the first path that resolve turns into an existing file, so stale
                    // paths are passed over; if none of the 24 resolve, cover stays "".
                    while (covers.moveToNext() && cover.isEmpty()) {
                        cover = resolve(covers.getString(0), id, true);
                    }
                }
                result.add(new Playlist(id, c.getString(1), c.getInt(2), cover));
            }
        }
        return result;
    }

    /**
     * The name is trimmed and cut to 100 characters, and a blank name becomes the default one.
     * insertOrThrow fails when the user already has a playlist with exactly that name, because of
     * UNIQUE(user_id,name).
     */
    long createPlaylist(String title) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("name", clip(title, "Плейлист", 100));
        return db.insertOrThrow("playlists", null, values);
    }

    /**
     * Returns tracks in the order they were added, since insertTrack hands out increasing
     * sort_order values; id breaks ties.
     */
    List<Track> tracks(long playlist) {
        return readTracks("t.playlist_id=? ORDER BY t.sort_order,t.id", Long.toString(playlist));
    }

    /**
     * Returns null when the id doesn't exist or belongs to a playlist of another user.
     */
    Track track(long trackId) {
        List<Track> rows = readTracks("t.id=?", Long.toString(trackId));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The condition "1" is always true, so WHERE reduces to the user filter and only the user id
     * is bound.
     */
    List<Track> allTracks() {
        return readTracks("1 ORDER BY t.id", null);
    }

    /**
     * The condition is appended as raw SQL after the user filter, so callers pass fixed text and
     * bind their one value through selectedId. Artist is clipped again on read, so an empty stored
     * artist shows as UNKNOWN; duration is stored in seconds, so 3.5 becomes 3500 ms.
     */
    private List<Track> readTracks(String condition, String selectedId) {
        String[] args = selectedId == null ? new String[]{Long.toString(userId)}
                : new String[]{Long.toString(userId), selectedId};
        List<Track> result = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT " + TRACK_COLUMNS + " FROM tracks t JOIN playlists p"
                + " ON p.id=t.playlist_id LEFT JOIN track_attribution a ON a.track_id=t.id"
                + " WHERE p.user_id=? AND " + condition, args)) {
            while (c.moveToNext()) {
                long playlist = c.getLong(1);
                // Column 7 is a.provider, which is NOT NULL in its own table, so a null here means
                // the LEFT JOIN found no attribution row.
                Credit credit = c.isNull(7) ? null : new Credit(c.getString(7), c.getString(8),
                        c.getString(9), c.getString(10), c.getString(11));
                result.add(new Track(c.getLong(0), playlist, c.getString(2),
                        clip(c.getString(3), UNKNOWN, 120),
                        resolve(c.getString(4), playlist, false), resolve(c.getString(5), playlist, true),
                        (long) (c.getDouble(6) * 1000.0d), credit));
            }
        }
        return result;
    }

    /** Stored paths that no longer exist are looked up by file name in the app's storage folders. */
    private String resolve(String stored, long playlist, boolean cover) {
        // Order of lookups: https and content URIs pass through unchanged, then an existing path
        // is returned as is, then the bare file name is tried under storage and then under
        // filesDir/app/storage. Example: track path /old/x/song.mp3 in playlist 7 tries
        // storage/music/playlist_7/song.mp3; covers skip the playlist folder. A missing track
        // keeps its stored path, while a missing cover becomes "".
        if (stored == null || stored.isEmpty()) return "";
        if (stored.startsWith("https://") || stored.startsWith("content://")) return stored;
        File direct = new File(stored);
        // A default_cover.png counts as no cover.
        if (cover && "default_cover.png".equalsIgnoreCase(direct.getName())) return "";
        if (direct.isFile()) return direct.getPath();
        String folder = cover ? "covers" : "music";
        File imported = new File(storage, folder + "/"
                + (cover ? "" : "playlist_" + playlist + "/") + direct.getName());
        if (imported.isFile()) return imported.getPath();
        File packaged = new File(context.getFilesDir(), "app/storage/" + folder + "/"
                + (cover ? "" : "playlist_" + playlist + "/") + direct.getName());
        if (packaged.isFile()) return packaged.getPath();
        return cover ? "" : stored;
    }

    /**
     * A blank title is ignored; otherwise it is trimmed and cut to 160 characters. The match needs
     * both id and playlist, so a Track whose playlist differs from its row updates nothing.
     */
    void rename(Track track, String title) {
        if (title.trim().isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("title", clip(title, track.title(), 160));
        db.update("tracks", values, "id=? AND playlist_id=?", ids(track));
    }

    /**
     * The cascading keys remove the attribution row too; the audio file on disk stays in place.
     */
    void remove(Track track) {
        db.delete("tracks", "id=? AND playlist_id=?", ids(track));
    }

    private static String[] ids(Track track) {
        return new String[]{Long.toString(track.id()), Long.toString(track.playlist())};
    }

    /**
     * Without a credit this is a single insert. With one, the track and its attribution are
     * written in one transaction, so an attribution row never exists without its track. If the
     * insert is ignored as a duplicate, id is -1: no attribution is written, the transaction still
     * commits and -1 is returned.
     */
    long add(long playlist, Track track) {
        Credit credit = track.credit();
        if (credit == null) return insertTrack(playlist, track);
        db.beginTransaction();
        try {
            long id = insertTrack(playlist, track);
            if (id > 0L) {
                ContentValues values = new ContentValues();
                values.put("track_id", id);
                values.put("provider", credit.provider());
                values.put("title", credit.title());
                values.put("artist", credit.artist());
                values.put("page", credit.page());
                values.put("license", credit.license());
                db.insertOrThrow("track_attribution", null, values);
            }
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    private long insertTrack(long playlist, Track track) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlist);
        values.put("title", clip(track.title(), "Аудиотрек", 160));
        values.put("artist", clip(track.artist(), UNKNOWN, 120));
        values.put("file_path", track.source());
        if (!track.cover().isEmpty()) values.put("cover_path", track.cover());
        // Stored as seconds, so 215000 ms becomes 215.0; a duration of 0 leaves the column NULL.
        if (track.durationMs() > 0) values.put("duration", track.durationMs() / 1000.0d);
        // Next position: an empty playlist gives COALESCE(NULL,-1)+1 = 0, and one whose highest
        // sort_order is 4 gives 5.
        try (Cursor order = db.rawQuery("SELECT COALESCE(MAX(sort_order),-1)+1 FROM tracks"
                + " WHERE playlist_id=?", new String[]{Long.toString(playlist)})) {
            if (order.moveToFirst()) values.put("sort_order", order.getLong(0));
        }
        // A unique (playlist_id, file_path) pair makes accidental duplicates impossible.
        return db.insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Create or update a playlist in one transaction, skipping duplicate track sources. */
    PlaylistImportSummary importPlaylist(long requestedPlaylist, String requestedName,
            List<Track> candidates) {
        // One outer transaction covers creating the playlist and every insert, including the
        // nested ones in add, so an exception rolls back a new playlist together with its tracks.
        db.beginTransaction();
        try {
            long playlist = requestedPlaylist > 0L ? requestedPlaylist
                    : createPlaylist(requestedName);
            int added = 0;
            // Seeded with the playlist's current tracks and extended after each successful insert,
            // so repeats inside candidates are skipped as well as tracks already stored. What
            // counts as a match is decided by Catalog.PlaylistIndex.
            Catalog.PlaylistIndex duplicates = new Catalog.PlaylistIndex(tracks(playlist));
            for (Track candidate : candidates) {
                if (duplicates.contains(candidate)) continue;
                if (add(playlist, candidate) <= 0L) continue;
                added++;
                duplicates.include(candidate);
            }
            db.setTransactionSuccessful();
            // Example: 10 candidates, of which 3 match and 1 insert returns -1, give added 6 and
            // duplicates 4.
            return new PlaylistImportSummary(playlist, added, candidates.size() - added);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * In zip mode every URI is treated as an archive, and an IOException from it propagates.
     * Otherwise each URI is one audio file, where any failure counts as skipped and the loop goes
     * on. first keeps the earliest added track across all URIs.
     */
    ImportSummary importAudio(List<Uri> uris, long playlist, boolean zipMode) throws IOException {
        int added = 0, skipped = 0; Track first = null;
        for (Uri uri : uris) {
            if (zipMode) {
                ImportSummary archive = importArchive(uri, playlist);
                added += archive.added(); skipped += archive.skipped();
                if (first == null) first = archive.first();
                continue;
            }
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                // copy enforces the 150 MB cap on the bytes actually read; the display name
                // supplies both the title and the extension.
                Track imported = importTrack(input, displayName(uri), playlist, 150L * MB);
                if (imported == null) skipped++;
                else { added++; if (first == null) first = imported; }
            } catch (Exception ignored) { skipped++; }
        }
        return new ImportSummary(added, skipped, first);
    }

    private ImportSummary importArchive(Uri uri, long playlist) throws IOException {
        // ZipFile reads from a file, so the archive is first copied to a temp file in the cache;
        // the outer finally deletes it on every path.
        File zip = File.createTempFile("archive-", ".zip", context.getCacheDir());
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                copy(input, zip, 650L * MB, null);
            }
            ZipFile archive;
            try {
                archive = new ZipFile(zip);
            } catch (IOException | IllegalArgumentException nativeFailed) {
                // Names that are not valid UTF-8 are read as CP437.
                archive = new ZipFile(zip, Charset.forName("IBM437"));
            }
            try (ZipFile ignored = archive) {
                int index = 0; int added = 0; int skipped = 0; Track first = null;
                long total = 0L;
                long lyricsTotal = 0L;
                Enumeration<? extends ZipEntry> entries = archive.entries();
                // At most 3000 entries are examined, and directories and non-audio entries count
                // toward that limit.
                while (entries.hasMoreElements() && index++ < 3_000) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName().replace('\\', '/');
                    // These entries are passed over without counting as skipped: directories,
                    // absolute names, names with a ".." segment once backslashes become slashes,
                    // and names that aren't audio.
                    if (entry.isDirectory() || name.startsWith("/") || Arrays.asList(name.split("/"))
                            .contains("..") || !isAudio(name)) continue;
                    // Declared sizes are checked before reading. An unknown size (-1), an entry
                    // over 150 MB, or one that would push the running total past 900 MB counts as
                    // skipped. The total grows only for accepted entries.
                    if (entry.getSize() < 0L || entry.getSize() > 150L * MB
                            || total + entry.getSize() > 900L * MB) { skipped++; continue; }
                    total += entry.getSize();
                    try (InputStream input = archive.getInputStream(entry)) {
                        Track imported = importTrack(input, name.substring(name.lastIndexOf('/') + 1),
                                playlist, Math.min(150L * MB, entry.getSize()));
                        if (imported == null) skipped++;
                        else {
                            added++;
                            if (first == null) first = imported;
                            // Uses the raw entry name, so the .lrc lookup matches the archive's
                            // own spelling; isAudio already guaranteed there is a dot.
                            String base = entry.getName().substring(0,
                                    entry.getName().lastIndexOf('.'));
                            // Optional .lrc next to the track, limited per file and in total.
                            ZipEntry lrc = archive.getEntry(base + ".lrc");
                            if (lrc == null) lrc = archive.getEntry(base + ".LRC");
                            // Lyrics are taken only if non-empty, at most 512 KiB, and within 32
                            // MB in total per archive; a read failure leaves the track imported
                            // without lyrics.
                            if (lrc != null && !lrc.isDirectory() && lrc.getSize() > 0L
                                    && lrc.getSize() <= 512L * 1024L
                                    && lyricsTotal + lrc.getSize() <= 32L * MB) {
                                lyricsTotal += lrc.getSize();
                                try (InputStream lyrics = archive.getInputStream(lrc)) {
                                    new Lyrics(context).attach(Lyrics.Song.from(imported), lyrics);
                                } catch (IOException ignoredLyrics) {}
                            }
                        }
                    } catch (Exception ignoredEntry) { skipped++; }
                }
                return new ImportSummary(added, skipped, first);
            }
        } finally { zip.delete(); }
    }

    /**
     * Writes the stream to a .part temp file in the playlist's music folder while hashing it, then
     * names the file by the SHA-256 hex plus the lower-cased audio extension, or .mp3 when none is
     * recognised. Identical content maps to one file: if that file already exists, the finally
     * just deletes the temp. Returns null for an empty stream, or when add rejects the row as a
     * duplicate in that playlist.
     */
    private Track importTrack(InputStream input, String filename, long playlist, long maxBytes)
            throws Exception {
        String title = filename, artist = UNKNOWN; long duration = 0L; String cover = "";
        File target, temp;
        File dir = new File(storage, "music/playlist_" + playlist); mkdir(dir);
        temp = File.createTempFile("track-", ".part", dir);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytes = copy(input, temp, maxBytes, digest);
            if (bytes == 0L) return null;
            String hash = hex(digest.digest());
            String extension = isAudio(filename) ? filename.substring(filename.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".mp3";
            target = new File(dir, hash + extension);
            if (!target.exists() && !temp.renameTo(target)) throw new IOException("Не удалось сохранить файл");
            // The title defaults to the file name without its extension. Metadata then overrides
            // title and artist when present, and any metadata failure keeps these defaults and no
            // cover.
            title = isAudio(filename) ? filename.substring(0, filename.lastIndexOf('.')) : filename;
            MediaMetadataRetriever meta = new MediaMetadataRetriever();
            try {
                meta.setDataSource(target.getAbsolutePath());
                title = clip(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), title, 160);
                artist = clip(meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), UNKNOWN, 120);
                String raw = meta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (raw != null) duration = Long.parseLong(raw);
                byte[] art = meta.getEmbeddedPicture();
                // Embedded art up to 5 MB is saved as covers/native_<hash>.jpg, so every copy of
                // the same audio shares one image.
                if (art != null && art.length > 0 && art.length <= 5 * MB) {
                    File covers = new File(storage, "covers"); mkdir(covers);
                    File image = new File(covers, "native_" + hash + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(image)) { out.write(art); }
                    cover = image.getAbsolutePath();
                }
            } catch (Exception ignored) {
            } finally {
                try { meta.release(); } catch (Exception ignored) {}
            }
            String source = target.getAbsolutePath();
            long id = add(playlist, new Track(0L, playlist, title, artist, source, cover, duration));
            if (id <= 0L) return null;
            Track track = new Track(id, playlist, title, artist, target.getAbsolutePath(), cover, duration);
            // Embedded lyrics are looked for only in .mp3 files, and only after the row exists, so
            // they can be tied to the stored track.
            if (extension.equals(".mp3")) new Lyrics(context).storeEmbedded(Lyrics.Song.from(track), target);
            return track;
        } finally {
            temp.delete();
        }
    }

    /**
     * Does nothing when open never ran.
     */
    @Override public void close() { if (db != null) db.close(); }

    /**
     * Falls back to a fixed name with no extension when the provider returns no row or throws.
     * importTrack then stores the file as .mp3 and uses the whole name as the title.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception ignored) {}
        return "Аудиотрек";
    }

    /**
     * Tests the extension without regard to case, e.g. "Song.FLAC" matches and "song.mp3.txt" does
     * not; null gives false.
     */
    private static boolean isAudio(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|wav|flac|ogg|opus|m4a|aac)$");
    }

    /**
     * Streams in 64 KiB chunks and feeds the optional digest exactly the bytes written. Once the
     * running total passes max it throws, leaving a partial file for the caller to delete. A null
     * stream, which openInputStream can return, becomes an IOException.
     */
    private static long copy(InputStream input, File output, long max, MessageDigest digest)
            throws IOException {
        if (input == null) throw new IOException("Файл недоступен");
        try (FileOutputStream out = new FileOutputStream(output)) {
            long total = 0L; byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > max) throw new IOException("Файл слишком большой");
                out.write(buffer, 0, read);
                if (digest != null) digest.update(buffer, 0, read);
            }
            return total;
        }
    }

    /**
     * Trims the value, substitutes fallback for null or blank, then cuts to max characters. For
     * example, clip("  ", fallback, 100) gives fallback, and a 200-character title with max 160
     * keeps its first 160. The fallback is cut the same way.
     */
    static String clip(String value, String fallback, int max) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) text = fallback;
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * Writes two lower-case hex digits per byte, high nibble first: byte -1 gives "ff" and 10
     * gives "0a". A 32-byte SHA-256 digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        }
        return out.toString();
    }

    /**
     * Checking isDirectory again after a failed mkdirs lets a folder created at the same moment
     * count as success.
     */
    private static void mkdir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IOException("Недоступно хранилище");
    }
}
