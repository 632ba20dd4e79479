/*
 * Builds a LyricMatch.Query from a track's name, artist and length in milliseconds, then has
 * select pick one of the catalog entries or refuse them all.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;
import org.junit.Test;

/** The rules by which a catalog's lyrics are accepted for a track or refused. */
public class LyricMatchTest {
    /**
     * Both entries have the same title and artist and differ only in length, 184 s against 240 s,
     * and text, so only the length can choose.
     */
    private static final LyricMatch.Entry ALBUM = entry(184, "Северный ветер зовёт меня в путь");
    private static final LyricMatch.Entry LIVE = entry(240, "Ветер и море поют до утра");

    @Test
    public void aFileNameGivesTheArtistAndTitleAndTheSameLengthPicksItsText() {
        // With no artist, the file name "Artist - Title.mp3" is split into both, and 184400 ms
        // becomes 184 s.
        LyricMatch.Query query = LyricMatch.query("Лунный Берег - Северный ветер.mp3", "", 184400);
        assertEquals(new LyricMatch.Query("Северный ветер", "Лунный Берег", 184), query);
        assertSame(ALBUM, LyricMatch.select(List.of(LIVE, ALBUM), query));
    }

    @Test
    public void textsOfAnotherLengthAreRefused() {
        LyricMatch.Query longer = LyricMatch.query("Северный ветер", "Лунный Берег", 300000);
        // 300000 ms is 300 s, far from the entry's 184 s, so select returns null.
        assertNull(LyricMatch.select(List.of(ALBUM), longer));
    }

    private static LyricMatch.Entry entry(double seconds, String line) {
        return new LyricMatch.Entry("Северный ветер", "Лунный Берег", "", seconds, false, LyricLines.parse(line));
    }
}
