/*
 * Exercises speech recognition of local tracks against the stub server that each test starts.
 * RecognitionClient is called directly for transcripts, the cache, the length limit and quota
 * refusals. The lyrics screen is driven for manual recognition, automatic recognition with
 * consent, and each refusal message. Audio comes from espeak-ng speech in the app's files and from
 * zero-sample WAVs written by silence. The helpers pause playback so the current track cannot
 * move, and find the lyrics dialog, its chip and hint by field name.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 13: speech recognition of local tracks through the recognition server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the stub server, also after a test that stopped it. */
    @Before
    public void stubs() throws IOException {
        Stubs.start();
    }

    @After
    public void close() {
        App.close();
    }

    /** A 16-bit mono WAV of the given length whose samples are all zero. */
    static File silence(File file, int rate, int seconds) throws IOException {
        // Two bytes per 16-bit mono sample: at 4000 Hz for 365 seconds that is 4000 × 2 × 365 =
        // 2,920,000 bytes of data.
        int bytes = rate * 2 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // WAV numbers are little-endian and DataOutputStream writes big-endian, so each one is
            // byte-reversed; the RIFF size counts everything after its own eight bytes, 36 header
            // bytes plus the data.
            out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), then one channel.
            out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 1));
            // Sample rate, then bytes per second, rate × 2.
            out.writeInt(Integer.reverseBytes(rate)); out.writeInt(Integer.reverseBytes(rate * 2));
            // Block align of two bytes per frame, then 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 2)); out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data"); out.writeInt(Integer.reverseBytes(bytes));
            // A new byte array is all zeros, so every sample is silent.
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void spokenWordsComeBackAsTranscriptAndAreCached() throws Exception {
        File speech = speech("speech", "the quick brown fox jumps over the lazy dog");
        RecognitionClient client = new RecognitionClient(app);
        assertNull(client.cached("7"));
        AtomicInteger uploading = new AtomicInteger();
        Lyrics.Result result = client.recognize("7", speech, "en", uploading::incrementAndGet);
        // The upload callback runs exactly once for a single recognition.
        assertEquals(1, uploading.get());
        assertEquals(Lyrics.Status.FOUND, result.status());
        String words = result.sheet().lines().stream().map(LyricLines.Line::text)
                .collect(Collectors.joining(" "));
        assertTrue(words, words.contains("quick brown fox"));
        assertTrue(result.sheet().synced());
        // A new client on the same context reads the sheet back, so the cache outlives the client
        // that filled it.
        assertEquals(result.sheet(), new RecognitionClient(app).cached("7").sheet());
    }

    @Test
    public void trackOverSixMinutesIsTooLong() throws Exception {
        // 365 seconds is five seconds past six minutes; the low 4000 Hz rate keeps the file small.
        File track = silence(new File(app.getFilesDir(), "long.wav"), 4000, 6 * 60 + 5);
        try {
            // The callback fails the test if anything is uploaded, so the length is refused on the
            // device before upload, and nothing is cached.
            new RecognitionClient(app).recognize("8", track, "", () -> fail("uploaded"));
            fail("no TooLong");
        } catch (RecognitionAudio.TooLong expected) {
            assertNull(new RecognitionClient(app).cached("8"));
        }
    }

    @Test
    public void silenceGetsNoVoiceUntilTheDeviceQuotaIsSpent() throws Exception {
        File quiet = silence(new File(app.getFilesDir(), "quiet.wav"), 16000, 1);
        RecognitionClient client = new RecognitionClient(app);
        String code;
        int uploads = 0;
        do {
            try {
                // The upload callback does nothing; each refusal's code decides whether the loop
                // goes on.
                client.recognize("9", quiet, "", () -> { });
                fail("silence transcribed");
                // fail always throws, but Java cannot see that, so the return keeps code
                // definitely assigned where the loop condition reads it.
                return;
            } catch (RecognitionClient.Rejected rejected) {
                code = rejected.code;
            }
            if (code.equals("no_voice")) uploads++;
        } while (code.equals("no_voice") && uploads < 20);
        assertEquals("quota", code);
        assertTrue(uploads > 0);
        // Refused silence leaves no transcript file under its id.
        assertFalse(new File(app.getFilesDir(), "transcripts/9.lrc").exists());
    }

    @Test
    public void aLocalTrackIsTranscribedOnRequestAndItsTranscriptIsKept() throws Exception {
        Activity screen = playAndOpenLyrics(speech("Fox", "the quick brown fox jumps over the lazy dog"),
                silence(new File(app.getFilesDir(), "Long.wav"), 4000, 6 * 60 + 5));
        TextView chip = chip(screen);
        chip.performClick();
        AlertDialog confirm = App.dialog("Распознать через OpenAI");
        ((Spinner) App.find(confirm.getWindow().getDecorView(), Spinner.class)).setSelection(1);
        // The spinner's second entry is picked before confirming.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chip's text shows that the request is running before the transcript arrives.
        App.run(() -> "OpenAI распознаёт…".contentEquals(chip.getText()));
        App.run(() -> String.join(" ", LyricsTest.lines(screen)).contains("quick brown fox"));
        assertTrue(hint(screen).startsWith("Расшифровка OpenAI"));

        // Without the server, a check again finds no text, and the chip brings the saved transcript.
        Stubs.stop();
        LyricsTest.options(screen).clickOnItem(2);
        App.run(chip::isShown);
        chip.performClick();
        App.run(() -> String.join(" ", LyricsTest.lines(screen)).contains("quick brown fox"));
        assertFalse(App.texts(screen).contains("Отправить"));

        next(screen);
        chip(screen).performClick();
        // The second track is the 365-second silence; its toast comes while the server is still
        // stopped, so the length check needs no server.
        App.run(() -> "Распознавание доступно для треков до 6 минут".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withConsentATrackWithoutLyricsIsTranscribedOnceADayAfterThePause() throws Exception {
        Activity screen = playAndOpenLyrics(speech("Fox", "the quick brown fox jumps over the lazy dog"),
                silence(new File(app.getFilesDir(), "Quiet.wav"), 16000, 2));
        // Both files are read directly, so the test can check and reset the pause and see which
        // songs were tried.
        SharedPreferences prefs = app.getSharedPreferences("native_playback", Context.MODE_PRIVATE);
        SharedPreferences attempts = app.getSharedPreferences("auto_lyrics_attempts", Context.MODE_PRIVATE);
        runFor(2000);
        // Without consent, two seconds of running bring no transcript.
        assertEquals(Lyrics.Status.MISSING, LyricsTest.result(screen).status());

        LyricsTest.options(screen).clickOnItem(4);
        App.dialog("Авторасшифровка локальных песен").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.run(() -> String.join(" ", LyricsTest.lines(screen)).contains("quick brown fox"));
        // The pause is stored as an absolute time; here it must end 80 to 90 seconds from now.
        long pause = prefs.getLong("auto_lyrics_pause", 0) - System.currentTimeMillis();
        assertTrue(pause > 80_000 && pause <= 90_000);
        assertTrue(attempts.contains(song(screen)));

        // Within the pause, the next track is left as it is.
        next(screen);
        runFor(2000);
        assertEquals(Lyrics.Status.MISSING, LyricsTest.result(screen).status());
        // The chip still offers manual recognition for the track skipped to.
        assertEquals("Распознать OpenAI", chip(screen).getText().toString());

        // After the pause, opening it tries it; a quota refusal stretches the pause to an hour.
        spendQuota();
        // A pause of 0 puts its end in the past, so reopening may try again at once.
        prefs.edit().putLong("auto_lyrics_pause", 0).commit();
        reopen(screen);
        App.run(() -> "Лимит распознавания исчерпан".equals(ShadowToast.getTextOfLatestToast()));
        // After the quota refusal the pause ends more than 59 minutes from now.
        assertTrue(prefs.getLong("auto_lyrics_pause", 0) - System.currentTimeMillis() > 59 * 60_000L);

        // The same song is not tried again that day.
        prefs.edit().putLong("auto_lyrics_pause", 0).commit();
        ShadowToast.reset();
        reopen(screen);
        runFor(2000);
        // No toast at all in two seconds: the song already in the attempts is not sent again.
        assertEquals(0, ShadowToast.shownToastCount());

        LyricsTest.options(screen).clickOnItem(4);
        App.dialog("Авторасшифровка локальных песен").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // getBoolean defaults to true here, so waiting for false shows that the second
        // confirmation wrote consent off.
        App.run(() -> !prefs.getBoolean("auto_lyrics_consent", true));
    }

    @Test
    public void eachRefusalOfTheServerShowsItsMessage() throws Exception {
        File quiet = silence(new File(app.getFilesDir(), "Quiet.wav"), 16000, 2);
        Activity screen = playAndOpenLyrics(quiet, LyricsTest.mp3(new File(app.getFilesDir(), "Memo.mp3")));
        // With the vault's device entry replaced, the first request ends in the device message,
        // and the next, on the silent track, in the no-words message.
        new RecognitionVault(app).put("device", "forgotten");
        send(screen, "Не удалось автоматически подключить устройство");
        send(screen, "OpenAI не смог разобрать слова в этой записи");

        // sox, the server's reader, has no MP3 format.
        next(screen);
        send(screen, "Сервис распознавания недоступен");

        CountDownLatch uploaded = new CountDownLatch(1);
        // The phrase is repeated eight times to make a longer recording, which keeps the server
        // occupied while the screen sends its own request.
        File talk = speech("Talk", "the quick brown fox jumps over the lazy dog. ".repeat(8));
        Thread other = new Thread(() -> {
            try {
                new RecognitionClient(app).recognize("talk", talk, "en", uploaded::countDown);
            } catch (Exception ignored) {
                // The test only needs the server busy while this runs.
            }
        });
        other.start();
        uploaded.await();
        // The latch only says that the upload began; the short sleep leaves time for the server to
        // take that request before the screen asks.
        Thread.sleep(300);
        send(screen, "Сервер занят. Попробуй чуть позже");
        other.join();

        spendQuota();
        // spendQuota uses the app's device token, as the screen does, so the screen's request now
        // meets the spent quota.
        send(screen, "Лимит распознавания исчерпан");
        Stubs.stop();
        // With no server at all, the request ends in the general failure message.
        send(screen, "Не удалось обработать или отправить аудио");
    }

    /**
     * Plays a playlist of the local files given (titled by their names) from the first, pauses it,
     * and waits until its lyrics screen offers recognition.
     */
    private static Activity playAndOpenLyrics(File... files) throws Exception {
        // Each track's length in ms is the file's duration in microseconds divided by 1000;
        // playlist id 0 is passed for every track.
        Library.Track[] tracks = new Library.Track[files.length];
        for (int i = 0; i < files.length; i++)
            tracks[i] = new Library.Track(0, 0, title(files[i]), "Диктофон", files[i].getPath(), "",
                    RecognitionAudio.durationUs(files[i]) / 1000, null);
        Activity screen = LyricsTest.playAndOpenLyrics(tracks);
        // Paused, the track stays the current one however long the test takes.
        ((View) App.field(screen, "miniPlay")).performClick();
        App.run(() -> !App.playing(screen));
        App.run(() -> chip(screen).isShown());
        return screen;
    }

    private static String title(File file) {
        // Keeps the name up to its last dot; a name with no dot would throw, since lastIndexOf
        // returns -1.
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }

    /** Closes the lyrics, skips to the next track on the player screen and opens its lyrics. */
    private static void next(Activity screen) throws Exception {
        View player = ((Dialog) App.field(screen, "playerDialog")).getWindow().getDecorView();
        App.tap(lyrics(screen), "Закрыть текст песни");
        // The current song is taken before the skip, so the wait below can tell that the track
        // changed.
        String before = song(screen);
        App.tap(player, "Следующий трек");
        App.run(() -> !before.equals(song(screen)));
        App.tap(player, "Текст песни");
        App.run(() -> chip(screen).isShown());
    }

    /** Closes the lyrics and opens them again. */
    private static void reopen(Activity screen) throws Exception {
        App.tap(lyrics(screen), "Закрыть текст песни");
        // Waiting for the field to clear keeps the chip check below from passing on the closing
        // dialog.
        App.run(() -> App.field(screen, "lyricDialog") == null);
        App.tap(((Dialog) App.field(screen, "playerDialog")).getWindow().getDecorView(), "Текст песни");
        App.run(() -> chip(screen).isShown());
    }

    /** Asks for a recognition with the chip of the lyrics screen, and waits for the message. */
    private static void send(Activity screen, String message) throws Exception {
        TextView chip = chip(screen);
        // A chip that is shown but not yet enabled would not act on the click, so both conditions
        // are waited for.
        App.run(() -> chip.isShown() && chip.isEnabled());
        chip.performClick();
        App.dialog("Распознать через OpenAI").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.run(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Uploads silence with the app's device token until the server refuses it for the quota. */
    private void spendQuota() throws Exception {
        File quiet = silence(new File(app.getFilesDir(), "spent.wav"), 16000, 1);
        // There is no limit on tries: successes and other refusals go round again, other
        // exceptions propagate, and only a quota refusal returns.
        while (true) {
            try {
                new RecognitionClient(app).recognize("spent", quiet, "", () -> { });
            } catch (RecognitionClient.Rejected rejected) {
                if (rejected.code.equals("quota")) return;
            }
        }
    }

    /** Lets the app run for the time given. */
    private static void runFor(long millis) throws InterruptedException {
        // Measured on the wall clock; App.run is given a condition that turns true once the span
        // is over.
        long end = System.currentTimeMillis() + millis;
        App.run(() -> System.currentTimeMillis() > end);
    }

    /** espeak-ng's reading of the words, as a WAV file of the app's own. */
    private File speech(String name, String words) throws Exception {
        File file = new File(app.getFilesDir(), name + ".wav");
        // espeak-ng must be installed; -w writes the en+klatt2 voice's reading to the WAV path
        // instead of playing it, and a nonzero exit fails the test.
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en+klatt2", "-w", file.getPath(), words)
                .inheritIO().start();
        assertEquals(0, espeak.waitFor());
        return file;
    }

    private static View lyrics(Activity screen) {
        return ((Dialog) App.field(screen, "lyricDialog")).getWindow().getDecorView();
    }

    private static TextView chip(Activity screen) {
        return (TextView) App.field(screen, "lyricRecognize");
    }

    private static String song(Activity screen) {
        // The current song's id, used by next and by the attempts check.
        return ((Lyrics.Song) App.field(screen, "lyricSong")).id();
    }

    private static String hint(Activity screen) {
        return ((TextView) App.field(screen, "lyricHint")).getText().toString();
    }
}
