/*
 * Exercises FlowBoard through its grid, where row 0 and column 0 are a border around the playable
 * cells, positive values are tiles, negatives are items and 0 is empty. Each test builds a board
 * and calls findMove, findConnectablePair, a colour layout, fillLevel or refillFromGrid. It then
 * checks the packed int result, the fields set as a side effect, and the grid afterwards.
 */
package app.imagekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The puzzle model as BoardScreen calls it (JOBS C3, J04, J09). Cells are grid[row][col], border included. */
public class FlowBoardTest {
    /** A board holding the given playable cells; row r, column c of the array is grid[r + 1][c + 1]. */
    private static FlowBoard board(int[]... cells) {
        // Width comes from the first row, so every row should match it; copying to column 1 of
        // grid[r + 1] leaves the border as the constructor made it.
        FlowBoard b = new FlowBoard(cells.length, cells[0].length);
        for (int r = 0; r < cells.length; r++) {
            System.arraycopy(cells[r], 0, b.grid[r + 1], 1, cells[r].length);
        }
        return b;
    }

    private static int[][] copy(int[][] g) {
        int[][] c = new int[g.length][];
        for (int i = 0; i < g.length; i++) {
            c[i] = g[i].clone();
        }
        return c;
    }

    @Test
    public void findMoveStraightAndOneCorner() {
        FlowBoard b = board(new int[][] {
                { 1, -3, 1, 4 },
                { 0, 5, 0, 0 },
                { 0, 0, 4, 0 },
                { 5, 0, 0, 0 } });
        assertEquals(0, b.findMove(1, 1, 1, 3)); // an item between does not block
        // (4,1) and (2,2) hold 5 and the corner used is (4,2), giving kind 1, row 4 from bit 2 and
        // column 2 from bit 12: 1 + 16 + 8192 = 8209.
        assertEquals(1 | 4 << 2 | 2 << 12, b.findMove(4, 1, 2, 2)); // corner (r1, c2)
        assertEquals(1 | 3 << 2 | 4 << 12, b.findMove(1, 4, 3, 3)); // (r1, c2) taken: corner (r2, c1)
    }

    @Test
    public void findMoveTwoCornersRoundARowOrAColumn() {
        FlowBoard b = board(new int[][] { { 0, 0, 0 }, { 1, 5, 1 }, { 0, 0, 0 } });
        // Row 1 is still empty, so rows 0 and 1 would both connect, and the border row is the one
        // returned; marking (1,1) next blocks the way up and leaves row 3.
        assertEquals(2 | 0 << 2, b.findMove(2, 1, 2, 3)); // over the top border row
        b.grid[1][1] = 7;
        assertEquals(2 | 3 << 2, b.findMove(2, 1, 2, 3)); // under, along row 3

        b = board(new int[][] { { 0, 1, 0 }, { 0, 5, 0 }, { 0, 1, 0 } });
        assertEquals(3 | 0 << 2, b.findMove(1, 2, 3, 2)); // round the left border column
        b.grid[1][1] = 7;
        assertEquals(3 | 3 << 2, b.findMove(1, 2, 3, 2)); // along column 3
    }

    @Test
    public void findMoveRefusesAndRestoresTheGrid() {
        // (2,2) can only leave to the right, so reaching (1,1) takes three turns.
        FlowBoard b = board(new int[][] { { 1, 5, 0 }, { 6, 1, 0 }, { 0, 7, 2 } });
        int[][] before = copy(b.grid);
        // The snapshot taken before these three refusals lets the loop check every row, border
        // included, for changes.
        assertEquals(-1, b.findMove(1, 1, 2, 2));
        assertEquals(-1, b.findMove(1, 1, 3, 3)); // unequal
        assertEquals(-1, b.findMove(2, 3, 1, 3)); // both empty
        for (int r = 0; r < before.length; r++) {
            assertArrayEquals(before[r], b.grid[r]);
        }
    }

    @Test
    public void findConnectablePairPacksTheLastPairAndKeepsTheFirstAndAConflict() {
        FlowBoard b = board(new int[][] { { 4, 4, 0 }, { 0, 0, 0 }, { 2, 2, 0 } });
        // Fields are 7 bits each, so this reads row 3, column 1, row 3, column 2, which are the
        // 2s; the static first fields keep the 4s and the conflict fields repeat the returned
        // pair.
        assertEquals(3 + (1 << 7) + (3 << 14) + (2 << 21), b.findConnectablePair());
        assertEquals(Arrays.asList(1, 1, 1, 2), Arrays.asList(FlowBoard.firstRow, FlowBoard.firstCol,
                FlowBoard.secondRow, FlowBoard.secondCol));
        assertEquals(Arrays.asList(3, 1, 3, 2), Arrays.asList(b.conflictRow, b.conflictCol, b.conflictPairRow,
                b.conflictPairCol));

        b.grid[3][1] = b.grid[3][2] = 0; // the conflict pair is removed
        assertEquals(1 + (1 << 7) + (1 << 14) + (2 << 21), b.findConnectablePair());
        assertEquals(-1, b.conflictRow);

        b = board(new int[][] { { -9, 0, -9 }, { 0, 3, 0 }, { 0, 0, 4 } });
        // The failed search also resets the static firstRow, so nothing carries over from the
        // board above.
        assertEquals(-1, b.findConnectablePair()); // items never pair, lone tiles neither
        assertEquals(-1, FlowBoard.firstRow);
    }

    @Test
    public void fillLevelAsModes9And10CallIt() {
        FlowBoard b = new FlowBoard(12, 6);
        b.pairedColorLayout(20);
        b.level = 1;
        b.fillLevel();
        // Sized for values 0 to 20, so any cell outside that range throws; after that, no cell may
        // be empty and each value must occur an even number of times.
        int[] count = new int[21];
        for (int r = 1; r <= 12; r++) {
            for (int c = 1; c <= 6; c++) {
                count[b.grid[r][c]]++;
            }
        }
        assertEquals(0, count[0]);
        for (int n : count) {
            assertEquals(0, n % 2);
        }
        assertNotEquals(-1, b.findConnectablePair());

        b = new FlowBoard(7, 1);
        b.randomColorLayout(12);
        b.level = 9;
        b.fillLevel();
        assertNotEquals(-1, b.findConnectablePair());
    }

    @Test
    public void randomColorLayoutPlacesTheWholePool() {
        FlowBoard b = new FlowBoard(4, 4);
        b.randomColorLayout(5);
        int[] cells = new int[16];
        for (int i = 0; i < 16; i++) {
            cells[i] = b.grid[i / 4 + 1][i % 4 + 1];
        }
        Arrays.sort(cells);
        // the pool: -10..-1, the taken 0, then 1..5
        assertArrayEquals(new int[] { -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5 }, cells);
    }

    @Test
    public void refillFromGridKeepsItemsAndHolesAndLeavesAPair() {
        FlowBoard b = new FlowBoard(4, 4);
        b.pairedColorLayout(8);
        b.grid[1][1] = -9;
        b.grid[2][2] = 0;
        b.grid[4][3] = -12;
        int[][] before = copy(b.grid);
        b.refillFromGrid();
        for (int r = 1; r <= 4; r++) {
            for (int c = 1; c <= 4; c++) {
                // Zero and negative cells, the hole and items set above, must stay as they were,
                // while tiles only need to stay positive.
                if (before[r][c] <= 0) {
                    assertEquals(before[r][c], b.grid[r][c]);
                } else {
                    assertTrue(b.grid[r][c] > 0);
                }
            }
        }
        assertNotEquals(-1, b.findConnectablePair());
    }
}
