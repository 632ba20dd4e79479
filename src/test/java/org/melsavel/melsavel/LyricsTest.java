package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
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
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() {
        App.close();
    }

    @Test
    public void catalogLyricsOfThePlayingTrackFollowItsPosition() throws Exception {
        Activity app = playAndOpenLyrics("Sv1wT", "Северный ветер", "Лунный Берег", 184000);
        App.run(() -> !lines(app).isEmpty());
        String hint = ((TextView) App.field(app, "lyricHint")).getText().toString();
        assertTrue(hint, hint.startsWith("LRCLIB") && hint.endsWith("Синхронизировано"));
        assertEquals("Северный ветер зовёт меня в путь", lines(app).get(0));
        App.run(() -> (int) App.field(app, "lyricActive") == lines(app).size() - 1);
    }

    @Test
    public void aRejectedCatalogTextGoesAndAnAttachedFileTakesItsPlace() throws Exception {
        Activity app = playAndOpenLyrics("Hb3lT", "Harbor Lights", "Northern Echo", 215000);
        App.run(() -> lines(app).contains("Harbor lights are burning low"));
        // The options of the screen: the last one rejects the catalog's text, the second attaches a file.
        options(app).clickOnItem(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length - 1);
        App.run(() -> result(app) != null && result(app).status() != Lyrics.Status.FOUND);

        File lrc = new File(folder.getRoot(), "harbor.lrc");
        Files.write(lrc.toPath(), "[00:00.50] Огни гавани\n[00:01.50] Корабли идут домой\n".getBytes(StandardCharsets.UTF_8));
        options(app).clickOnItem(1);
        Documents.choose(app, lrc);
        App.run(() -> "Текст сохранён на телефоне".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(result(app).local());
        assertEquals(List.of("Огни гавани", "Корабли идут домой"), lines(app));
    }

    @Test
    public void aRejectedCatalogTextStaysRejectedForANewLyricsStore() throws Exception {
        Stubs.start();
        Lyrics.Song song = new Lyrics.Song("1", "Harbor Lights", "Northern Echo", 215000);
        Lyrics.Result found = new Lyrics(RuntimeEnvironment.getApplication()).load(song);
        assertEquals(Lyrics.Status.FOUND, found.status());
        new Lyrics(RuntimeEnvironment.getApplication()).reject(song, found.catalogKey());
        Lyrics.Result again = new Lyrics(RuntimeEnvironment.getApplication()).load(song, true, null);
        assertFalse(again.status() == Lyrics.Status.FOUND && again.catalogKey().equals(found.catalogKey()));
    }

    /** Plays an Audius track of stubs/ from a playlist and opens its lyrics from the player screen. */
    private static Activity playAndOpenLyrics(String id, String title, String artist, long duration) throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            library.add(road, new Library.Track(0, road, title, artist,
                    "https://api.audius.co/v1/tracks/" + id + "/stream?app_name=MelsaVel", "", duration, null));
        }
        Activity app = App.launch("", "").get();
        App.find(app.getWindow().getDecorView(), title).performClick();
        App.run(() -> App.playing(app));
        App.tap(App.openPlayer(app), "Текст песни");
        return app;
    }

    /** Opens the options of the lyrics screen, the last icon of its top row. */
    private static ShadowAlertDialog options(Activity app) throws Exception {
        ViewGroup top = (ViewGroup) ((ViewGroup) ((View) App.field(app, "lyricTitle")).getParent()).getChildAt(0);
        top.getChildAt(top.getChildCount() - 1).performClick();
        App.settle(app);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Lyrics.Result result(Activity app) {
        return (Lyrics.Result) App.field(app, "lyricResult");
    }

    private static List<String> lines(Activity app) {
        List<String> lines = new ArrayList<>();
        Lyrics.Result result = result(app);
        if (result != null && result.sheet() != null)
            for (LyricLines.Line line : result.sheet().lines()) lines.add(line.text());
        return lines;
    }
}
