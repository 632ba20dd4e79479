/*
 * Seeds two playlists, Дорога with one plain and one credited track and an empty Вечер, launches
 * the app and drives each track's menu through its dialogs. Halo is renamed, then copied to Вечер;
 * the source dialog of the credited track is read; Open Road is removed after confirming. Each
 * result is checked against the database by reopening the Library in titles. menu opens a row's
 * dialog by its shown title, and choose clicks an item by its exact text.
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the track menu renames, copies to another playlist, shows the source and removes. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Playlist ids from the seeding step, read later by the titles checks inside the test's
     * lambdas.
     */
    private long road;
    private long evening;

    @After
    public void close() {
        App.close();
    }

    @Test
    public void renamesCopiesShowsTheSourceOfACreditedTrackAndRemovesAfterConfirming() throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            road = library.createPlaylist("Дорога");
            evening = library.createPlaylist("Вечер");
            // Halo has a null credit, while Open Road below carries a Credit, so only Open Road
            // has a source to show.
            library.add(road, new Library.Track(0, road, "Halo", "Beyoncé", "https://x/halo.mp3", "", 1000, null));
            library.add(road, new Library.Track(0, road, "Open Road", "Creek Band",
                    "https://mp3d.jamendo.com/download/track/9101/mp32/", "", 181000,
                    new Library.Credit("Jamendo", "Open Road", "Creek Band", "https://www.jamendo.com/track/9101",
                            "https://creativecommons.org/licenses/by/4.0/")));
        }
        Activity app = App.launch("", "").get();

        choose(menu(app, "Halo"), "Переименовать");
        AlertDialog name = App.dialog("Переименовать трек");
        ((EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(0)).setText("Halo (live)");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The check is passed as a lambda, so each evaluation reopens the library and sees the
        // current rows.
        App.run(() -> titles(road).contains("Halo (live)"));

        // The menu is looked up under the new title, so the row must already show the rename.
        choose(menu(app, "Halo (live)"), "Добавить в другой плейлист");
        choose(App.dialog("Добавить в плейлист"), "Вечер");
        App.run(() -> "Трек добавлен".equals(ShadowToast.getTextOfLatestToast()));
        // Вечер started empty, so exactly one title proves a single copy was added.
        assertEquals(List.of("Halo (live)"), titles(evening));

        choose(menu(app, "Open Road"), "Источник и лицензия");
        String source = shadowOf(App.dialog("Источник и лицензия")).getMessage().toString();
        // The message must open with title · artist, a newline and then the source name from the
        // Credit.
        assertTrue(source, source.startsWith("Open Road · Creek Band\nJamendo"));

        choose(menu(app, "Open Road"), "Удалить из плейлиста");
        App.settle(app);
        // The confirmation is taken as the latest alert dialog instead of through App.dialog, and
        // its text is checked as the message.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Удалить трек из плейлиста?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Дорога must end with only the renamed Halo; the copy in Вечер is not checked again.
        App.run(() -> titles(road).equals(List.of("Halo (live)")));
    }

    /** Opens the menu of the track row that shows the title. */
    private static AlertDialog menu(Activity app, String title) throws Exception {
        App.settle(app);
        App.tap(App.find(app.getWindow().getDecorView(), title), "Действия с треком");
        return App.dialog(title);
    }

    /**
     * Matches item text exactly with contentEquals and clicks the first match; when none matches
     * it fails, listing the items that were shown.
     */
    private static void choose(AlertDialog dialog, String item) {
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (item.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        throw new AssertionError("No " + item + " in " + List.of(items));
    }

    /**
     * Opens a fresh Library on each call and returns titles in the order library.tracks gives
     * them; any exception becomes an AssertionError, so callers need not handle checked
     * exceptions.
     */
    private static List<String> titles(long playlist) {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            List<String> titles = new ArrayList<>();
            for (Library.Track track : library.tracks(playlist)) titles.add(track.title());
            return titles;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
