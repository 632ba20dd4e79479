package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the lyrics screen of the playing track. */
@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    @After
    public void close() {
        App.close();
    }

    @Test
    public void catalogLyricsOfThePlayingTrackFollowItsPosition() throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            long road = library.createPlaylist("Дорога");
            library.add(road, new Library.Track(0, road, "Северный ветер", "Лунный Берег",
                    "https://api.audius.co/v1/tracks/Sv1wT/stream?app_name=MelsaVel", "", 184000, null));
        }
        Activity app = App.launch("", "").get();
        App.find(app.getWindow().getDecorView(), "Северный ветер").performClick();
        App.run(() -> "Пауза".contentEquals(((View) App.field(app, "miniPlay")).getContentDescription()));
        View open = (View) App.field(app, "miniTitle");
        while (!open.isClickable()) open = (View) open.getParent();
        open.performClick();
        App.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Текст песни");

        App.run(() -> App.field(app, "lyricRows") != null && ((Adapter) App.field(app, "lyricRows")).getCount() > 0);
        String hint = ((TextView) App.field(app, "lyricHint")).getText().toString();
        assertTrue(hint, hint.startsWith("LRCLIB") && hint.endsWith("Синхронизировано"));
        Adapter rows = (Adapter) App.field(app, "lyricRows");
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) lines.add(((LyricLines.Line) rows.getItem(i)).text());
        assertEquals("Северный ветер зовёт меня в путь", lines.get(0));
        App.run(() -> (int) App.field(app, "lyricActive") == lines.size() - 1);
    }
}
