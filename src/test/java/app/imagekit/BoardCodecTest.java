/*
 * Checks BoardCodec's encoders against its parsers for grids, typed message entries and single
 * fields. The encoders are static, while the parsers fill public fields of a codec instance, so
 * each check encodes, parses and reads those fields.
 */
package app.imagekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The codec as BoardScreen uses it for the mode-12 messages (JOBS C2, section 4). */
public class BoardCodecTest {
    @Test
    public void gridRoundTripsThroughPlayableCellsOnly() {
        BoardCodec codec = new BoardCodec(2, 3);
        // gridToString writes only the inner cells, g[1][1..3] then g[2][1..3], each followed by a
        // comma, and drops the border 9s; parseGrid on a 2 by 3 codec fills the border back in as
        // 0.
        int[][] g = { { 9, 9, 9, 9, 9 }, { 9, 1, 0, -12, 9 }, { 9, 3, 2, 1, 9 }, { 9, 9, 9, 9, 9 } };
        String s = BoardCodec.gridToString(g);
        assertEquals("1,0,-12,3,2,1,", s);
        codec.parseGrid(s);
        assertArrayEquals(new int[] { 0, 1, 0, -12, 0 }, codec.grid[1]);
        assertArrayEquals(new int[] { 0, 3, 2, 1, 0 }, codec.grid[2]);
    }

    @Test
    public void typedEntriesSplitBack() {
        // The prefix for each type index 0..18; types 6 and 7 add none.
        String[] prefix = { "f.", "d.", "p.", "b.", "v.", "m.", "", "", "vl.", "t.", "s.", "pc.", "rp.", "rpc.",
                "cs.", "re.", "cl.", "w.", "pass." };
        for (int type = 0; type < prefix.length; type++) {
            assertEquals("a;" + prefix[type] + "x;", BoardCodec.buildTypedEntry("a;", "x", type));
        }
        // Builds "rp.-1,-1;b.1;"; the trailing "rest" has no ";" and is not returned as an entry.
        String msg = BoardCodec.buildTypedEntry(BoardCodec.buildTypedEntry("", BoardCodec.pairToString(-1, -1), 12),
                BoardCodec.intToString(1), 3);
        assertArrayEquals(new String[] { "rp.-1,-1", "b.1" }, new BoardCodec(2, 2).splitEntries(msg + "rest"));
    }

    @Test
    public void fieldParsersReadWhatTheEncodersWrite() {
        BoardCodec codec = new BoardCodec(12, 6);
        // The count 2 limits the three-value arrays to their first two values.
        codec.parseBombs(BoardCodec.bombsToString(2, new int[] { 1, 12, 7 }, new int[] { 3, 6, 7 }));
        assertEquals(2, codec.bombCount);
        assertArrayEquals(new int[] { 1, 12 }, codec.bombRows);
        assertArrayEquals(new int[] { 3, 6 }, codec.bombCols);
        // Count 0 with null arrays parses to an empty bombRows array.
        codec.parseBombs(BoardCodec.bombsToString(0, null, null));
        assertEquals(0, codec.bombRows.length);

        codec.parseMark(BoardCodec.pairToString(-1, 11), 1);
        assertEquals(-1, codec.markRow);
        assertEquals(11, codec.markCol);
        codec.parseSize(BoardCodec.intPairKey(4, 6));
        assertEquals(4, codec.sizeX);
        assertEquals(6, codec.sizeY);
        // "t." payload as BoardScreen.applyItem builds it: row, col, item code.
        codec.parseCoords(BoardCodec.appendCoords(BoardCodec.intToString(2), 3, -9));
        assertEquals(2, codec.cellRow);
        assertEquals(3, codec.cellCol);
        assertEquals(-9, codec.cellValue);
        codec.parseExtra(BoardCodec.intToString(2));
        assertEquals(2, codec.extra);
        codec.parseLevel(BoardCodec.intToKey(1200));
        assertEquals(1200, codec.level);
    }
}
