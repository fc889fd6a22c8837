/*
 * Models a pair-matching board as a (rows+2) x (cols+2) int grid: positive values are colours, 0
 * is empty and negative values are kept in place by refillFromGrid, while the border cells are not
 * written by any layout here. Boards are filled from a level bitmask, from the current grid, or
 * from a colour pool drawn at random, and colorPool and colorSeq are shared scratch space for
 * those layouts and both shuffles. findMove tests whether two equal cells link by a straight line
 * or a path with one or two bends through non-positive cells, and findConnectablePair runs it over
 * every pair of cells. fillLevel and refillFromGrid reshuffle until such a pair exists.
 */
package app.imagekit;

import app.bluetooth2.GameCanvas;

/**
 * Pair-matching puzzle model: level layouts, random or paired colour layouts,
 * the shuffles and the search for connectable same-colour pairs. The grid has
 * a one-cell border around the rows x cols playable cells.
 */
public final class FlowBoard {
    public int[][] grid;
    public int rows;
    public int cols;
    /**
     * Colour bound for fillLevel and refillFromGrid, which wrap to 1 once the next colour reaches
     * it; it stays 0 until randomColorLayout or pairedColorLayout sets it.
     */
    private int colorCount;
    /**
     * Scratch arrays of rows*cols slots: colorPool holds values still to draw, with 0 meaning
     * taken, and colorSeq receives them in drawn order before they go back to the grid.
     */
    private int[] colorSeq;
    private int[] colorPool;
    public int filledCount;
    public int level;
    /**
     * First two connectable cells found by findConnectablePair().
     */
    public static int firstRow = -1;
    public static int firstCol = -1;
    public static int secondRow = -1;
    public static int secondCol = -1;
    /**
     * One row per level, indexed by level-1; bit c of entry r decides whether cell (r+1, c+1) gets
     * a colour in fillLevel, so level must lie between 1 and the number of rows here.
     */
    private final int[][] levelMasks;
    /**
     * Second pair from findConnectablePair whose rows differ from both rows of the first pair, or
     * -1 when there is none.
     */
    public int conflictRow;
    public int conflictCol;
    public int conflictPairRow;
    public int conflictPairCol;

    public FlowBoard(int rows, int cols) {
        this.colorCount = 0;
        this.levelMasks = new int[][]{{63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63}, {511, 511, 511, 511, 511, 511, 511}};
        this.conflictRow = -1;
        this.conflictCol = -1;
        this.conflictPairRow = -1;
        this.conflictPairCol = -1;
        this.rows = rows;
        this.cols = cols;
        this.grid = new int[rows + 2][this.cols + 2];
        this.allocateGrid();
        this.colorSeq = new int[rows * this.cols];
        this.colorPool = new int[rows * this.cols];
        this.filledCount = rows * cols;
    }

    /**
     * (Re)allocate every row of the pair-matching grid at the current dimensions.
     */
    private void allocateGrid() {
        for (int r = 0; r < this.rows + 2; ++r) {
            this.grid[r] = new int[this.cols + 2];
        }
    }

    /**
     * Fill the board with the fixed level layout for the current level: a mask bit of 0 gives an empty cell,
     * else colours are assigned in pairs; shuffles until a connectable pair exists.
     */
    public final void fillLevel() {
        int color = 1;
        int pairCount = 0;
        this.filledCount = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                if ((this.levelMasks[this.level - 1][r] >> c & 1) == 0) {
                    this.setCell(r + 1, c + 1, 0);
                } else {
                    ++this.filledCount;
                    this.grid[r + 1][c + 1] = color;
                    ++pairCount;
                    // Two filled cells in a row in scan order share a colour: with colorCount 3
                    // the cells read 1,1,2,2,1,1, and with colorCount 2 or less every filled cell
                    // gets 1.
                    if (pairCount >= 2) {
                        pairCount = 0;
                        ++color;
                        if (color >= this.colorCount) {
                            color = 1;
                        }
                    }
                }
            }
        }
        // The shuffle repeats with no retry limit until findConnectablePair reports a pair.
        do {
            this.shuffleNonZero();
        } while (this.findConnectablePair() == -1);
    }

    /**
     * Refill the board keeping the non-positive cells; shuffles until a connectable pair exists.
     */
    public final void refillFromGrid() {
        int color = 1;
        int pairCount = 0;
        this.filledCount = 0;
        for (int r = 0; r < this.rows; ++r) {
            for (int c = 0; c < this.cols; ++c) {
                // Empty and negative cells are written back unchanged; only positive cells are
                // recoloured in pairs.
                if (this.grid[r + 1][c + 1] <= 0) {
                    this.setCell(r + 1, c + 1, this.grid[r + 1][c + 1]);
                } else {
                    ++this.filledCount;
                    this.grid[r + 1][c + 1] = color;
                    ++pairCount;
                    if (pairCount >= 2) {
                        pairCount = 0;
                        ++color;
                        if (color >= this.colorCount) {
                            color = 1;
                        }
                    }
                }
            }
        }
        do {
            // shuffleFilled moves only positive values, so negative cells stay put, unlike
            // shuffleNonZero in fillLevel.
            this.shuffleFilled();
        } while (this.findConnectablePair() == -1);
    }

    /**
     * Fills every playable cell from a pool that counts up from -10, so a pool of more than eleven
     * slots holds -10..-1, a single 0, then 1..colors repeating. Draws skip 0 slots, so that 0 is
     * never drawn.
     */
    public final void randomColorLayout(int colors) {
        this.colorCount = colors;
        int value = -10;
        for (int i = 0; i < this.colorPool.length; ++i) {
            this.colorPool[i] = value;
            if (++value > colors) {
                value = 1;
            }
        }
        // Random slots are picked until one is non-zero and then cleared; the loop stops ten short
        // and the leftovers are swept into the tail in pool order, which spares the final draws
        // that would mostly hit cleared slots.
        for (int i = 0; i < this.colorSeq.length - 10; ++i) {
            int index;
            for (index = GameCanvas.randomInt(0, this.colorPool.length - 1); this.colorPool[index] == 0; index = GameCanvas.randomInt(0, this.colorPool.length - 1)) {
            }
            this.colorSeq[i] = this.colorPool[index];
            this.colorPool[index] = 0;
        }
        // Math.max keeps k at 0 on boards of ten cells or fewer, where the random loop does not
        // run and the pool is copied in order. On larger boards the pool's 0 is not copied, so
        // this method never writes the last slot of colorSeq.
        int k = Math.max(0, this.colorSeq.length - 10);
        for (int i = 0; i < this.colorPool.length; ++i) {
            if (this.colorPool[i] != 0) {
                this.colorSeq[k] = this.colorPool[i];
                this.colorPool[i] = 0;
                ++k;
            }
        }
        int idx = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                // Clearing each slot as it is placed leaves colorSeq zeroed for the next draw.
                this.grid[r][c] = this.colorSeq[idx];
                this.colorSeq[idx] = 0;
                ++idx;
            }
        }
    }

    /**
     * Fill the board with colours in matching pairs, placed in random order.
     */
    public final void pairedColorLayout(int colors) {
        this.colorCount = colors;
        int value = 1;
        // Each step writes one colour into two slots, so rows*cols needs to be even; with colors 3
        // the pool reads 1,1,2,2,3,3,1,1.
        for (int i = 0; i < this.colorPool.length; i += 2) {
            if (i <= this.colorPool.length) {
                this.colorPool[i] = value;
                this.colorPool[i + 1] = value;
                if (++value > colors) {
                    value = 1;
                }
            }
        }
        for (int i = 0; i < this.colorSeq.length - 10; ++i) {
            int index;
            for (index = GameCanvas.randomInt(0, this.colorPool.length - 1); this.colorPool[index] == 0; index = GameCanvas.randomInt(0, this.colorPool.length - 1)) {
            }
            this.colorSeq[i] = this.colorPool[index];
            this.colorPool[index] = 0;
        }
        // Without the Math.max used in randomColorLayout, this offset needs a board of at least
        // ten cells.
        int k = this.colorSeq.length - 10;
        for (int i = 0; i < this.colorPool.length; ++i) {
            if (this.colorPool[i] != 0) {
                this.colorSeq[k] = this.colorPool[i];
                this.colorPool[i] = 0;
                ++k;
            }
        }
        int idx = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                this.grid[r][c] = this.colorSeq[idx];
                this.colorSeq[idx] = 0;
                ++idx;
            }
        }
    }

    /**
     * Shuffle the positive cells in place; all other cells stay.
     */
    private void shuffleFilled() {
        // Both scratch arrays are cleared first because 0 marks a used slot in the draw loop.
        for (int i = 0; i < this.colorPool.length; ++i) {
            this.colorPool[i] = 0;
        }
        for (int i = 0; i < this.colorSeq.length; ++i) {
            this.colorSeq[i] = 0;
        }
        int count = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                if (this.grid[r][c] > 0) {
                    this.colorPool[count] = this.grid[r][c];
                    ++count;
                }
            }
        }
        // Only the first count slots are drawn, each once; with no positive cells count is 0 and
        // nothing moves.
        for (int i = 0; i < count; ++i) {
            int index;
            for (index = GameCanvas.randomInt(0, count - 1); this.colorPool[index] == 0; index = GameCanvas.randomInt(0, count - 1)) {
            }
            this.colorSeq[i] = this.colorPool[index];
            this.colorPool[index] = 0;
        }
        int k = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                // The write-back walks cells in the same order as the gather, so the values return
                // to the same cells, permuted.
                if (this.grid[r][c] > 0 && this.colorSeq[k] > 0) {
                    this.grid[r][c] = this.colorSeq[k];
                    this.colorSeq[k] = 0;
                    ++k;
                }
            }
        }
    }

    /**
     * Shuffle all non-zero cells in place; zero cells stay.
     */
    private void shuffleNonZero() {
        for (int i = 0; i < this.colorPool.length; ++i) {
            this.colorPool[i] = 0;
        }
        for (int i = 0; i < this.colorSeq.length; ++i) {
            this.colorSeq[i] = 0;
        }
        int count = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                // Negative values are gathered too and can land on cells that held colours; only 0
                // cells stay fixed.
                if (this.grid[r][c] != 0) {
                    this.colorPool[count] = this.grid[r][c];
                    ++count;
                }
            }
        }
        for (int i = 0; i < count; ++i) {
            int index;
            for (index = GameCanvas.randomInt(0, count - 1); this.colorPool[index] == 0; index = GameCanvas.randomInt(0, count - 1)) {
            }
            this.colorSeq[i] = this.colorPool[index];
            this.colorPool[index] = 0;
        }
        int k = 0;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                if (this.grid[r][c] != 0) {
                    this.grid[r][c] = this.colorSeq[k];
                    this.colorSeq[k] = 0;
                    ++k;
                }
            }
        }
    }

    /**
     * True if the two distinct cells share a row or column, hold the same non-negative value
     * and no positive cell lies between them.
     */
    private boolean canConnect(int r1, int c1, int r2, int c2) {
        // Cells between the ends may be 0 or negative; only a positive value blocks. Two 0 cells
        // pass this test, so findMove rejects 0 before calling it.
        if (r1 != r2 && c1 != c2) {
            return false;
        }
        if (r1 == r2 && c1 == c2) {
            return false;
        }
        if (this.grid[r1][c1] < 0 || this.grid[r2][c2] < 0) {
            return false;
        }
        if (this.grid[r1][c1] != this.grid[r2][c2]) {
            return false;
        }
        if (r1 == r2) {
            int lo = (c1 > c2) ? c2 : c1;
            int hi = (c1 > c2) ? c1 : c2;
            for (int c3 = lo + 1; c3 < hi; ++c3) {
                if (this.grid[r1][c3] > 0) {
                    return false;
                }
            }
        } else {
            int lo = (r1 > r2) ? r2 : r1;
            int hi = (r1 > r2) ? r1 : r2;
            for (int r3 = lo + 1; r3 < hi; ++r3) {
                if (this.grid[r3][c1] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns -1 unless the equal non-zero cells link with at most two bends. The low two bits
     * give the route: 0 straight, 1 one bend with the corner row from bit 2 and its column from
     * bit 12, 2 a row r3 (r3<<2), 3 a column c3 (c3<<2). From (1,2) to (3,4) bending at (1,4) this
     * gives 1 | 1<<2 | 4<<12 = 16389.
     */
    public final int findMove(int r1, int c1, int r2, int c2) {
        if (this.grid[r1][c1] != this.grid[r2][c2]) {
            return -1;
        }
        if (this.grid[r1][c1] == 0) {
            return -1;
        }
        if (this.canConnect(r1, c1, r2, c2)) {
            return 0;
        }
        // A corner must be empty or negative; it briefly takes the pair's colour so the equality
        // check in canConnect passes, and it is restored on both outcomes.
        int saved = this.grid[r1][c2];
        if (this.grid[r1][c2] <= 0) {
            this.grid[r1][c2] = this.grid[r1][c1];
            if (this.canConnect(r1, c2, r1, c1) && this.canConnect(r1, c2, r2, c2)) {
                this.grid[r1][c2] = saved;
                return 0x1 | r1 << 2 | c2 << 12;
            }
            this.grid[r1][c2] = saved;
        }
        saved = this.grid[r2][c1];
        if (this.grid[r2][c1] <= 0) {
            this.grid[r2][c1] = this.grid[r1][c1];
            if (this.canConnect(r2, c1, r1, c1) && this.canConnect(r2, c1, r2, c2)) {
                this.grid[r2][c1] = saved;
                return 0x1 | r2 << 2 | c1 << 12;
            }
            this.grid[r2][c1] = saved;
        }
        // Rows 0 and rows+1 are border rows that no layout writes, so a route may run outside the
        // playable cells.
        for (int r3 = 0; r3 < this.rows + 2; ++r3) {
            if (this.grid[r3][c1] <= 0 && this.grid[r3][c2] <= 0) {
                int savedFirst = this.grid[r3][c1];
                int savedSecond = this.grid[r3][c2];
                this.grid[r3][c1] = this.grid[r1][c1];
                this.grid[r3][c2] = this.grid[r1][c1];
                if (this.canConnect(r3, c1, r3, c2) && this.canConnect(r3, c1, r1, c1) && this.canConnect(r3, c2, r2, c2)) {
                    this.grid[r3][c1] = savedFirst;
                    this.grid[r3][c2] = savedSecond;
                    return 0x2 | r3 << 2;
                }
                this.grid[r3][c1] = savedFirst;
                this.grid[r3][c2] = savedSecond;
            }
        }
        // The same two-bend test along a column, again including the border columns.
        for (int c3 = 0; c3 < this.cols + 2; ++c3) {
            saved = this.grid[r1][c3];
            int savedSecond = this.grid[r2][c3];
            if (this.grid[r1][c3] <= 0 && this.grid[r2][c3] <= 0) {
                this.grid[r1][c3] = this.grid[r1][c1];
                this.grid[r2][c3] = this.grid[r1][c1];
                if (this.canConnect(r1, c3, r2, c3) && this.canConnect(r1, c3, r1, c1) && this.canConnect(r2, c3, r2, c2)) {
                    this.grid[r1][c3] = saved;
                    this.grid[r2][c3] = savedSecond;
                    return 0x3 | c3 << 2;
                }
                this.grid[r1][c3] = saved;
                this.grid[r2][c3] = savedSecond;
            }
        }
        return -1;
    }

    /**
     * Solvability check: returns the packed coordinates of the last connectable pair found,
     * or -1 if there is none. The first pair found is kept in the static fields, a later one on other rows
     * in the conflict fields.
     */
    public final int findConnectablePair() {
        // Clearing all eight fields first leaves them all at -1 when no pair exists.
        int packedPair = -1;
        FlowBoard.firstRow = -1;
        FlowBoard.firstCol = -1;
        FlowBoard.secondRow = -1;
        FlowBoard.secondCol = -1;
        this.conflictRow = this.conflictCol = this.conflictPairRow = this.conflictPairCol = -1;
        for (int r = 1; r < this.rows + 1; ++r) {
            for (int c = 1; c < this.cols + 1; ++c) {
                // Negative cells are scanned too, but findMove never links them, because every
                // route ends in a canConnect call that rejects negative values.
                if (this.grid[r][c] != 0) {
                    for (int r1 = r; r1 < this.rows + 1; ++r1) {
                        // Only later cells are tried, the rest of this row and then each later row
                        // from column 0, so each unordered pair is tested once.
                        for (int c2 = (r1 == r) ? (c + 1) : 0; c2 < this.cols + 1; ++c2) {
                            if (this.findMove(r, c, r1, c2) != -1) {
                                if (FlowBoard.firstRow == -1 && FlowBoard.firstCol == -1 && FlowBoard.secondRow == -1 && FlowBoard.secondCol == -1) {
                                    FlowBoard.firstRow = r;
                                    FlowBoard.firstCol = c;
                                    FlowBoard.secondRow = r1;
                                    FlowBoard.secondCol = c2;
                                } else if (r != FlowBoard.firstRow && r1 != FlowBoard.secondRow && this.conflictRow == -1 && this.conflictCol == -1) {
                                    this.conflictRow = r;
                                    this.conflictCol = c;
                                    this.conflictPairRow = r1;
                                    this.conflictPairCol = c2;
                                }
                                // Seven bits per coordinate keep each value below 128. Each later
                                // pair overwrites the result, so the last pair in scan order is
                                // returned: (1,2) with (1,5) gives 1 + 256 + 16384 + 10485760 =
                                // 10502401.
                                packedPair = r + (c << 7) + (r1 << 14) + (c2 << 21);
                            }
                        }
                    }
                }
            }
        }
        return packedPair;
    }

    private void setCell(int r, int c, int value) {
        this.grid[r][c] = value;
    }
}
