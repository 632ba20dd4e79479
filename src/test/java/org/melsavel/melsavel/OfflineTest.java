/*
 * Writes a playlist of Audius tracks to the Library, opens the app's offline menu and drives the
 * download through its dialogs and OfflineDownloadService, reading progress and summaries from
 * dialog messages. Copies are counted as files in the offline-audio directory of the app's files
 * dir. The first test then stops the stubs, plays the playlist from the copies and removes one;
 * the second cancels before the download runs; the third mixes refused, failed and served tracks
 * and checks the summary's counts.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 10: a playlist's Audius tracks downloaded by OfflineDownloadService, played and removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * open appends each track id and the stream path to this prefix.
     */
    private static final String AUDIUS = "https://api.audius.co/v1/tracks/";

    @After
    public void close() {
        App.close();
    }

    @Test
    public void downloadsAPlaylistPlaysItWithoutTheNetworkAndRemovesACopy() throws Exception {
        // The arguments alternate an Audius track id and its title.
        Activity app = open("Sv1wT", "Северный ветер", "Hb3lT", "Harbor Lights");
        AlertDialog offer = App.dialog("Офлайн-плейлист");
        // Nothing is downloaded yet, so 0 of the 2 tracks are available.
        assertEquals("Доступно без интернета: 0 из 2", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(App.dialog("Скачивание для офлайна")).getMessage().toString().startsWith("0 из 2"));
        // Only after App.serve does the download move on to its summary dialog.
        App.serve();
        AlertDialog done = App.dialog("Офлайн-загрузка");
        assertEquals("Доступно без интернета: 2 из 2\nСкачано: 2", shadowOf(done).getMessage().toString());
        // One file for each downloaded track.
        assertEquals(2, copies().length);

        // With the stubs stopped, playback can only come from the copies on disk.
        Stubs.stop();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A progress above 0 shows that playback is moving, not just started.
        App.run(() -> App.playing(app) && ((ProgressBar) App.field(app, "miniProgress")).getProgress() > 0);
        assertEquals("Северный ветер", ((TextView) App.field(app, "miniTitle")).getText().toString());

        App.tap(App.find(app.getWindow().getDecorView(), "Harbor Lights"), "Действия с треком");
        AlertDialog menu = App.dialog("Harbor Lights");
        // The third item of the track's menu removes its offline copy.
        assertEquals("Удалить офлайн-копию", shadowOf(menu).getItems()[2].toString());
        shadowOf(menu).clickOnItem(2);
        App.dialog("Удалить офлайн-копию?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.run(() -> "Офлайн-копия удалена".equals(ShadowToast.getTextOfLatestToast()));
        // Only the other track's copy is left.
        assertEquals(1, copies().length);
    }

    @Test
    public void aDownloadStoppedBeforeItRunsSavesNothing() throws Exception {
        open("Sv1wT", "Северный ветер", "Hb3lT", "Harbor Lights");
        App.dialog("Офлайн-плейлист").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog progress = App.dialog("Скачивание для офлайна");
        // The negative button cancels the download while its progress dialog is still showing.
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.serve();
        // Waits until the service has stopped, so the file count below is final.
        App.run(() -> !OfflineDownloadService.running());
        assertFalse(progress.isShowing());
        assertEquals(0, copies().length);
    }

    @Test
    public void refusedAndFailedTracksAreReportedAndTheOthersStillDownload() throws Exception {
        // Of the three tracks one is refused, one fails and one downloads, as the summary's lines
        // report.
        open("Gone9", "Пропавший трек", "Ng2cT", "Ночной город", "Pb4sT", "Paper Boats");
        App.dialog("Офлайн-плейлист").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.serve();
        // Each outcome has its own line, and only the one downloaded track counts as available.
        assertEquals("Доступно без интернета: 1 из 3\nСкачано: 1\nНет разрешения на скачивание: 1\nОшибки загрузки: 1",
                shadowOf(App.dialog("Офлайн-загрузка")).getMessage().toString());
        assertEquals(1, copies().length);
    }

    /** Makes a playlist of the Audius tracks (id, title, …), opens it and its offline menu. */
    private static Activity open(String... tracks) throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            // Every track gets artist "Лунный Берег", 184000 ms and a stream URL built from its
            // id.
            for (int i = 0; i < tracks.length; i += 2)
                library.add(road, new Library.Track(0, road, tracks[i + 1], "Лунный Берег",
                        AUDIUS + tracks[i] + "/stream?app_name=MelsaVel", "", 184000, null));
        }
        // The Library is closed before launch, so the app reads the playlist on its own.
        Activity app = App.launch("", "").get();
        // Taps the "Офлайн-плейлист" control so the caller's first App.dialog finds the offer.
        App.tap(app.getWindow().getDecorView(), "Офлайн-плейлист");
        return app;
    }

    private static File[] copies() {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-audio")
                .listFiles();
        // listFiles returns null while the directory does not exist, as before any download, so an
        // empty array stands for no copies.
        return files == null ? new File[0] : files;
    }
}
