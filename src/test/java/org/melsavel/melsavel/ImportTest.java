/*
 * Launches the app as though a text holding a playlist link had been shared to it, then walks the
 * dialogs that follow through Robolectric shadows: the link form, the summary of tracks found, the
 * choice of where to add them and the new playlist's name. The first test then opens the Library
 * database itself to check that the playlist was stored with its tracks in order. The second
 * checks the dialog shown when a Spotify playlist cannot be read.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 8: a playlist link shared to the app (ACTION_SEND) opens the import. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Runs after each test, so the next test launches a fresh app.
     */
    @After
    public void close() {
        App.close();
    }

    @Test
    public void sharedDeezerLinkImportsItsTracksIntoANewPlaylist() throws Exception {
        // The shared text has a word before the link, and the form must hold only the URL.
        ActivityController<? extends Activity> app = App.launch("", "Послушай https://link.deezer.com/s/30mixA");
        AlertDialog form = App.dialog("Импорт по ссылке");
        // The link field is the second child of the form's view.
        EditText link = (EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(1);
        assertEquals("https://link.deezer.com/s/30mixA", link.getText().toString());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog found = App.dialog("Дорожный микс");
        String message = shadowOf(found).getMessage().toString();
        // The message starts with the count of tracks available and names them.
        assertTrue(message, message.startsWith("Доступно: 3") && message.contains("Ночной город"));
        found.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each click is followed by settle, so the next dialog is already showing when App.dialog
        // looks it up by title.
        App.settle(app.get());
        // Item 0 is the choice of a new playlist, which leads to the naming dialog.
        shadowOf(App.dialog("Куда добавить треки?")).clickOnItem(0);
        App.settle(app.get());
        App.dialog("Новый плейлист").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // App.run waits until the latest toast reports all three tracks added.
        App.run(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Добавлено: 3"));

        // A separate Library on the same application context reads what the app wrote;
        // try-with-resources closes it.
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            Library.Playlist mix = library.playlists().stream()
                    .filter(p -> p.name().equals("Дорожный микс")).findFirst().orElseThrow();
            List<String> titles = new ArrayList<>();
            for (Library.Track track : library.tracks(mix.id())) titles.add(track.title());
            assertEquals(List.of("Ночной город", "Harbor Lights", "Quiet Hours"), titles);
        }
    }

    @Test
    public void spotifyPlaylistThatCannotBeReadOpensTheTransferDialog() throws Exception {
        ActivityController<? extends Activity> app = App.launch("",
                "https://open.spotify.com/playlist/37i9PlaylistMissing001");
        App.dialog("Импорт по ссылке").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog transfer = App.dialog("Не удалось прочитать Spotify");
        // The failure dialog's positive button offers an outside transfer service instead of the
        // import.
        assertEquals("Открыть Soundiiz", transfer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
