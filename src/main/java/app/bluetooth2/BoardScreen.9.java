/*
 * Runs one board of a tile-linking game. It applies item effects that clear a cross, a row, a
 * column, part of a line, a 3x3 block or a single cell. It finds and animates an automatic pair
 * match, draws the link between two cells before removing them, and sets up a new board. Grid
 * size, the tile grid and gravityMode are static and shared. The pair found by FlowBoard.findHint
 * is passed back through FlowBoard's static coordinates. Keys and the network link live in
 * GameCanvas. In game mode 12 the host sends item use, auto matches and the starting grid to its
 * peer as BoardCodec entries.
 */
package app.bluetooth2;

import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.core.media.ResManager;
import app.core.res.ResourceLoader;
import app.core.text.TextKit;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one board. Grid dimensions, tileGrid, gravityMode and the player fields are
 * static, so every instance shares and overwrites them.
 */
public final class BoardScreen {
    private GameCanvas canvas;
    /**
     * Number of playable columns. Loops in this class reach playable cells at indices
     * 1..columnCount, never 0.
     */
    private static int columnCount = 0;
    private static int rowCount = 0;
    /**
     * Set to the current grid size by clearPair each time a pair is removed.
     */
    private static int lastColumnCount = 0;
    private static int lastRowCount = 0;
    public static ResourceLoader loader;
    /**
     * Tile grid that only isLeftColumnEmpty reads here, with the same 1-based playable indices as
     * board.cells.
     */
    private static int[][] tileGrid = null;
    private static int auxState = 0;
    /**
     * Picks a scan order in rebalanceTiles through gravityMode - 1, so values 1 to 5 select a
     * case. Value 0, which initBoard sets for board type 2, selects none.
     */
    private static int gravityMode = 0;
    private int firstX = -1;
    private int firstY = -1;
    private int secondX = -1;
    private int secondY = -1;
    /**
     * Pair cells packed by autoMatch as x | y << 7. A value of -1 means there is no cell.
     */
    private int firstPacked = -1;
    private int secondPacked = -1;
    private int pathResult = -1;
    private int hintStep = 0;
    private int hintIndex = 0;
    /**
     * Raised by 24 per time item and capped at 0, so it stays zero or negative.
     */
    private int timeBarOffset = 0;
    private int bonusValue = 0;
    /**
     * Set when an item is used with limited keys and none left, except in game mode 10.
     */
    public static boolean keyShortage = false;
    private FlowBoard board = null;
    private static int activePlayer = 0;
    private static int playerPhase = 0;
    /**
     * Off-screen 320x240 image made only on a full reset. Its size is copied into bufferWidth and
     * bufferHeight.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferWidth = 0;
    public static int bufferHeight = 0;
    private int boardOriginX = 0;
    private int boardOriginY = 0;
    private int popupX = -1;
    private int popupY = -1;
    private int animFrame = 0;
    private int cursorRow = 0;
    private int cursorCol = 0;
    private int selFirstX = -1;
    private int selFirstY = -1;
    private int selSecondX = -1;
    private int selSecondY = -1;
    private int elapsedTicks = 0;
    public Image overlayImage = null;
    int selectedIndex = -1;
    public BoardCodec codec;
    private int[][] tileMarks = null;
    public int primaryCount = 0;
    public int secondaryCount = 0;
    public Image frameImage;
    private boolean pathVisible = false;
    private boolean freezeActive = false;
    private boolean autoMatchActive = false;
    /**
     * Running count of occupied cells during rebalanceTiles, put back to 0 after every shuffle.
     */
    private int tileCount = 0;
    /**
     * Last empty cell met in the rebalanceTiles scan. It receives the extra tile when the count is
     * odd.
     */
    private int emptyRow = -1;
    private int emptyCol = -1;
    private boolean[][] visited;
    /**
     * Cells of the last pair autoMatch linked, kept after the FlowBoard statics are reset.
     */
    private int lastFirstX = -1;
    private int lastSecondX = -1;
    private int lastFirstY = -1;
    private int lastSecondY = -1;
    /**
     * Per-row empty-cell counter used by isLeftColumnEmpty. emptyRowCount is added to there and
     * never reset in this class.
     */
    private int emptyCellsInRow = 0;
    private int emptyRowCount = 0;
    public static int[][] levelTable;
    public boolean isHost;

    /**
     * Uses an item on cell (row, col) and spends one key. Cells are cleared in board.cells and
     * tileMarks together. The round then ends if the board is empty; otherwise the board is
     * reshuffled and the state moves to 74 for manual use or 51 for other use.
     */
    private void applyItem(int itemCode, int row, int col, boolean manual) {
        // && binds tighter than ||, so manual use always sends the type 9 item entry, and other
        // use sends it only from the host in mode 12. The send comes before the key check, so the
        // peer hears of the item even when no key is left.
        if (isHost && GameCanvas.gameMode == 12 || manual) {
            String message = BoardCodec.buildTypedEntry("",
                    BoardCodec.itemToString(new StringBuffer().append(itemCode).append("").toString(), row, col), 9);
            GameCanvas.network.send(message);
        }
        hintStep = 0;
        hintIndex = -1;
        // item codes arrive negated
        int itemType = -itemCode;
        // The effect happens only if a key is left. With unlimited keys the count refills to 99
        // when it reaches zero, so 1 becomes 0 and then 99.
        if (GameCanvas.keyCount > 0) {
            GameCanvas.keyCount--;
            if (!GameCanvas.keysLimited && GameCanvas.keyCount == 0) {
                GameCanvas.keyCount = 99;
            }
            // Progress is saved before the switch, so the spent key is stored even for type 0 or
            // an unknown type, which change nothing.
            saveProgress();
            switch (itemType) {
                case 0:
                    return;
                case 1:
                    // The two loops together cover every r and c, so the whole of row `row` and
                    // the whole of column `col` are cleared, in a cross.
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < columnCount; c++) {
                            board.cells[row][c + 1] = 0;
                            board.cells[r + 1][col] = 0;
                            tileMarks[row][c + 1] = 0;
                            tileMarks[r + 1][col] = 0;
                        }
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    // If the item empties the board, the round ends here, with no reshuffle, no
                    // network message and no state change.
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        // The host in mode 12 also sends a type 3 entry carrying 0. autoMatch
                        // sends the same type carrying 1.
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 2:
                    // Clears all of row `row`, columns 1..columnCount.
                    for (int c = 0; c < columnCount; c++) {
                        board.cells[row][c + 1] = 0;
                        tileMarks[row][c + 1] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 3:
                    // Clears all of column `col`, rows 1..rowCount.
                    for (int r = 0; r < rowCount; r++) {
                        board.cells[r + 1][col] = 0;
                        tileMarks[r + 1][col] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 4:
                    // Clears column `col` from `row` up to row 1 inclusive. For row 4 that is rows
                    // 4, 3, 2 and 1.
                    for (int r = row; r > 0; r--) {
                        board.cells[r][col] = 0;
                        tileMarks[r][col] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 5:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    // Clears column `col` from `row` down to rowCount inclusive.
                    for (int r = row; r < rowCount + 1; r++) {
                        board.cells[r][col] = 0;
                        tileMarks[r][col] = 0;
                    }
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 6:
                    // Clears row `row` from `col` left to column 1 inclusive.
                    for (int c = col; c > 0; c--) {
                        board.cells[row][c] = 0;
                        tileMarks[row][c] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 7:
                    // Clears row `row` from `col` right to columnCount inclusive.
                    for (int c = col; c < columnCount + 1; c++) {
                        board.cells[row][c] = 0;
                        tileMarks[row][c] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 8:
                    // clears the 3x3 block around the cell
                    for (int r = row - 1; r < row + 2; r++) {
                        // Indices run from row-1 to row+1 and from col-1 to col+1. An edge cell
                        // therefore also writes index 0 or count+1, so both arrays need an index
                        // on each side of the cell.
                        for (int c = col - 1; c < col + 2; c++) {
                            board.cells[r][c] = 0;
                            tileMarks[r][c] = 0;
                        }
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.gameMode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.send(message);
                        }
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 9:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    // Removes only the item tile, then autoMatch runs with fromItem true. No
                    // second key is charged, and autoMatch chooses the next state.
                    tileMarks[row][col] = 0;
                    board.cells[row][col] = 0;
                    autoMatch(true);
                    return;
                case 10:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    board.cells[row][col] = 0;
                    tileMarks[row][col] = 0;
                    autoMatch(true);
                    // Same as type 9, but also raises autoMatchActive.
                    autoMatchActive = true;
                    return;
                case 11:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    tileMarks[row][col] = 0;
                    board.cells[row][col] = 0;
                    // Removes the item tile and sets freezeActive. There is no board-cleared check
                    // and no reshuffle.
                    freezeActive = true;
                    if (manual) {
                        setState(74);
                        return;
                    }
                    setState(51);
                    return;
                case 12:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    tileMarks[row][col] = 0;
                    board.cells[row][col] = 0;
                    // Worked example: -30 becomes -6, while -10 becomes 14 and is then capped to
                    // 0.
                    timeBarOffset += 24;
                    if (timeBarOffset > 0) {
                        timeBarOffset = 0;
                    }
                    if (manual) {
                        setState(74);
                        return;
                    }
                    setState(51);
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached when keyCount is 0 or below. With limited keys it shows dialog type 2 through
        // state 20. With unlimited keys nothing at all happens.
        if (GameCanvas.keysLimited) {
            System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
            GameCanvas.dialogType = 2;
            setState(20);
            keyShortage = GameCanvas.gameMode != 10;
        }
    }

    /**
     * Only in modes 9, 21 and 12 does this count occupied cells, record one empty cell, make the
     * tile count even and shuffle. Other modes leave the board as it is.
     */
    private void rebalanceTiles() {
        // Reallocated on every call. Java fills a new boolean array with false, so the loop that
        // follows sets nothing new.
        visited = new boolean[rowCount + 2][columnCount + 2];
        for (int r = 1; r < rowCount + 1; r++) {
            for (int c = 1; c < columnCount + 1; c++) {
                visited[r][c] = false;
            }
        }
        if (GameCanvas.gameMode == 9 || GameCanvas.gameMode == 21 || GameCanvas.gameMode == 12) {
            // The cases differ only in scan order, which decides which empty cell is recorded
            // last. Case 0 forward ends on the bottom-most row's right-most empty cell.
            // gravityMode 0 counts nothing, so tileCount stays 0 and the board is simply shuffled.
            switch (gravityMode - 1) {
                case 0:
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < columnCount; c++) {
                            if (board.cells[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.cells[r + 1][c + 1] == 0) {
                                emptyRow = r + 1;
                                emptyCol = c + 1;
                            }
                        }
                    }
                    break;
                case 1:
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < columnCount; c++) {
                            if (board.cells[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.cells[r + 1][c + 1] == 0) {
                                emptyRow = r + 1;
                                emptyCol = c + 1;
                            }
                        }
                    }
                    break;
                case 2:
                    // Scans by column from the bottom-right, so the recorded empty cell is the
                    // top-most one in the left-most column that has any.
                    for (int c = columnCount; c > 0; c--) {
                        for (int r = rowCount; r > 0; r--) {
                            if (board.cells[r][c] > 0) {
                                tileCount++;
                            } else if (board.cells[r][c] == 0) {
                                emptyRow = r;
                                emptyCol = c;
                            }
                        }
                    }
                    break;
                case 3:
                    // Scans by row from the bottom-right, so the recorded empty cell is the
                    // left-most one in the top-most row that has any.
                    for (int r = rowCount; r > 0; r--) {
                        for (int c = columnCount; c > 0; c--) {
                            if (board.cells[r][c] > 0) {
                                tileCount++;
                            } else if (board.cells[r][c] == 0) {
                                emptyRow = r;
                                emptyCol = c;
                            }
                        }
                    }
                    break;
                case 4:
                    for (int r = 0; r < rowCount; r++) {
                        for (int c = 0; c < columnCount; c++) {
                            if (board.cells[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.cells[r + 1][c + 1] == 0) {
                                emptyRow = r + 1;
                                emptyCol = c + 1;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // an odd tile count gets one extra tile so every tile can still be paired
            if (tileCount % 2 == 0) {
                board.shuffle();
                tileCount = 0;
            } else {
                // For example, 9 tiles left is odd, so the recorded empty cell gets tile value 1,
                // making 10 tiles before the shuffle.
                board.cells[emptyRow][emptyCol] = 1;
                board.shuffle();
                tileCount = 0;
            }
        }
        // Builds a type 1 entry from the reshuffled grid.
        if (GameCanvas.gameMode == 12) {
            BoardCodec.buildTypedEntry("", BoardCodec.gridToString(board.cells), 1);
        }
    }

    /**
     * Asks FlowBoard for a linkable pair, checks its path and, on success, starts the link
     * animation and moves to state 62. A key is charged only when the player asked directly, since
     * item use has already paid in applyItem.
     */
    private void autoMatch(boolean fromItem) {
        // -1 means no pair exists. The state becomes 51 after an item and 50 after a direct
        // request.
        if (board.findHint() == -1) {
            if (fromItem) {
                setState(51);
                return;
            }
            setState(50);
            return;
        }
        if (!fromItem) {
            GameCanvas.keyCount--;
            if (!GameCanvas.keysLimited && GameCanvas.keyCount == 0) {
                GameCanvas.keyCount = 99;
            }
            saveProgress();
        }
        // findHint leaves the pair in FlowBoard's static fields, and they are copied here before
        // being reset.
        firstX = FlowBoard.firstX;
        firstY = FlowBoard.firstY;
        secondX = FlowBoard.secondX;
        secondY = FlowBoard.secondY;
        // cells are packed as x | y << 7
        firstPacked = firstX | firstY << 7;
        secondPacked = secondX | secondY << 7;
        // An unset x keeps the packed value at -1, because -1 | y << 7 is -1 for any y.
        if (firstPacked != -1 && secondPacked != -1) {
            // Unpacking needs x and y in 0..127. For example, x 3 and y 5 pack to 643; 643 & 0x7f
            // gives 3 and 643 >> 7 gives 5.
            pathResult = board.findPath(firstPacked & 0x7f, firstPacked >> 7 & 0x7f, secondPacked & 0x7f,
                    secondPacked >> 7 & 0x7f);
            // With no path, both the static and the local copies are cleared, so neither keeps the
            // pair. The state is not changed.
            if (pathResult == -1) {
                FlowBoard.firstX = -1;
                FlowBoard.firstY = -1;
                FlowBoard.secondX = -1;
                FlowBoard.secondY = -1;
                firstX = -1;
                firstY = -1;
                secondX = -1;
                secondY = -1;
                firstPacked = -1;
                secondPacked = -1;
                return;
            }
            // The static coordinates are reset even on success. The local fields keep the pair for
            // the popup and the animation.
            FlowBoard.firstX = -1;
            FlowBoard.firstY = -1;
            FlowBoard.secondX = -1;
            FlowBoard.secondY = -1;
            hintStep = 0;
            hintIndex = -1;
            bonusValue -= 4;
            // A cell is 25 by 30 pixels. With secondX 2 and boardOriginX 10, popupX is 50 + 10 -
            // 12 = 48; 48 - 70 is below 0, so it becomes 75.
            popupX = secondX * 25 + boardOriginX - 12;
            popupY = secondY * 30 + boardOriginY - 15;
            if (popupX - 70 < 0) {
                popupX = 75;
            }
            int height;
            // Mode 10 clamps against a fixed height of 320, and other modes against the buffer
            // height.
            if (GameCanvas.gameMode == 10) {
                height = 320;
            } else {
                height = bufferHeight;
            }
            // With height 240, any popupY of 207 or more becomes 240 - 33 - 30 = 177.
            if (popupY + 33 >= height) {
                popupY = height - 33 - 30;
            }
            lastFirstX = firstX;
            lastFirstY = firstY;
            lastSecondX = secondX;
            lastSecondY = secondY;
            startLinkAnimation();
            // Nests three entries: type 12 for the first cell, type 13 for the second, then type 3
            // carrying 1.
            if (GameCanvas.gameMode == 12 && isHost) {
                String message = BoardCodec.buildTypedEntry(
                        BoardCodec.buildTypedEntry(
                                BoardCodec.buildTypedEntry("", BoardCodec.pairToString(firstX, firstY), 12),
                                BoardCodec.pairToString(secondX, secondY), 13),
                        BoardCodec.intToString(1), 3);
                GameCanvas.network.send(message);
            }
            setState(62);
        }
    }

    /**
     * Returns true when no playable cell holds a positive value, so zero and negative values count
     * as empty. The scan goes column by column and stops at the first tile.
     */
    private boolean isBoardCleared() {
        for (int c = 0; c < columnCount; c++) {
            for (int r = 0; r < rowCount; r++) {
                if (board.cells[r + 1][c + 1] > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws the link between two cells using pathCode, then removes the pair through clearPair.
     * The centre of cell (x, y) is origin + ((x-1)*25 + 12, (y-1)*30 + 15); cell (2, 3) has its
     * centre at origin + (37, 75).
     */
    private void drawLinkPath(Graphics graphics, int startX, int startY, int endX, int endY, int bendA, int pathCode,
            int bendB) {
        // If either x is -1, nothing is drawn and nothing is cleared.
        if (startX != -1 && endX != -1) {
            int originX = this.boardOriginX;
            int originY = this.boardOriginY;
            // Code 0 means a straight line between the two centres.
            if (pathCode == 0) {
                drawLinkSegment(graphics, originX + (startX - 1) * 25 + 12, originY + (startY - 1) * 30 + 15,
                        originX + (endX - 1) * 25 + 12, originY + (endY - 1) * 30 + 15);
                clearPair(startX, startY, endX, endY);
                return;
            }
            // Low bits 1 mean a corner at x = pathCode >> 2 & 0x3ff and y = pathCode >> 12 &
            // 0x3ff. Lines run to it from bendA and from bendB, each packed as x | y << 7.
            if ((pathCode & 3) == 1) {
                drawLinkSegment(graphics, originX + ((bendA & 0x7f) - 1) * 25 + 12,
                        originY + ((bendA >> 7 & 0x7f) - 1) * 30 + 15,
                        originX + ((pathCode >> 2 & 0x3ff) - 1) * 25 + 12,
                        originY + ((pathCode >> 12 & 0x3ff) - 1) * 30 + 15);
                drawLinkSegment(graphics, originX + ((bendB & 0x7f) - 1) * 25 + 12,
                        originY + ((bendB >> 7 & 0x7f) - 1) * 30 + 15,
                        originX + ((pathCode >> 2 & 0x3ff) - 1) * 25 + 12,
                        originY + ((pathCode >> 12 & 0x3ff) - 1) * 30 + 15);
                clearPair(startX, startY, endX, endY);
                return;
            }
            // Low bits 2 mean pathCode >> 2 is a column. A horizontal line runs from each end to
            // that column, joined by a vertical line.
            if ((pathCode & 3) == 2) {
                drawLinkSegment(graphics, originX + (startX - 1) * 25 + 12, originY + (startY - 1) * 30 + 15,
                        originX + ((pathCode >> 2) - 1) * 25 + 12, originY + (startY - 1) * 30 + 15);
                drawLinkSegment(graphics, originX + (endX - 1) * 25 + 12, originY + (endY - 1) * 30 + 15,
                        originX + ((pathCode >> 2) - 1) * 25 + 12, originY + (endY - 1) * 30 + 15);
                drawLinkSegment(graphics, originX + ((pathCode >> 2) - 1) * 25 + 12, originY + (startY - 1) * 30 + 15,
                        originX + ((pathCode >> 2) - 1) * 25 + 12, originY + (endY - 1) * 30 + 15);
                clearPair(startX, startY, endX, endY);
                return;
            }
            // Low bits 3 mean pathCode >> 2 is a row. A vertical line runs from each end to that
            // row, joined by a horizontal line.
            if ((pathCode & 3) == 3) {
                drawLinkSegment(graphics, originX + (startX - 1) * 25 + 12, originY + (startY - 1) * 30 + 15,
                        originX + (startX - 1) * 25 + 12, originY + ((pathCode >> 2) - 1) * 30 + 15);
                drawLinkSegment(graphics, originX + (endX - 1) * 25 + 12, originY + (endY - 1) * 30 + 15,
                        originX + (endX - 1) * 25 + 12, originY + ((pathCode >> 2) - 1) * 30 + 15);
                drawLinkSegment(graphics, originX + (startX - 1) * 25 + 12, originY + ((pathCode >> 2) - 1) * 30 + 15,
                        originX + (endX - 1) * 25 + 12, originY + ((pathCode >> 2) - 1) * 30 + 15);
                clearPair(startX, startY, endX, endY);
                return;
            }
            // A nonzero code with low bits 0, such as 4, draws nothing and leaves the pair on the
            // board.
            return;
        }
    }

    /**
     * Zeroes both cells with the x argument as the first index, then records the current grid
     * size.
     */
    private void clearPair(int x1, int y1, int x2, int y2) {
        board.cells[x1][y1] = 0;
        board.cells[x2][y2] = 0;
        lastRowCount = rowCount;
        lastColumnCount = columnCount;
    }

    /**
     * Returns true when column 1 of tileGrid is empty in every row. Before that, it adds one to
     * emptyRowCount for each row that is fully empty.
     */
    private boolean isLeftColumnEmpty() {
        for (int r = 0; r < rowCount; r++) {
            emptyCellsInRow = 0;
            for (int c = 0; c < columnCount; c++) {
                if (tileGrid[r + 1][c + 1] == 0) {
                    emptyCellsInRow++;
                }
                // The counter reaches columnCount only at the last column of a fully empty row.
                // With 4 columns, a row of four zeros adds exactly 1.
                if (emptyCellsInRow == columnCount) {
                    emptyRowCount++;
                }
            }
        }
        for (int r = 0; r < rowCount; r++) {
            if (tileGrid[r + 1][1] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills a 3-pixel-thick bar between two points, reaching 3 pixels past the larger end.
     */
    private static void drawLinkSegment(Graphics graphics, int x1, int y1, int x2, int y2) {
        int minX = x1 > x2 ? x2 : x1;
        int minY = y1 > y2 ? y2 : y1;
        // maxX is whichever of x1 and x2 was not taken as the minimum. Equal values give the same
        // number.
        int maxX = minX == x2 ? x1 : x2;
        int maxY = minY == y2 ? y1 : y2;
        // A vertical bar is 3 wide and maxY - minY + 3 tall. A zero-length segment fails the loop
        // test and draws nothing.
        if (x1 == x2) {
            graphics.setColor(255, 255, 255);
            graphics.setColor(16711731);
            for (int step = minY; step < maxY; step += 7) {
                graphics.fillRect(minX, minY, 3, maxY - minY + 3);
            }
            return;
        }
        // 16711731 is the packed RGB int 0xFF0033 given to setColor.
        graphics.setColor(16711731);
        for (int step = minX; step < maxX; step += 7) {
            graphics.fillRect(minX, minY, maxX - minX + 3, 3);
        }
    }

    /**
     * Stops music, clears the selection, and on a full reset makes the off-screen buffer. It then
     * builds the board for GameCanvas.boardType and resumes or prepares text according to the
     * canvas pause state.
     */
    protected final void initBoard(boolean fullReset) {
        ResManager.player.stop();
        GameCanvas.musicPlayer.stop();
        selFirstX = -1;
        selFirstY = -1;
        selSecondY = -1;
        selSecondX = -1;
        pathVisible = false;
        if (fullReset) {
            GameCanvas.effectPlayer.stop();
            // The buffer is made only on a full reset, and later calls reuse it.
            bufferImage = Image.createImage(320, 240);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(TextKit.font);
            bufferWidth = bufferImage.getWidth();
            bufferHeight = bufferImage.getHeight();
        }
        playerPhase = 0;
        activePlayer = 0;
        elapsedTicks = 0;
        animFrame = 0;
        this.canvas.frameTick = 0;
        // Every board type runs resetGrid, generateTiles and layoutBoard in that order.
        switch (GameCanvas.boardType) {
            case 0:
                resetGrid();
                generateTiles();
                layoutBoard();
                // Type 0 enters state 7 only on a full reset. Type 1 always does.
                if (fullReset) {
                    setState(7);
                }
                break;
            case 1:
                resetGrid();
                generateTiles();
                layoutBoard();
                setState(7);
                break;
            case 2:
                resetGrid();
                generateTiles();
                layoutBoard();
                gravityMode = 0;
                // The codec takes rowCount and columnCount as they stand after layout.
                codec = new BoardCodec(rowCount, columnCount);
                if (GameCanvas.gameMode == 12) {
                    // The host is player 0, sends the grid as a type 0 entry and starts. The guest
                    // becomes player 1 and does not change state here.
                    if (isHost) {
                        activePlayer = 0;
                        playerPhase = 0;
                        cursorRow = 0;
                        cursorCol = 1;
                        String message = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(board.cells), 0);
                        GameCanvas.network.send(message);
                        setState(7);
                        break;
                    }
                    activePlayer = 1;
                    playerPhase = 0;
                    cursorRow = 0;
                    cursorCol = 0;
                }
                break;
            case 3:
                resetGrid();
                generateTiles();
                layoutBoard();
                // The tutorial starts with the cursor on the last row.
                cursorRow = rowCount - 1;
                startTutorial();
                setState(7);
                break;
            default:
                break;
        }
        // Pause state 5 resumes the game and 0 prepares text. Any other value does neither.
        if (this.canvas.pauseState == 5) {
            this.canvas.resumeGame();
            return;
        }
        if (this.canvas.pauseState == 0) {
            TextKit.prepare(0, 3);
        }
    }
}
