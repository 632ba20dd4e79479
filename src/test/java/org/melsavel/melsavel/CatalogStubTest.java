/*
 * Drives the catalog search, playlist link import and lyrics lookup classes directly, with no
 * screens, against the stub services that Stubs.start brings up once for the whole class. Each
 * test builds its own Catalog, PlaylistImport source or Lyrics store, makes one or two calls and
 * checks titles, offsets, hints or statuses in what comes back. Paging needs a fixed order of
 * calls: search gives the first Result, and more takes the same query with that Result and returns
 * a longer list.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search and link import through the real catalog classes, against the services in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CatalogStubTest {
    /**
     * A static BeforeClass hook starts the stubs once before any test, so every test in the class
     * shares the same running services.
     */
    @BeforeClass
    public static void stubs() throws IOException {
        Stubs.start();
    }

    @Test
    public void searchFindsByPartOfTitleAndLoadsSecondPage() throws Exception {
        Catalog catalog = new Catalog();
        // The second argument is a callback for results; the empty lambda ignores it, so only the
        // returned Result is checked.
        Catalog.Result first = catalog.search("study loop", result -> { });
        assertTrue(first.tracks().stream().anyMatch(track -> track.title().equals("Study Loop 1")));
        // The first page ends at offset 40, so a title such as "Study Loop 45" can only arrive
        // with a later page.
        assertEquals(40, first.nextOffset());
        Catalog.Result more = catalog.more("study loop", first);
        // more returns the tracks gathered so far, not just the new page, so its list must be
        // longer than the first.
        assertTrue(more.tracks().size() > first.tracks().size());
        assertTrue(more.tracks().stream().anyMatch(track -> track.title().equals("Study Loop 45")));
    }

    @Test
    public void misspeltQueryGetsSpellersHint() throws Exception {
        // The second word has a wrong last letter; the expected hint carries the corrected phrase,
        // its label and a true flag.
        Catalog.Result result = new Catalog().search("северный ветеп", ignored -> { });
        assertTrue(result.hints().toString(), result.hints().contains(
                new Catalog.Hint("северный ветер", "северный ветер", "Вариант написания", true)));
    }

    @Test
    public void queryTypedInTheOtherKeyboardLayoutFindsTheSong() throws Exception {
        // A query in Latin letters must still find a Cyrillic title, so the search has to try the
        // other keyboard layout.
        Catalog.Result result = new Catalog().search("ctdthysq dtnth", ignored -> { });
        assertTrue(result.tracks().stream().anyMatch(track -> track.title().equals("Северный ветер")));
    }

    @Test
    public void deezerShortLinkAndSpotifyLinkListTheirTracks() throws Exception {
        // parseLink reads the shared URL and fromLink fetches the playlist it points to; the short
        // link must give the playlist's title and tracks.
        PlaylistImport.Source deezer = PlaylistImport.fromLink(
                PlaylistImport.parseLink("https://link.deezer.com/s/30mixA"));
        assertEquals("Дорожный микс", deezer.title());
        // The titles are compared as an ordered list, so the import must keep the playlist's
        // order.
        assertEquals(List.of("Ночной город", "Harbor Lights", "Quiet Hours"), titles(deezer));
        PlaylistImport.Source spotify = PlaylistImport.fromLink(
                PlaylistImport.parseLink("https://spotify.link/eveningMix"));
        assertEquals(List.of("Harbor Lights", "Северный ветер", "Quiet Hours"), titles(spotify));
    }

    @Test
    public void knownTrackGetsSyncedLyricsAndUnknownOneMissing() throws Exception {
        Lyrics lyrics = new Lyrics(org.robolectric.RuntimeEnvironment.getApplication());
        // The song's length is given in milliseconds: 184_000 is 3:04.
        Lyrics.Result found = lyrics.load(new Lyrics.Song("1", "Северный ветер", "Лунный Берег", 184_000));
        assertEquals(Lyrics.Status.FOUND, found.status());
        assertTrue(found.sheet().synced());
        // A song with no lyrics in the catalog comes back with status MISSING rather than an
        // exception.
        assertEquals(Lyrics.Status.MISSING,
                lyrics.load(new Lyrics.Song("2", "Paper Boats", "Northern Echo", 176_000)).status());
    }

    /**
     * Maps a source's items to their titles in order, so that whole lists can be compared with
     * assertEquals.
     */
    private static List<String> titles(PlaylistImport.Source source) {
        return source.items().stream().map(PlaylistImport.Item::title).collect(Collectors.toList());
    }
}
