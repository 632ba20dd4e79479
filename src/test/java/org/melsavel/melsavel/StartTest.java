/*
 * Seeds the library with one playlist named Дорога holding one track, launches the app on the
 * default tab and checks that Home shows that playlist, its track and the three tab labels. It
 * then opens the Поиск tab, types a query, recreates the activity and checks that the query text
 * and the matching track come back. App.close runs after each test, pass or fail.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void close() {
        App.close();
    }

    @Test
    public void opensHomeOnFirstFilledPlaylistAndKeepsTabAndQueryOnRecreation() throws Exception {
        // The Library is closed by try-with-resources before App.launch, so the app reads the
        // seeded data through its own connection.
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            library.add(road, new Library.Track(0, road, "Halo", "Beyoncé", "https://x/halo.mp3", "", 1000, null));
        }
        ActivityController<? extends Activity> app = App.launch("", "");
        List<String> home = App.texts(app.get());
        // The favourites playlist is empty, so Home opens the first playlist that has tracks.
        assertTrue(home.toString(), home.contains("Дорога") && home.contains("Halo"));
        assertTrue(home.containsAll(List.of("Главная", "Поиск", "Медиатека")));

        // Switching to Поиск comes before the EditText lookup, because the test expects the search
        // input to be on the Поиск tab.
        App.find(app.get().getWindow().getDecorView(), "Поиск").performClick();
        App.settle(app.get());
        EditText input = (EditText) App.find(app.get().getWindow().getDecorView(), EditText.class);
        // The query is lowercase while the title is Halo; the last assertion still expects Halo on
        // screen.
        input.setText("halo");
        // Recreation happens between typing and checking, so both assertions test restored state,
        // not the original views.
        App.recreate(app);
        View screen = app.get().getWindow().getDecorView();
        assertEquals("halo", ((EditText) App.find(screen, EditText.class)).getText().toString());
        assertTrue(App.texts(app.get()).contains("Halo"));
    }
}
