/*
 * Checks the Library tab's playlist jobs through the UI: making a playlist through its name dialog
 * and opening it, then adding one picked file, two picked files and a ZIP to an open playlist.
 * Picked files are made in a JUnit temporary folder and handed to the app through
 * Documents.choose. Each add is confirmed by the count in its toast, and the result is read back
 * from a fresh Library at the end.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: playlists made and opened in the Library tab, and files added to one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Holds the source files and the ZIP outside the app's own files; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void close() {
        App.close();
    }

    @Test
    public void createsAPlaylistRefusingAnEmptyNameAndOpensIt() throws Exception {
        Activity app = App.launch("library", "").get();
        App.tap(app.getWindow().getDecorView(), "Создать плейлист");
        AlertDialog name = App.dialog("Новый плейлист");
        EditText field = (EditText) ((ViewGroup) shadowOf(name).getView()).getChildAt(0);
        // An empty field is refused: the dialog stays open and the field shows its error.
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(name.isShowing());
        assertEquals("Введи название", String.valueOf(field.getError()));

        // The surrounding spaces are there on purpose; the playlist is then found by the bare
        // name, so the name is trimmed before it is saved.
        field.setText("  Вечерний  ");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.settle(app);
        App.find(app.getWindow().getDecorView(), "Вечерний").performClick();
        App.settle(app);
        List<String> shown = App.texts(app);
        // The list of texts is the failure message, so a failing run shows what the screen held.
        assertTrue(shown.toString(), shown.containsAll(List.of("Плейлист", "Вечерний", "0 треков")));
    }

    @Test
    public void addsOneFileSeveralFilesAndTheAudioOfAZipToTheOpenPlaylist() throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            library.createPlaylist("Дорога");
        }
        Activity app = App.launch("library", "").get();
        App.find(app.getWindow().getDecorView(), "Дорога").performClick();
        App.settle(app);

        App.find(app.getWindow().getDecorView(), "Добавить").performClick();
        Documents.choose(app, audio("Маяк.mp3"));
        App.run(() -> "Добавлено: 1".equals(ShadowToast.getTextOfLatestToast()));
        App.find(app.getWindow().getDecorView(), "Добавить").performClick();
        Documents.choose(app, audio("Прилив.mp3"), audio("Отлив.wav"));
        App.run(() -> "Добавлено: 2".equals(ShadowToast.getTextOfLatestToast()));

        File zip = folder.newFile("backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries: an audio file, a text file and a bare directory entry; only the first
            // is expected to be added, as the toast count of 1 and the final titles show.
            for (String entry : new String[] {"Дорога/Берег.flac", "Дорога/notes.txt", "Дорога/"}) {
                out.putNextEntry(new ZipEntry(entry));
                // Directory entries get no bytes.
                if (!entry.endsWith("/")) out.write(("bytes of " + entry).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        App.find(app.getWindow().getDecorView(), "ZIP").performClick();
        Documents.choose(app, zip);
        App.run(() -> "Добавлено: 1".equals(ShadowToast.getTextOfLatestToast()));
        App.settle(app);
        // Adds of 1 + 2 + 1 make four tracks in the open playlist.
        assertTrue(App.texts(app).contains("4 трека"));
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            List<String> titles = new ArrayList<>();
            for (Library.Track track : library.allTracks()) titles.add(track.title());
            // Titles keep the order of adding and lose the file extension, including the file
            // taken out of the ZIP's folder.
            assertEquals(List.of("Маяк", "Прилив", "Отлив", "Берег"), titles);
        }
    }

    /** A file that the test makes, its bytes told apart by its name. */
    private File audio(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), ("bytes of " + name).getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
