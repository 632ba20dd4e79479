/*
 * Sends a local track to the MelsaVel recognition server, which has OpenAI transcribe it, and keeps
 * the transcript on the phone. The first upload registers the device with the server; the token it
 * gets is kept in RecognitionVault under "device" and sent with every upload. Transcripts are saved
 * per song id in the transcripts folder of the app's files, so cached answers them without the
 * network. The server's refusals arrive as {"error": code} and are thrown as Rejected with that
 * code; transport faults stay plain IOExceptions.
 */
package org.melsavel.melsavel;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class RecognitionClient {
    private static final String API = "https://catalog.example/api/recognition/";

    /** A refusal of the server: quota, busy, no_voice, device, or another code as given. */
    static final class Rejected extends IOException {
        public final String code;

        Rejected(String code) {
            super("Recognition refused: " + code);
            this.code = code;
        }
    }

    private final RecognitionVault vault;
    private final File folder;

    RecognitionClient(Context context) {
        vault = new RecognitionVault(context);
        folder = new File(context.getFilesDir(), "transcripts");
    }

    /** The saved transcript of the song, or null when there is none or it cannot be read. */
    Lyrics.Result cached(String songId) {
        File saved = new File(folder, songId + ".lrc");
        if (!saved.isFile()) return null;
        try (InputStream input = new FileInputStream(saved)) {
            return Lyrics.Result.transcript(LyricLines.parse(new String(
                    Artwork.readLimited(input, 512 * 1024), StandardCharsets.UTF_8)));
        } catch (IOException unreadable) {
            return null;
        }
    }

    /**
     * Uploads the track with its language ("" lets the server tell) and saves the transcript;
     * uploading runs once the file has been sent and the server is working on it. An interrupt
     * (the activity shutting its worker down) ends the wait with InterruptedException.
     */
    Lyrics.Result recognize(String songId, File source, String language, Runnable uploading)
            throws IOException, InterruptedException {
        byte[] audio = RecognitionAudio.read(source);
        String token = vault.get("device");
        if (token.isEmpty()) {
            token = register();
            vault.put("device", token);
        }
        String name = source.getName();
        HttpURLConnection connection = open("transcripts?language=" + Uri.encode(language));
        connection.setReadTimeout(120_000);
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(audio.length);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("X-Audio-Format",
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(audio);
            }
            uploading.run();
            String text = answer(connection).optString("text", "");
            if (Thread.interrupted()) throw new InterruptedException();
            if (text.trim().isEmpty()) throw new Rejected("no_voice");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No transcript folder");
            try (OutputStream output = new FileOutputStream(new File(folder, songId + ".lrc"))) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Lyrics.Result.transcript(LyricLines.parse(text));
        } catch (Rejected refused) {
            // The server no longer knows the token: it is dropped so the next upload registers
            // the device again.
            if (refused.code.equals("device")) vault.clear("device");
            throw refused;
        } finally {
            connection.disconnect();
        }
    }

    private String register() throws IOException {
        HttpURLConnection connection = open("devices");
        try {
            connection.setRequestMethod("POST");
            String token = answer(connection).optString("token", "");
            if (token.isEmpty()) throw new Rejected("device");
            return token;
        } catch (Rejected refused) {
            throw new Rejected("device");
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(API + path).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /** The reply's JSON body; a failing status throws Rejected with the code that it names. */
    private static JSONObject answer(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        JSONObject body;
        try (InputStream input = stream) {
            body = new JSONObject(input == null ? "{}" : new String(
                    Artwork.readLimited(input, 256 * 1024), StandardCharsets.UTF_8));
        } catch (org.json.JSONException malformed) {
            body = new JSONObject();
        }
        if (status / 100 == 2) return body;
        String code = body.optString("error", "");
        throw new Rejected(code.isEmpty() ? "http_" + status : code);
    }
}
