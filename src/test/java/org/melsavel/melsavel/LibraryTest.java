/*
 * Checks the Library database directly on the Robolectric application context: a playlist is
 * created and read back, blank names fall back to a default, a repeated name is refused, and a
 * blank rename leaves the title alone. clip is tested on its own: it trims, falls back when
 * nothing is left and cuts to the limit given.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.SQLException;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void createsPlaylistAndReadsItBack() throws Exception {
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            // createPlaylist returns the new playlist's id, which both the lookup and tracks use.
            long id = library.createPlaylist("Дорога");
            assertTrue(library.playlists().stream()
                    .anyMatch(p -> p.id() == id && p.name().equals("Дорога")));
            assertEquals(0, library.tracks(id).size());
        }
    }

    @Test
    public void blankNamesFallBackOrChangeNothingAndARepeatedPlaylistNameIsRefused() throws Exception {
        // Input of only spaces leaves nothing after trimming, so the fallback "Импорт" comes back.
        assertEquals("Импорт", Library.clip("   ", "Импорт", 100));
        // "  abcdef " trims to "abcdef", and the limit of 3 keeps "abc"; the fallback is unused.
        assertEquals("abc", Library.clip("  abcdef ", "x", 3));
        try (Library library = new Library(RuntimeEnvironment.getApplication())) {
            library.open();
            // A blank name falls back to "Плейлист".
            long blank = library.createPlaylist("  ");
            assertTrue(library.playlists().stream().anyMatch(p -> p.id() == blank && p.name().equals("Плейлист")));
            // The leading space is trimmed, so the name matches the existing "Плейлист" and the
            // database refuses it with SQLException.
            assertThrows(SQLException.class, () -> library.createPlaylist(" Плейлист"));
            library.add(blank, new Library.Track(0, blank, "Halo", "Beyoncé", "https://x/halo.mp3", "", 1000, null));
            // Renaming to blank changes nothing, so the title stays "Halo".
            library.rename(library.tracks(blank).get(0), "  ");
            assertEquals("Halo", library.tracks(blank).get(0).title());
        }
    }
}
