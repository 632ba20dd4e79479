/*
 * Drives the Search tab through the app: a query's history and the track picked from it, saving an
 * online result to a chosen playlist, and playing a result with its file's length. Results and
 * playlists are found by their visible texts and content descriptions, and player state through
 * App.field. Each test waits with App.run until the screen shows what it expects.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.media3.common.Player;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5, 6 and 7: a Commons result played, the search history, and an online result saved to a playlist. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @After
    public void close() {
        App.close();
    }

    @Test
    public void remembersQueriesAndPickedTracksReopensRemovesOneAndClearsAll() throws Exception {
        Activity app = App.launch("search", "").get();
        View screen = app.getWindow().getDecorView();
        EditText input = (EditText) App.find(screen, EditText.class);
        input.setText("paper boats");
        // The search is started as the keyboard's search key would start it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        App.run(() -> App.texts(app).contains("Paper Boats"));
        App.find(screen, "Paper Boats").performClick();
        // Clearing the field brings back the history list.
        input.setText("");
        App.settle(app);
        assertTrue(App.texts(app).containsAll(List.of("Недавнее", "paper boats", "Запрос")));
        // Both the typed query and the track picked from its results are kept, each with its own
        // remove button.
        assertTrue(inHistory(screen, "Paper Boats") && inHistory(screen, "paper boats"));

        App.find(screen, "paper boats").performClick();
        App.settle(app);
        // Tapping a query entry puts it back in the field.
        assertEquals("paper boats", input.getText().toString());
        input.setText("");
        App.settle(app);

        // Removing the track entry leaves the query entry from the same search.
        App.tap(screen, "Удалить из истории: Paper Boats");
        App.settle(app);
        assertFalse(inHistory(screen, "Paper Boats"));
        assertTrue(inHistory(screen, "paper boats"));

        App.tap(screen, "Очистить историю");
        App.dialog("Очистить историю поиска?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle(app);
        // After clearing, the recent-searches header is gone too.
        assertFalse(App.texts(app).contains("Недавнее"));
    }

    @Test
    public void savesAnOnlineResultToTheChosenPlaylistOnce() throws Exception {
        long evening;
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            library.createPlaylist("Дорога");
            evening = library.createPlaylist("Вечер");
        }
        Activity app = App.launch("search", "").get();
        View screen = app.getWindow().getDecorView();
        ((EditText) App.find(screen, EditText.class)).setText("harbor lights");
        // Only the text was set, with no search action, and results still come.
        App.run(() -> App.texts(app).contains("Harbor Lights"));
        // The same save twice: the first adds the track, the second is refused as a duplicate.
        for (String said : List.of("Трек добавлен", "Трек уже в плейлисте")) {
            App.settle(app);
            App.tap(App.find(screen, "Harbor Lights"), "Добавить в плейлист");
            AlertDialog choice = App.dialog("Добавить в плейлист");
            List<CharSequence> names = List.of(shadowOf(choice).getItems());
            // The playlist is picked by its position among the dialog's items, not by a fixed
            // index.
            shadowOf(choice).clickOnItem(names.indexOf("Вечер"));
            App.run(() -> said.equals(ShadowToast.getTextOfLatestToast()));
        }
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            // One track after two saves, so the second save added nothing.
            assertEquals(1, library.tracks(evening).size());
            assertEquals("Harbor Lights", library.tracks(evening).get(0).title());
        }
    }

    @Test
    public void aCommonsResultPlaysWithTheLengthOfItsFile() throws Exception {
        Activity app = App.launch("search", "").get();
        View screen = app.getWindow().getDecorView();
        ((EditText) App.find(screen, EditText.class)).setText("quiet hours");
        App.run(() -> App.texts(app).contains("Quiet Hours"));
        App.find(screen, "Quiet Hours").performClick();
        App.run(() -> ((View) App.field(app, "mini")).isShown());
        App.openPlayer(app);
        Player player = (Player) App.field(app, "player");
        // 233400 ms is 233.4 seconds, or 3 minutes 53.4 seconds, shown as 3:53 with the fraction
        // dropped; the player's duration must match it exactly.
        App.run(() -> App.playing(app) && player.getCurrentPosition() > 0 && player.getDuration() == 233400
                && "3:53".equals(((TextView) App.field(app, "durationText")).getText().toString()));
    }

    /** Whether the history shows an entry with the text, by its remove button. */
    private static boolean inHistory(View screen, String text) {
        String remove = "Удалить из истории: " + text;
        // Only shown views count, so a remove button that is hidden with the history does not.
        return App.find(screen, view -> view.isShown() && remove.equals(String.valueOf(view.getContentDescription()))) != null;
    }
}
