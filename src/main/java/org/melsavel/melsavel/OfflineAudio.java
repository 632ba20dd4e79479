/*
 * Keeps offline copies of streamed audio in an offline-audio folder under the cache directory,
 * with one file per source URL named by its SHA-256 hash. save picks the download address: the
 * source itself for streams OpenMusicCatalog recognises, or the Audius download endpoint once a
 * permission check passes. transfer fetches it, following only a few checked redirects, and copy
 * verifies that the body starts like a known audio format and matches its declared length. Data
 * goes into a temporary .part file that is renamed into place only on success, so saved and
 * available never see a partial download.
 */
package org.melsavel.melsavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class OfflineAudio {
    /**
     * Cap of 100 MiB per file, applied both to the declared length and to the bytes actually read.
     */
    private static final long MAX_BYTES = 100L * 1024L * 1024L;
    /**
     * Matches only an Audius track stream URL, optionally with this exact app_name query; group 1
     * is the track id, 1 to 64 characters long.
     */
    private static final Pattern AUDIUS = Pattern.compile(
            "https://api\\.audius\\.co/v1/tracks/([A-Za-z0-9_-]{1,64})/stream"
                    + "(?:\\?app_name=MelsaVel)?");

    /**
     * Marks a refused download, either by the server with 401 or 403 or by the Audius track
     * settings, as distinct from a transfer failure.
     */
    static final class NotAllowed extends IOException {
    }

    private final File root;

    OfflineAudio(File cacheDir) {
        root = new File(cacheDir, "offline-audio");
    }

    static boolean supports(Library.Track track) {
        return OpenMusicCatalog.isStream(track) || !audiusId(track.source()).isEmpty();
    }

    /**
     * A source that is not HTTPS never has a cached copy, and an empty file counts as absent.
     */
    File saved(String source) {
        File file = source.startsWith("https://") ? fileFor(source) : null;
        return file != null && file.isFile() && file.length() > 0 ? file : null;
    }

    boolean available(Library.Track track) {
        String source = track.source();
        if (source.startsWith("https://")) return saved(source) != null;
        // Any other source counts only when it is a plain path to an existing file; other URL
        // schemes are never available.
        return !source.contains("://") && new File(source).isFile();
    }

    /**
     * Deletes only a cached copy of an HTTPS source; returns false when there is none or the
     * delete fails.
     */
    boolean remove(String source) {
        File file = saved(source);
        return file != null && file.delete();
    }

    /**
     * Returns the existing copy when there is one, so repeated calls download only once.
     */
    File save(Library.Track track) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        File target = saved(track.source());
        if (target != null) return target;
        if (!supports(track)) throw new NotAllowed();
        String audiusId = audiusId(track.source());
        URI download = audiusId.isEmpty()
                ? URI.create(track.source()) : audiusDownload(audiusId);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Offline storage unavailable");
        }
        target = fileFor(track.source());
        // The temporary file sits in the same folder as the target, so renameTo only moves it
        // within one directory.
        File partial = File.createTempFile("audio-", ".part", root);
        boolean published = false;
        try {
            transfer(download, partial, !audiusId.isEmpty());
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (!partial.renameTo(target)) {
                throw new IOException("Could not publish offline copy");
            }
            published = true;
            return target;
        } finally {
            // Any failure, including interruption or a refused rename, removes the temporary file.
            if (!published) partial.delete();
        }
    }

    static String audiusId(String source) {
        Matcher matcher = AUDIUS.matcher(source);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * All three flags must be present and set: downloadable, not gated, and download access
     * granted. A missing access object refuses the download.
     */
    static boolean audiusAllows(JSONObject track) {
        JSONObject access = track.optJSONObject("access");
        return track.optBoolean("is_downloadable", false)
                && !track.optBoolean("is_download_gated", false)
                && access != null && access.optBoolean("download", false);
    }

    /**
     * The metadata reply must echo the same id before its permission flags are checked.
     */
    private static URI audiusDownload(String id) throws Exception {
        JSONObject data = Catalog.object(Catalog.ROOT + "/tracks/" + id
                + "?app_name=MelsaVel").optJSONObject("data");
        if (data == null || !id.equals(data.optString("id"))) {
            throw new IOException("Invalid Audius track response");
        }
        if (!audiusAllows(data)) throw new NotAllowed();
        return URI.create(Catalog.ROOT + "/tracks/" + id
                + "/download?app_name=MelsaVel");
    }

    private static void transfer(URI source, File target, boolean audius) throws Exception {
        URI url = source;
        // Four attempts in total, so at most three redirects are followed before giving up.
        for (int redirects = 0; redirects < 4; redirects++) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent",
                    "MelsaVel/1.0.53 (Android; https://music-app.example/)");
            try {
                int code = connection.getResponseCode();
                if (code == 301 || code == 302 || code == 303
                        || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    // Redirects are handled here because automatic following is off. A missing
                    // Location, or one longer than 4096 characters, fails; a relative Location is
                    // resolved against the current URL.
                    if (location == null || location.length() > 4096) {
                        throw new IOException("Invalid audio redirect");
                    }
                    URI next = url.resolve(location);
                    if (!permittedRedirect(url, next, audius)) {
                        throw new IOException("Untrusted audio redirect");
                    }
                    url = next;
                    continue;
                }
                if (code == 401 || code == 403) throw new NotAllowed();
                if (code != 200) throw new IOException("Audio HTTP " + code);
                long declared = connection.getContentLengthLong();
                // A declared length of 0, or one above 100 MiB, is refused. A length of -1 means
                // unknown; it is allowed, and copy limits it while reading.
                if (declared > MAX_BYTES || declared == 0) {
                    throw new IOException("Invalid audio size");
                }
                long usable = target.getUsableSpace();
                // Requires the declared size plus 16 MiB of headroom. With an unknown length only
                // the 16 MiB applies, and a reported usable space of 0 skips the check.
                if (usable > 0 && usable < Math.max(0, declared) + 16L * 1024L * 1024L) {
                    throw new IOException("Not enough space");
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(target)) {
                    copy(input, output, declared);
                }
                return;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many audio redirects");
    }

    /**
     * The target must use HTTPS with no user info and no explicit port. The same host as the
     * current URL always passes. Otherwise only an Audius request from api.audius.co may move to
     * another well-formed host, and only to a /tracks/cidstream/ path with a 20 to 128 character
     * alphanumeric id.
     */
    static boolean permittedRedirect(URI source, URI target, boolean audius) {
        String host = target.getHost();
        if (!"https".equalsIgnoreCase(target.getScheme())
                || host == null || target.getUserInfo() != null || target.getPort() != -1) {
            return false;
        }
        if (host.equalsIgnoreCase(source.getHost())) return true;
        return audius
                && "api.audius.co".equalsIgnoreCase(source.getHost())
                && host.matches("[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")
                && target.getPath().matches("/tracks/cidstream/[a-zA-Z0-9]{20,128}");
    }

    static void copy(InputStream input, FileOutputStream output, long declared)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[32768];
        int read;
        long total = 0;
        // Reads exactly the first 12 bytes, looping because a single read may return fewer, so the
        // format check always sees a full header.
        while (total < 12) {
            read = input.read(buffer, (int) total, (int) (12 - total));
            if (read < 0) throw new IOException("Incomplete audio header");
            total += read;
        }
        if (!audioHeader(buffer)) throw new IOException("Response is not supported audio");
        output.write(buffer, 0, (int) total);
        while (!Thread.currentThread().isInterrupted()) {
            read = input.read(buffer);
            if (read < 0) {
                // With a known length the final count must equal it; a length of -1 skips this
                // check.
                if (declared >= 0 && total != declared) {
                    throw new IOException("Incomplete audio download");
                }
                // Forces the data to storage before the caller renames the file into place.
                output.getFD().sync();
                return;
            }
            total += read;
            // Stops as soon as the running total passes 100 MiB or the declared length, before the
            // extra bytes are written.
            if (total > MAX_BYTES || declared >= 0 && total > declared) {
                throw new IOException("Audio exceeds declared size");
            }
            output.write(buffer, 0, read);
        }
        throw new InterruptedException();
    }

    /**
     * Recognises the leading bytes of ID3-tagged MP3, FLAC, Ogg, RIFF WAVE, ISO media with ftyp at
     * offset 4, and an MPEG audio frame sync of eleven set bits.
     */
    static boolean audioHeader(byte[] data) {
        if (data.length < 12) return false;
        String text = new String(data, 0, 12, StandardCharsets.ISO_8859_1);
        return text.startsWith("ID3") || text.startsWith("fLaC")
                || text.startsWith("OggS")
                || (text.startsWith("RIFF") && text.endsWith("WAVE"))
                || text.substring(4, 8).equals("ftyp")
                || ((data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0);
    }

    /**
     * The name is the lowercase hex SHA-256 of the source URL, 64 characters plus .audio, so the
     * same URL always maps to the same file.
     */
    private File fileFor(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte value : digest) {
                name.append(Character.forDigit((value >> 4) & 0xf, 16));
                name.append(Character.forDigit(value & 0xf, 16));
            }
            return new File(root, name + ".audio");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected in
            // practice.
            throw new AssertionError(e);
        }
    }
}
