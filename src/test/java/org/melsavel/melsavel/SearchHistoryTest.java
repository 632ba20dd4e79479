/*
 * Checks SearchHistory on its own, with a separate preferences file. It covers what remembering,
 * removing and clearing keep, that entries and their tracks are read back by a new instance, and
 * that an older stored array of plain query strings is still read.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of search history, in the preferences that MainActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("test", Context.MODE_PRIVATE);

    private static List<String> queries(SearchHistory history) {
        return history.entries().stream().map(SearchHistory.Entry::query).collect(Collectors.toList());
    }

    @Test
    public void keepsNewestFirstDropsRepeatsRemovesAndClears() {
        SearchHistory history = new SearchHistory(prefs);
        Library.Track song = new Library.Track(0, 0, "Halo", "Beyoncé", "https://x/halo.mp3", "", 1000,
                new Library.Credit("Jamendo", "Halo", "Beyoncé", "https://x/halo", "CC BY"));
        history.remember(new SearchHistory.Entry("halo", null));
        history.remember(new SearchHistory.Entry("queen", null));
        history.remember(new SearchHistory.Entry("hal", song));
        history.remember(new SearchHistory.Entry("Halo!", null));
        history.remember(new SearchHistory.Entry("other", song));
        // Of five remembered entries only three remain, so "halo" and the track-bearing "hal" were
        // dropped as repeats of later entries.
        assertEquals(List.of("other", "Halo!", "queen"), queries(history));
        // A new instance on the same preferences gets the stored track back.
        assertEquals(song, new SearchHistory(prefs).entries().get(0).track());

        // Removal ignores case: QUEEN removes the stored queen.
        history.remove(new SearchHistory.Entry("QUEEN", null));
        assertEquals(List.of("other", "Halo!"), queries(history));
        for (int i = 0; i < 30; i++) history.remember(new SearchHistory.Entry("q" + i, null));
        assertEquals("q29", queries(history).get(0));
        // Thirty more queries leave fewer than thirty entries, so the history has a cap.
        assertTrue(history.entries().size() < 30);
        history.clear();
        assertTrue(history.entries().isEmpty());
    }

    @Test
    public void readsTheMigratedArrayOfPlainQueries() {
        // A JSON array of plain strings; the blank entry is skipped when it is read.
        prefs.edit().putString("history", "[\"metallica\",\"  \",\"abba\"]").apply();
        SearchHistory history = new SearchHistory(prefs);
        assertEquals(List.of("metallica", "abba"), queries(history));
        assertNull(history.entries().get(0).track());
        history.remember(new SearchHistory.Entry("abba", null));
        // Remembering a query already held moves it to the front rather than adding a second copy.
        assertEquals(List.of("abba", "metallica"), queries(history));
    }
}
