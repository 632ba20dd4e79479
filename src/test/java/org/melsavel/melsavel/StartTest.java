package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import java.util.function.Predicate;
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

        find(app.get().getWindow().getDecorView(), "Поиск").performClick();
        App.settle(app.get());
        EditText input = (EditText) find(app.get().getWindow().getDecorView(), EditText.class);
        input.setText("halo");
        App.recreate(app);
        View screen = app.get().getWindow().getDecorView();
        assertEquals("halo", ((EditText) find(screen, EditText.class)).getText().toString());
        assertTrue(App.texts(app.get()).contains("Halo"));
    }

    /** The clickable view that holds the text, such as a tab of the bar. */
    private static View find(View view, String text) {
        View label = find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        while (!label.isClickable()) label = (View) label.getParent();
        return label;
    }

    private static View find(View view, Class<? extends View> type) {
        return find(view, v -> type.isInstance(v) && v.isShown());
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }
}
