/*
 * Drives the lyrics screen through the running app: a playlist is written to the Library, its
 * first track is played, and the player's "Текст песни" action opens the screen, whose state the
 * tests read through App.field by activity field name (lyricResult, lyricList, lyricHint and
 * others). The tests cover catalog lyrics that follow playback, rejecting a text and attaching a
 * local LRC file, lyrics embedded in an MP3 with a translation, a manual search by title and
 * artist, lyrics opened from a search result with no audio, and a rejection that still holds for a
 * new Lyrics instance.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the lyrics screen of the playing track, and its options. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    /**
     * Each test appends a track id and the stream path to this prefix.
     */
    private static final String AUDIUS = "https://api.audius.co/v1/tracks/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Closes the app after each test so the next starts fresh.
     */
    @After
    public void close() {
        App.close();
    }

    @Test
    public void catalogLyricsOfThePlayingTrackFollowItsPosition() throws Exception {
        Activity app = playAndOpenLyrics(AUDIUS + "Sv1wT/stream?app_name=MelsaVel", "Северный ветер", "Лунный Берег");
        App.run(() -> !lines(app).isEmpty());
        String hint = ((TextView) App.field(app, "lyricHint")).getText().toString();
        // The hint names the source first and the sync state last.
        assertTrue(hint, hint.startsWith("LRCLIB") && hint.endsWith("Синхронизировано"));
        assertEquals("Северный ветер зовёт меня в путь", lines(app).get(0));
        // As playback moves on, App.run waits for the active row to reach the last line.
        App.run(() -> (int) App.field(app, "lyricActive") == lines(app).size() - 1);
    }

    @Test
    public void aRejectedCatalogTextGoesAndAnAttachedFileTakesItsPlace() throws Exception {
        Activity app = playAndOpenLyrics(AUDIUS + "Hb3lT/stream?app_name=MelsaVel", "Harbor Lights", "Northern Echo");
        // Waits until the catalog text has loaded before the options are opened.
        App.run(() -> lines(app).contains("Harbor lights are burning low"));
        // The options of the screen: the last one rejects the catalog's text, the second attaches a file.
        options(app).clickOnItem(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);
        // After rejecting, the screen's result is expected to be anything but FOUND.
        App.run(() -> result(app) != null && result(app).status() != Lyrics.Status.FOUND);

        File lrc = new File(folder.getRoot(), "harbor.lrc");
        // Two stamped lines, at half a second and at one and a half seconds.
        Files.write(lrc.toPath(), "[00:00.50] Огни гавани\n[00:01.50] Корабли идут домой\n".getBytes(StandardCharsets.UTF_8));
        // Item 1 starts the system picker, which Documents.choose answers with the LRC file.
        options(app).clickOnItem(1);
        Documents.choose(app, lrc);
        App.run(() -> "Текст сохранён на телефоне".equals(ShadowToast.getTextOfLatestToast()));
        // local() marks the text as stored on the phone rather than taken from the catalog.
        assertTrue(result(app).local());
        assertEquals(List.of("Огни гавани", "Корабли идут домой"), lines(app));
    }

    @Test
    public void lyricsEmbeddedInALocalMp3SwitchToTheirTranslation() throws Exception {
        // The arguments after the file alternate a language code and its text, giving one USLT
        // frame for each.
        File mp3 = mp3(folder.newFile("Тихая вода.mp3"), "rus", "Тихая вода\nСветлый берег", "eng", "Quiet water\nBright shore");
        Activity app = playAndOpenLyrics(mp3.getPath(), "Тихая вода", "Лунный Берег");
        App.run(() -> !lines(app).isEmpty());
        // The embedded text has no stamps, so the hint reads "Без таймкодов".
        assertEquals("Файл на телефоне  ·  Без таймкодов", ((TextView) App.field(app, "lyricHint")).getText().toString());
        assertEquals("Тихая вода", shown(app, 0));

        ((View) App.field(app, "lyricLanguage")).performClick();
        // The language dialog lists the original first and then the English translation.
        ShadowAlertDialog languages = shadowOf(App.dialog("Язык текста"));
        assertEquals(List.of("Оригинал", "English"), List.of(languages.getItems()));
        languages.clickOnItem(1);
        App.settle(app);
        // shown reads the list's adapter, so row 0 reflects the translation chosen.
        assertEquals("Quiet water", shown(app, 0));
        assertTrue(((TextView) App.field(app, "lyricHint")).getText().toString().startsWith("Готовый перевод"));
    }

    @Test
    public void aTextFoundByTitleAndArtistIsPickedForATrackWithNone() throws Exception {
        // With no lyrics arguments mp3 writes no tag at all, only the silent frames.
        Activity app = playAndOpenLyrics(mp3(folder.newFile("Запись 7.mp3")).getPath(), "Запись 7", "Диктофон");
        App.run(() -> result(app) != null);
        assertEquals(Lyrics.Status.MISSING, result(app).status());

        // Item 0 of the options opens a form filled in with the track's title.
        options(app).clickOnItem(0);
        App.settle(app);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // App.find returns the first EditText, the title; the other one is the artist.
        EditText title = (EditText) App.find(form, EditText.class);
        assertEquals("Запись 7", title.getText().toString());
        title.setText("Harbor Lights");
        ((EditText) App.find(form, view -> view instanceof EditText && view != title)).setText("Northern Echo");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.run(() -> lines(app).contains("Harbor lights are burning low"));
        // catalogIdentity joins the entered artist and title with a dash.
        assertEquals("Northern Echo — Harbor Lights", result(app).catalogIdentity());
    }

    @Test
    public void aSearchResultWithoutAudioOpensItsLyricsFromTheSearchList() throws Exception {
        // The "search" argument launches straight into the search screen.
        Activity app = App.launch("search", "").get();
        View screen = app.getWindow().getDecorView();
        ((EditText) App.find(screen, EditText.class)).setText("open window");
        // The row's subtitle marks a result that has no audio.
        App.run(() -> App.texts(app).contains("Нет аудио  ·  Marta Lind"));
        App.find(screen, "Open Window").performClick();
        AlertDialog lyrics = App.dialog("Open Window");
        // The dialog shows the artist, a blank line, then the lyric lines.
        App.run(() -> App.texts(app).contains(
                "Marta Lind\n\nOpen the window, let the morning in\nEvery quiet room begins to sing"));
        assertTrue(lyrics.isShowing());
    }

    @Test
    public void aRejectedCatalogTextStaysRejectedForANewLyricsStore() throws Exception {
        // This test uses Lyrics alone, without launching the app, so it starts the stubs itself.
        Stubs.start();
        Lyrics.Song song = new Lyrics.Song("1", "Harbor Lights", "Northern Echo", 215000);
        Lyrics.Result found = new Lyrics(RuntimeEnvironment.getApplication()).load(song);
        assertEquals(Lyrics.Status.FOUND, found.status());
        // The rejection and the later load use separate Lyrics instances, so the rejection must be
        // stored outside any one of them.
        new Lyrics(RuntimeEnvironment.getApplication()).reject(song, found.catalogKey());
        Lyrics.Result again = new Lyrics(RuntimeEnvironment.getApplication()).load(song, true, null);
        // The test passes if nothing is found or a different catalog text comes back.
        assertFalse(again.status() == Lyrics.Status.FOUND && again.catalogKey().equals(found.catalogKey()));
    }

    /**
     * Plays a track from a playlist, an Audius stream of stubs/ or a local file, and opens its lyrics
     * from the player screen. Each track lasts as long as the catalog's record of the same name.
     */
    private static Activity playAndOpenLyrics(String source, String title, String artist) throws Exception {
        // Only "Северный ветер" gets 184000 ms; every other title gets 215000 ms.
        long duration = title.equals("Северный ветер") ? 184000 : 215000;
        return playAndOpenLyrics(new Library.Track(0, 0, title, artist, source, "", duration, null));
    }

    /** Plays a playlist of the tracks given from the first, and opens its lyrics from the player screen. */
    static Activity playAndOpenLyrics(Library.Track... tracks) throws Exception {
        // The Library is closed before the app starts, so the app reads the playlist from the
        // database on its own.
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            for (Library.Track track : tracks) library.add(road, track);
        }
        Activity app = App.launch("", "").get();
        // Clicks the row that shows the first track's title.
        App.find(app.getWindow().getDecorView(), tracks[0].title()).performClick();
        App.run(() -> App.playing(app));
        App.tap(App.openPlayer(app), "Текст песни");
        return app;
    }

    /** Opens the options of the lyrics screen, the last icon of its top row. */
    static ShadowAlertDialog options(Activity app) throws Exception {
        // The parent of lyricTitle holds the top row as its first child; its last child is the
        // options icon.
        ViewGroup top = (ViewGroup) ((ViewGroup) ((View) App.field(app, "lyricTitle")).getParent()).getChildAt(0);
        top.getChildAt(top.getChildCount() - 1).performClick();
        App.settle(app);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * An MP3 of 215 s of silence, in 8 kbps mono MPEG-2 frames, after an ID3v2.3 tag that holds a
     * USLT frame for each language code and text given, written to the file.
     */
    static File mp3(File file, String... lyrics) throws Exception {
        java.io.ByteArrayOutputStream frames = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < lyrics.length; i += 2) {
            byte[] text = lyrics[i + 1].getBytes(StandardCharsets.UTF_8);
            // The frame's size counts the encoding byte, the three-letter language code and the
            // descriptor's zero byte, 5 in all, plus the text: 10 bytes of text give 15.
            int size = 5 + text.length;
            // v2.3 frame sizes are plain big-endian 32-bit numbers, not syncsafe; the final byte
            // is encoding 3, and the text is written as UTF-8.
            frames.write(new byte[] {'U', 'S', 'L', 'T', (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 3});
            frames.write(lyrics[i].getBytes(StandardCharsets.US_ASCII));
            // A single zero byte ends an empty descriptor before the lyrics.
            frames.write(0);
            frames.write(text);
        }
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // With no lyrics, no tag is written at all.
            if (lyrics.length > 0) {
                int size = frames.size();
                // The tag header declares version 3.0 with no flags, and its size is syncsafe: 7
                // bits in each of four bytes.
                out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)});
                frames.writeTo(out);
            }
            byte[] frame = new byte[36];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xF3; frame[2] = 0x18; frame[3] = (byte) 0xC0;
            // Identical 36-byte frames follow the tag; the count is 215 × 16000 / 576 with integer
            // division, 5972 frames.
            for (int i = 0; i < 215 * 16000 / 576; i++) out.write(frame);
        }
        return file;
    }

    /** The text of a row that the lyrics screen shows, in the original or the chosen translation. */
    private static String shown(Activity app, int row) {
        // Reads the adapter's item rather than lyricResult, so the row shows the translation in
        // use.
        return ((LyricLines.Line) ((ListView) App.field(app, "lyricList")).getAdapter().getItem(row)).text();
    }

    static Lyrics.Result result(Activity app) {
        // Null until the screen holds a result.
        return (Lyrics.Result) App.field(app, "lyricResult");
    }

    static List<String> lines(Activity app) {
        List<String> lines = new ArrayList<>();
        Lyrics.Result result = result(app);
        // If the result or its sheet is null the list stays empty, which the App.run conditions
        // use to wait.
        if (result != null && result.sheet() != null)
            for (LyricLines.Line line : result.sheet().lines()) lines.add(line.text());
        return lines;
    }
}
