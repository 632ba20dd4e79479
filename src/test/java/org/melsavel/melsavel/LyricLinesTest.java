/*
 * Feeds short LRC texts to LyricLines.parse and checks the Sheet it returns: which stamps count as
 * times, how the offset tag shifts them, the order of lines, and which row activeAt picks for a
 * playback position.
 */
package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** The rules of lyric text that the lyrics screen rests on. */
public class LyricLinesTest {
    @Test
    public void timesTakeTheOffsetRepeatPackedStampsAndSortWhileTagsAndLateStampsAreNotTimes() {
        LyricLines.Sheet sheet = LyricLines.parse("[ar:Лунный Берег]\n[offset:500]\n"
                + "[00:10.5][01:00.12]Припев\n[00:02]Начало [00:03]не время\n");
        assertTrue(sheet.synced());
        // offset 500 is subtracted: 00:02 gives 2000 − 500 = 1500, 00:10.5 gives 10000 and
        // 01:00.12 gives 60120 − 500 = 59620; lines are sorted by time and a stamp inside text
        // stays text.
        assertEquals(List.of(new LyricLines.Line(1500, "Начало [00:03]не время"),
                new LyricLines.Line(10000, "Припев"), new LyricLines.Line(59620, "Припев")), sheet.lines());
        // At 1000 ms no line has started yet, so -1; at 30000 ms the last line begun is index 1,
        // at 10000.
        assertEquals(-1, sheet.activeAt(1000));
        assertEquals(1, sheet.activeAt(30000));
    }

    @Test
    public void stampsWithoutTextLeaveThePlainRowsUnsynced() {
        LyricLines.Sheet sheet = LyricLines.parse("[00:01.00]\n[ti:Harbor Lights]\nHarbor lights are burning low\n");
        assertFalse(sheet.synced());
        // A stamp with no text and a tag line are dropped, and the one plain line gets time 0, so
        // the sheet is unsynced and activeAt stays -1.
        assertEquals(List.of(new LyricLines.Line(0, "Harbor lights are burning low")), sheet.lines());
        assertEquals(-1, sheet.activeAt(5000));
    }
}
