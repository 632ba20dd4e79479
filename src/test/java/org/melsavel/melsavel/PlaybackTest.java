/*
 * Drives playback end to end through the app's screens. The setup writes a playlist to the
 * library: a generated local WAV first, then an Audius stream URL. Each test taps a track and
 * waits on the mini player, the player screen and the Player object. The first test pauses, seeks
 * and skips, the second sets repeat and shuffle and checks they survive a restart, and the third
 * expects the failure toast for a stream that cannot be played. Screen state is read through
 * App.field by field name, so renaming those fields breaks the helpers at the end.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Player;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 9: a playlist of a local file and an Audius stream plays through PlaybackService from the
 * track that is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String AUDIUS = "https://api.audius.co/v1/tracks/";

    @Before
    public void playlist() throws Exception {
        File lighthouse = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lighthouse.wav");
        lighthouse.getParentFile().mkdirs();
        // sox must be on the PATH: it writes 30 seconds of a 330 Hz sine at 8000 Hz mono, matching
        // the 30000 ms length stored for the track below, and a nonzero exit fails the setup.
        Process sox = new ProcessBuilder("sox", "-n", "-r", "8000", "-c", "1", lighthouse.getPath(),
                "synth", "30", "sine", "330").inheritIO().start();
        assertEquals(0, sox.waitFor());
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            library.add(road, new Library.Track(0, road, "Маяк", "Лунный Берег", lighthouse.getPath(), "", 30000, null));
            library.add(road, new Library.Track(0, road, "Северный ветер", "Лунный Берег",
                    AUDIUS + "Sv1wT/stream?app_name=MelsaVel", "", 184000, null));
        }
    }

    @After
    public void close() {
        App.close();
    }

    @Test
    public void playsFromTheTappedTrackPausesSeeksAndSkips() throws Exception {
        Activity app = App.launch("", "").get();
        App.find(app.getWindow().getDecorView(), "Маяк").performClick();
        App.run(() -> text(app, "miniTitle").equals("Маяк") && progress(app) > 0 && App.playing(app));

        App.tap(app.getWindow().getDecorView(), "Пауза");
        App.run(() -> !App.playing(app));
        App.settle(app);
        // The output is paced by the test clock, so progress would grow between the two settles if
        // playback had gone on; equal values show the pause holds its position.
        int paused = progress(app);
        App.settle(app);
        assertEquals(paused, progress(app));

        View screen = App.openPlayer(app);
        SeekBar seeker = (SeekBar) App.field(app, "seeker");
        seeker.setProgress(500);
        // setProgress alone is not a touch, so the stop-tracking callback is called by hand to
        // make the app seek.
        shadowOf(seeker).getOnSeekBarChangeListener().onStopTrackingTouch(seeker);
        App.run(() -> progress(app) >= 500);

        App.tap(screen, "Следующий трек");
        // Playback is still paused from before, so Play is tapped after the skip before the second
        // track is expected to be playing.
        App.tap(screen, "Воспроизвести");
        App.run(() -> text(app, "playerTitle").equals("Северный ветер") && progress(app) > 0 && App.playing(app));
    }

    @Test
    public void repeatShuffleAndTheLastTrackComeBackAfterARestart() throws Exception {
        ActivityController<? extends Activity> first = App.launch("", "");
        App.find(first.get().getWindow().getDecorView(), "Северный ветер").performClick();
        App.run(() -> App.playing(first.get()));
        App.tap(first.get().getWindow().getDecorView(), "Повтор трека");
        App.tap(App.openPlayer(first.get()), "Перемешать");
        App.run(() -> player(first.get()).getShuffleModeEnabled());
        // The first activity runs out its whole lifecycle and App.close runs as after a test, so
        // the second launch must take repeat, shuffle and the last track from what was saved.
        first.pause().stop().destroy();
        App.close();

        Activity again = App.launch("", "").get();
        App.run(() -> player(again) != null);
        assertEquals("Северный ветер", text(again, "miniTitle"));
        assertEquals(Player.REPEAT_MODE_ONE, player(again).getRepeatMode());
        assertTrue(player(again).getShuffleModeEnabled());
        assertEquals(0.85f, player(again).getVolume(), 0.001f);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheMessage() throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            library.add(library.playlists().get(0).id(), new Library.Track(0, 0, "Пропавший трек", "Nobody",
                    AUDIUS + "Gone9/stream?app_name=MelsaVel", "", 60000, null));
        }
        Activity app = App.launch("", "").get();
        App.find(app.getWindow().getDecorView(), "Пропавший трек").performClick();
        // Only the latest toast is checked: the test passes once it carries the failure text.
        App.run(() -> "Не удалось воспроизвести трек".equals(ShadowToast.getTextOfLatestToast()));
    }

    private static int progress(Activity app) {
        return ((ProgressBar) App.field(app, "miniProgress")).getProgress();
    }

    private static String text(Activity app, String name) {
        return ((TextView) App.field(app, name)).getText().toString();
    }

    private static Player player(Activity app) {
        return (Player) App.field(app, "player");
    }
}
