package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionToken;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melsavel.bridge.SpotiMediaForegroundService;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14: another app's code, running in the app, shows its track through the bridge's session;
 * a controller of that session sees the track, and its play, pause and next come back to the app
 * as org.melsavel.melsavel.PLAYBACK.* broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String PLAYBACK = "org.melsavel.melsavel.PLAYBACK.";

    @After
    public void close() {
        App.close();
    }

    @Test
    public void showMirrorsTheTrackAndAControllersCommandsComeBack() throws Exception {
        Activity app = App.launch("", "").get();
        App.bind(SpotiMediaForegroundService.class);
        show(app, false);
        MediaController controller = controller(app);
        App.run(() -> "Маяк".equals(String.valueOf(controller.getMediaMetadata().title)));
        assertEquals("Лунный Берег", String.valueOf(controller.getMediaMetadata().artist));
        assertEquals(184000, controller.getDuration());
        assertEquals(61000, controller.getCurrentPosition());
        assertFalse(controller.getPlayWhenReady());

        controller.play();
        App.run(() -> actions(app).contains("PLAY"));
        show(app, true);
        App.run(() -> controller.isPlaying());
        controller.pause();
        App.run(() -> actions(app).contains("PAUSE"));
        controller.seekToNext();
        App.run(() -> actions(app).contains("NEXT"));
        assertEquals(List.of("PLAY", "PAUSE", "NEXT"), actions(app));
        controller.release();
    }

    @Test
    public void hideClearsTheSessionAndDisconnectReleasesTheAppsController() throws Exception {
        Activity app = App.launch("", "").get();
        SpotiMediaForegroundService service = App.bind(SpotiMediaForegroundService.class).get();
        show(app, true);
        MediaController controller = controller(app);
        App.run(() -> controller.isPlaying());
        MediaSession session = service.getSessions().get(0);

        SpotiMediaForegroundService.hide(app);
        App.run(() -> controller.getMediaItemCount() == 0);
        assertEquals(Player.STATE_IDLE, controller.getPlaybackState());
        assertFalse(controller.isCommandAvailable(Player.COMMAND_PLAY_PAUSE));

        // The app's controller leaves; this test's and the notification's stay.
        int connected = session.getConnectedControllers().size();
        SpotiMediaForegroundService.disconnect(app);
        App.run(() -> session.getConnectedControllers().size() == connected - 1);
        Intent stopped = shadowOf(app.getApplication()).getNextStoppedService();
        assertEquals(SpotiMediaForegroundService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(actions(app).isEmpty());
        controller.release();
    }

    /** Shows the second of three tracks, 1:01 into its 3:04, as another app's code would. */
    private static void show(Activity app, boolean playing) {
        SpotiMediaForegroundService.show(app, "audius:Sv1wT", "Маяк", "Лунный Берег", "Дорога", "",
                184000, 61000, 1, 3, false, false, playing);
    }

    /** Connects a controller to the bridge's session, as the system's media controls do. */
    private static MediaController controller(Activity app) throws Exception {
        SessionToken token = new SessionToken(app, new ComponentName(app, SpotiMediaForegroundService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(app, token).buildAsync();
        App.run(future::isDone);
        return future.get();
    }

    /** The PLAYBACK actions that the app has been sent, in order, each kept to this package. */
    private static List<String> actions(Activity app) {
        return shadowOf(app.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction() != null && intent.getAction().startsWith(PLAYBACK))
                .peek(intent -> assertEquals(app.getPackageName(), intent.getPackage()))
                .map(intent -> intent.getAction().substring(PLAYBACK.length()))
                .collect(Collectors.toList());
    }
}
