package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
            long id = library.createPlaylist("Дорога");
            assertTrue(library.playlists().stream()
                    .anyMatch(p -> p.id() == id && p.name().equals("Дорога")));
            assertEquals(0, library.tracks(id).size());
        }
    }
}
