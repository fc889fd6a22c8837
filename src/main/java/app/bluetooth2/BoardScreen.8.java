/*
 * Manages and paints a grid of tile values surrounded by a one-cell border. resetLevel clears
 * per-round state, picks timing from the play mode, and loads the "animal" resources and then the
 * skin images. initBoardLayout sizes a FlowBoard and precomputes each cell's pixel centre for the
 * current GameCanvas.mode and level, and placeSpecialTiles scatters negative tile values into a
 * separate backupGrid. The shift methods close gaps along the path held in moveRows and colCache,
 * moving board.grid and, in some modes, backupGrid in step. paintBoard runs every frame: it
 * animates the selection and the path through per-cell offset arrays, draws each cell, and turns a
 * pending cell key into a click, so resetLevel and initBoardLayout must run before painting or
 * shifting.
 */
package app.bluetooth2;

import app.imagekit.FlowBoard;
import app.core.canvas.CanvasBase;
import app.core.resource.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    public int state;
    private FlowBoard board = null;
    /**
     * Static, so every instance shares the grid size; rows is the first array index and boardRows
     * the second, and each grid array is sized one cell larger on every side.
     */
    private static int boardRows = 0, rows = 0;
    private long startTime = 0, lastTime = 0;
    public static ResourceLoader controller;
    /**
     * Row and column of the first picked cell; -1 in both means nothing is picked, and paintBoard
     * only blinks that cell when both are set.
     */
    private int selectedX = -1, selectedY = -1;
    private int firstRow = -1, firstCol = -1;
    private int secondRow = -1, secondCol = -1;
    public static Graphics screenGraphics;
    public static int screenWidth = 0, screenHeight = 0;
    /**
     * Public static grid shared with other code; only its declaration appears here.
     */
    public static int[][] fullBoard;
    private int pendingScore = 0;
    private int animCounter = 0;
    private int slideOffset = 0, dropOffset = 0;
    /**
     * Copy of board.grid taken at the end of initBoardLayout, including the border cells.
     */
    private int[][] frameData = null;
    public int focusIndex2 = 0;
    private GameCanvas hud;
    /**
     * Number of copies of each special tile kind that placeSpecialTiles writes; entry j is paired
     * with levelOffsets[j].
     */
    private int[] levelWeights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Tile value written for kind j, always -(j+1), so kinds map to the -1..-12 range that
     * paintBoard draws as special tiles.
     */
    private int levelOffsets[] = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
    public boolean visible = true;
    /**
     * Second layer holding special tile values, rebuilt by placeSpecialTiles and moved alongside
     * board.grid by the shift methods in some modes.
     */
    private int[][] backupGrid = null;
    private int levelCount = 12;
    /**
     * In mode 10 this is set to board.grid itself, not a copy, so later writes to either name
     * change the same array.
     */
    private static int[][] boardSnapshot = null;
    private boolean finished = false;
    private int boardX = 0, boardY = 0;
    public int levelIndex2 = 0, originY = 0;
    /**
     * Cell outlined by paintBoard while aiPicked is true; both must be set (not -1) before the
     * outline is drawn.
     */
    private int aiFirstRow = -1, aiFirstCol = -1;
    private int frameInterval = 0;
    /**
     * moveRows[i] and colCache[i] are the first and second grid index of path entry i; only the
     * first pathLength2 entries are read.
     */
    private int[] moveRows = null;
    private int[] colCache = null;
    /**
     * Allocated and cleared only in mode 10.
     */
    private boolean[][] visited = null;
    private int pathLength2 = 0;

    /**
     * For each path entry, taken from last to first, every cell in row moveRows[i-1] from column
     * colCache[i-1] onward takes the value of its right neighbour. The last copy reads index
     * boardRows+1, the border cell, which is why arrays have two spare columns. Example with
     * boardRows 6 and colCache entry 2: columns 2..6 receive the values from columns 3..7.
     */
    private void shiftRowsLeft() {
        for (int i = pathLength2; i > 0; i--) {
            for (int j = colCache[i - 1]; j < boardRows + 1; j++) {
                board.grid[moveRows[i - 1]][j] = board.grid[moveRows[i - 1]][j + 1];
                // Modes 9, 21 and 12 keep backupGrid aligned with board.grid so special tiles
                // travel with the tile they sit under.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    backupGrid[moveRows[i - 1]][j] = backupGrid[moveRows[i - 1]][j + 1];
                }
            }
        }
    }

    /**
     * Same as shiftRowsLeft but along the first index: in column colCache[i-1], every cell from
     * moveRows[i-1] up to rows takes the value at the next index. The final read is the border
     * cell at rows+1. Path entries are again processed from last to first.
     */
    private void shiftColumnsUp() {
        for (int i = pathLength2; i > 0; i--) {
            for (int j = moveRows[i - 1]; j < rows + 1; j++) {
                board.grid[j][colCache[i - 1]] = board.grid[j + 1][colCache[i - 1]];
                // Here backupGrid follows only in modes 9 and 21, unlike the other two shift
                // methods, which also include mode 12.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21) {
                    backupGrid[j][colCache[i - 1]] = backupGrid[j + 1][colCache[i - 1]];
                }
            }
        }
    }

    /**
     * Walks the path front to back; in column colCache[i] each cell from moveRows[i] down to index
     * 1 takes the value from the index below it. Index 1 ends up with the border value at index 0.
     * Example: moveRows entry 3 copies [2] into [3], then [1] into [2], then [0] into [1], an
     * order that prevents a value from being copied twice.
     */
    private void shiftCellsDown() {
        for (int i = 0; i < pathLength2; i++) {
            for (int j = moveRows[i]; j > 0; j--) {
                board.grid[j][colCache[i]] = board.grid[j - 1][colCache[i]];
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    backupGrid[j][colCache[i]] = backupGrid[j - 1][colCache[i]];
                }
            }
        }
    }

    private int pendingDrops = 0;
    private static int levelIndex = 0;
    private static int bombCount = 0;
    private int fallDelay = 100;
    private int levelRise = 0;
    private int dropCount;
    private int levelPenalty = 0;
    private int animPeriod = 0;
    private int bgColor = 0;
    private int seed = 0;
    private int[][] cellX = null;
    private int[][] cellY = null;
    private int[][] flagGrid;
    private int levelBonus = 0;
    private int levelScore = 0;
    int markedIndex = -1;

    /**
     * Starts a round. Timers, drop counters, offsets and the selection are cleared, and
     * hud.roundOver is reset. It then creates and loads the resource controller before
     * loadSkinImages, which reads images from it.
     */
    private void resetLevel() {

        startTime = 0;
        lastTime = 0;
        pendingDrops = 0;
        dropOffset = 0;
        hud.roundOver = false;
        finished = false;


        // playMode 0 leaves fallDelay at its current value; any other play mode also forces
        // fallDelay to 120.
        if (hud.playMode == 0) {
            frameInterval = 15;

            levelPenalty = 2;
        } else {
            frameInterval = 20;
            fallDelay = 120;
            levelPenalty = 3;

        }
        GameCanvas.anotherSprite.reset();
        levelRise = 0;
        dropCount = 0;
        pendingScore = 0;
        animCounter = 0;
        slideOffset = 0;
        levelIndex = hud.levelNumber;

        // bombCount is gravity plus one for gravity 0..4 and picks the jitter pattern in
        // paintBoard; any other gravity keeps the previous bombCount.
        switch (hud.gravity) {
            case 0:
                bombCount = 1;
                break;
            case 1:
                bombCount = 2;
                break;
            case 2:
                bombCount = 3;
                break;
            case 3:
                bombCount = 4;
                break;
            case 4:
                bombCount = 5;
                break;
        }

        firstCol = -1;
        secondCol = -1;
        firstRow = -1;
        secondRow = -1;

        // The catch only prints the trace, so the load call below still runs on whatever
        // controller held before.
        try {
            controller = new ResourceLoader("animal", 11, 2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        controller.load();
        loadSkinImages();
    }

    /**
     * Picks the tile sheet, the per-cell background and a colour for hud.skinIndex. levelIndex2
     * and originY are the width and height of one tile in the sheet, which paintBoard uses to cut
     * tiles from a grid nine tiles wide. Example for skin 3 and tile value 11: source x is (11 %
     * 9) * 23 = 46 and y is (11 / 9) * 28 = 28. A skinIndex outside 0..4 keeps the images already
     * set.
     */
    public final void loadSkinImages() {
        focusIndex2 = this.hud.skinIndex;
        switch (focusIndex2) {
            case 0:
                levelIndex2 = 21;
                this.originY = 21;
                this.backgroundImage2 = controller.loadImage(2);
                this.background = controller.loadImage(0);
                this.bgColor = 9223668;
                break;
            case 1:
                levelIndex2 = 21;
                this.originY = 21;
                this.backgroundImage2 = controller.loadImage(7);
                this.background = controller.loadImage(8);
                this.bgColor = 16038961;
                break;
            case 2:
                levelIndex2 = 21;
                this.originY = 21;
                this.backgroundImage2 = controller.loadImage(3);
                this.background = controller.loadImage(4);
                this.bgColor = 16615832;
                break;
            case 3:
                levelIndex2 = 23;
                this.originY = 28;
                this.backgroundImage2 = controller.loadImage(9);
                this.background = controller.loadImage(10);
                this.bgColor = 7782082;
                break;
            case 4:
                levelIndex2 = 22;
                this.originY = 28;
                this.backgroundImage2 = controller.loadImage(5);
                this.background = controller.loadImage(6);
                this.bgColor = 13800471;
                break;
        }
    }

    private static int flashCount = 0;
    private static int frameCount = 0;
    private static int axisCol = 0;


    /**
     * Sets the grid size and pacing for levelIndex, allocates the bordered per-cell arrays and
     * fills a new FlowBoard. It also computes each cell's pixel centre. Only modes 9, 21, 12 and
     * 10 build a board here; other modes keep the previous board and arrays.
     */
    private void initBoardLayout() {
        if ((GameCanvas.mode == 9) ||

                (GameCanvas.mode == 21) || (GameCanvas.mode == 12)) {
            // Every level here is a 12 by 6 grid. Levels differ in seed and animPeriod, and in
            // mode 9 frameInterval shrinks by 2 per level from 20 to 6. levelCount is 12 in mode 9
            // and 10 in modes 21 and 12, which limits how many special tile kinds
            // placeSpecialTiles uses.
            switch (levelIndex) {
                case 0:
                    boardRows = 6;
                    rows = 12;
                    seed = 20;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 12;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 20;
                    }
                    break;
                case 1:
                    boardRows = 6;
                    rows = 12;
                    seed = 25;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 11;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 18;
                    }
                    break;
                case 2:
                    boardRows = 6;
                    rows = 12;
                    seed = 30;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 10;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 16;
                    }
                    break;
                case 3:
                    boardRows = 6;
                    rows = 12;
                    seed = 30;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 9;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 14;
                    }
                    break;
                case 4:
                    boardRows = 6;

                    rows = 12;

                    seed = 25;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 8;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 12;
                    }
                    break;
                case 5:
                    boardRows = 6;
                    rows = 12;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    seed = 30;
                    animPeriod = 7;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 10;
                    }
                    break;
                case 6:
                    boardRows = 6;
                    rows = 12;
                    seed = 30;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 6;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 8;
                    }
                    break;
                case 7:
                    boardRows = 6;
                    rows = 12;
                    seed = 36;
                    if (GameCanvas.mode != 9) {
                        levelCount = 10;
                    } else {
                        levelCount = 12;
                    }
                    animPeriod = 5;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 6;
                    }
                    break;
            }
            // Each array gets one border cell on every side: for a 12 by 6 grid, 14 by 8 entries,
            // with indexes 1..12 and 1..6 holding real cells.
            rotations = new int[rows + 2][boardRows + 2];
            highlights = new int[rows + 2][boardRows + 2];
            cellX = new int[rows + 2][boardRows + 2];
            cellY = new int[rows + 2][boardRows + 2];
            flagGrid = new int[rows + 2][boardRows + 2];
            int offsetX = 0;
            board = new FlowBoard(rows, boardRows);
            board.filledCount = board.rows * board.cols;
            board.pairedColorLayout(seed);

            board.level = (levelIndex + 1);

            // Centres the grid on screen, with 25 pixels per step of the first index and 30 per
            // step of the second. Example: screenWidth 360 gives boardX (360 - 300) / 2 = 30.
            boardX = (screenWidth - 25 * rows) / 2;
            boardY = (screenHeight - 30 * boardRows) / 2 + 5;
            for (int i = 0; i < this.rows + 2; i++) {
                for (int j = 0; j < this.boardRows + 2; j++) {
                    // Cell centres suit the 0x3 anchor used when drawing, which is
                    // HCENTER|VCENTER. With boardX 30, cell 1 has its left edge at 30 and its
                    // centre at 30 + 25 - 25 + 12 = 42; border index 0 lies one cell width outside
                    // the grid.
                    cellX[i][j] = (boardX + i * 25 - 25 + 12);
                    cellY[i][j] = (boardY + j * 30 - 30 + 15);

                    rotations[i][j] = 0;
                    highlights[i][j] = 0;
                    flagGrid[i][j] = 0;
                }
            }
            board.fillLevel();
            // When GameCanvas.trialFree is set, a few fixed cells are overwritten with fixed
            // values after the board is filled.
            if (GameCanvas.trialFree) {
                board.grid[8][3] = -8;
                board.grid[4][2] = -9;
                board.grid[12][4] = -12;
                board.grid[1][1] = 2;
                board.grid[7][1] = 2;

            }
            frameData = new int[rows + 2][boardRows + 2];
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    frameData[i][j] = board.grid[i][j];
                }
            }

        } else if (GameCanvas.mode == 10) {
            // Mode 10 uses a single line of seven cells with a fixed board.level of 9. Each level
            // changes only seed and fallDelay, which drops by 5 per level from 70 to 35.
            flashCount = -1;
            frameCount = -1;
            switch (levelIndex) {
                case 0:
                    boardRows = 1;
                    rows = 7;
                    seed = 12;
                    fallDelay = 70;
                    break;
                case 1:
                    boardRows = 1;
                    rows = 7;
                    seed = 12;
                    fallDelay = 65;
                    break;
                case 2:
                    boardRows = 1;
                    rows = 7;
                    seed = 12;
                    fallDelay = 60;
                    break;
                case 3:
                    boardRows = 1;
                    rows = 7;
                    seed = 17;
                    fallDelay = 55;
                    break;
                case 4:
                    boardRows = 1;
                    rows = 7;
                    seed = 23;
                    fallDelay = 50;
                    break;
                case 5:
                    boardRows = 1;
                    rows = 7;
                    seed = 27;
                    fallDelay = 45;
                    break;
                case 6:
                    boardRows = 1;
                    rows = 7;
                    seed = 32;
                    fallDelay = 40;
                    break;
                case 7:
                    boardRows = 1;
                    rows = 7;
                    seed = 36;
                    fallDelay = 35;
                    break;
            }
            rotations = new int[rows + 2][boardRows + 2];
            highlights = new int[rows + 2][boardRows + 2];
            cellX = new int[rows + 2][boardRows + 2];
            cellY = new int[rows + 2][boardRows + 2];
            int offsetX = 0;

            board = new FlowBoard(rows, boardRows);
            board.filledCount = board.rows * board.cols;
            board.randomColorLayout(seed);

            board.level = 9;


            // Integer arithmetic with rows 7: 23 * 7 / 2 = 80, so offsetX = 12 + (92 - 80) / 2 =
            // 18. offsetY = 304 - 30 = 274, which puts cell 1 at centre (28, 287).
            offsetX = 12 + (92 - 23 * rows / 2) / 2;
            int offsetY = 304 - 30 * boardRows;
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    cellX[i][j] = (offsetX + i * 25 - 25 - 2 + 12);
                    cellY[i][j] = (offsetY + j * 30 - 30 - 2 + 15);
                    rotations[i][j] = 0;
                    highlights[i][j] = 0;
                }
            }
            // axisCol starts at the last interior index of the line, 6 for seven cells.
            axisCol = rows - 1;

            board.fillLevel();
            boardSnapshot = board.grid;
            visited = new boolean[rows + 2][boardRows + 2];
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    visited[i][j] = false;
                }
            }
        }
        // Runs for both branches, so frameData always matches the freshly filled grid including
        // its border.
        frameData = new int[rows + 2][boardRows + 2];
        for (int i = 0; i < rows + 2; i++) {
            for (int j = 0; j < boardRows + 2; j++) {
                frameData[i][j] = board.grid[i][j];
            }
        }
    }


    /**
     * Rebuilds backupGrid, then writes levelWeights[j] copies of -(j+1) for each of the first
     * levelCount kinds at positions from GameCanvas.randomRange. Picks can repeat, and a later
     * kind written to the same cell replaces an earlier one. Must run after initBoardLayout, which
     * sets rows, boardRows and levelCount. The randomly picked indexes are kept in levelBonus and
     * levelScore.
     */
    private void placeSpecialTiles() {
        backupGrid = new int[rows + 2][boardRows + 2];
        int i, j, l;
        if (hud.playMode == 0) {
            for (i = 0; i < levelCount; i++) {
                if ((i < 2) && (i > 6) && (i != 11) && (i != 10) && (i != 9)) {
                    levelWeights[i] = GameCanvas.randomRange(0, 2);
                }
            }
        }
        for (j = 0; j < levelCount; j++) {
            for (l = 0; l < levelWeights[j]; l++) {
                levelBonus = GameCanvas.randomRange(0, rows);
                levelScore = GameCanvas.randomRange(0, boardRows);
                backupGrid[levelBonus][levelScore] = levelOffsets[j];
            }
        }
    }

    /**
     * Zeroes every per-cell draw offset, border included, so all tiles return to their computed
     * centres.
     */
    private void clearOffsets() {
        for (int i = 0; i < rows + 2; i++) {
            for (int j = 0; j < boardRows + 2; j++) {
                highlights[i][j] = 0;
                rotations[i][j] = 0;
            }
        }
    }

    public Image backgroundImage2 = null;
    public Image background;
    private boolean blinkState = false;
    private int blinkDir = 1;
    /**
     * Per-cell pixel offsets: highlights is added to a tile's y and rotations to its x when it is
     * drawn.
     */
    private int[][] highlights, rotations;
    /**
     * Alternates between 1 and -1 each frame and is the step added to the path offsets.
     */
    private int boardScale = 1;
    private boolean blinking = false;
    private boolean aiPicked = false;
    /**
     * (hitX, hitW) and (hitY, hitH) name two cells that are skipped on frames where blinkState is
     * false.
     */
    private int hitX = -1, hitY = -1, hitW = -1, hitH = -1;

    /**
     * Draws one frame. It first updates the blink and jitter offsets, then draws every non-empty
     * interior cell at its centre plus offsets. After drawing it handles a pending cell key and
     * outlines the cell picked through aiFirstRow and aiFirstCol.
     */
    private void paintBoard(Graphics g) {
        int row;
        int col;
        // The picked cell bobs vertically. Starting at 0 with blinkDir 1, its offset goes -1..-5,
        // flips at -5 because that is below -4, climbs back to 1, flips because that is above 0,
        // and repeats, so it stays within -5..1.
        if (blinking && firstRow != -1 && firstCol != -1) {
            highlights[firstRow][firstCol] -= blinkDir;
            if (highlights[firstRow][firstCol] < -4) blinkDir = -1 * blinkDir;
            if (highlights[firstRow][firstCol] > 0) blinkDir = -1 * blinkDir;
        }

        // Every path cell gets the current boardScale added. Because boardScale changes sign each
        // frame, an unchanged path oscillates by one pixel: +1, then back to 0.
        if (GameCanvas.mode == 10) {
            for (int i = 0; i < pathLength2; i++) {
                for (int j = colCache[i]; j > 0; j--) highlights[moveRows[i]][j] += boardScale;
            }
        } else {
            // bombCount picks the direction of the jitter. Cases 1 and 2 move cells vertically
            // along the second index, and cases 3 and 4 move them horizontally along the first
            // index.
            switch (bombCount) {
                case 1:
                    for (int i = 0; i < pathLength2; i++)
                        for (int j = colCache[i]; j > 0; j--)
                            highlights[moveRows[i]][j] += boardScale;

                    break;
                case 2:
                    for (int i = pathLength2; i > 0; i--)
                        for (int j = colCache[i - 1]; j < boardRows + 1; j++)
                            highlights[moveRows[i - 1]][j - 1] += boardScale;
                    break;
                case 3:
                    for (int i = pathLength2; i > 0; i--) {
                        for (int j = moveRows[i - 1]; j < rows + 1; j++)
                            rotations[j][colCache[i - 1]] += boardScale;

                    }
                    break;
                case 4:
                    for (int i = 0; i < pathLength2; i++) {
                        for (int j = moveRows[i]; j > 0; j--) {
                            rotations[j][colCache[i]] += boardScale;
                        }
                    }
                    break;
            }
        }
        if (boardScale == 1) boardScale = -1;
        else boardScale = 1;
        for (row = 0; row < rows; row++) {
            for (col = 0; col < boardRows; col++) {
                // Zero marks an empty cell and is never drawn; grid indexes are offset by one past
                // the border.
                if (board.grid[row + 1][col + 1] != 0) {
                    // Values -1 through -12 are the special tile kinds that placeSpecialTiles can
                    // produce; every other non-zero value is drawn from the skin sheet.
                    if ((board.grid[row + 1][col + 1] < 0) && (board.grid[row + 1][col + 1] > -13)) {
                        int type = board.grid[row + 1][col + 1];
                        int drawX = cellX[row + 1][col + 1] + rotations[row + 1][col + 1];
                        int drawY = cellY[row + 1][col + 1] + highlights[row + 1][col + 1];
                        // every special tile sits on frame 29, its own frame is drawn on top
                        GameCanvas.anotherSprite.selectFrame(29);
                        g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                        // Set before the switch because some cases draw through
                        // CanvasBase.drawSprite, which takes no Graphics argument.
                        CanvasBase.graphics = g;
                        // Each of kinds 1 to 12 maps to a sprite frame. Some kinds share a frame
                        // and are told apart only by the last argument passed to
                        // CanvasBase.drawSprite.
                        switch (-type) {
                            case 1:
                                GameCanvas.anotherSprite.selectFrame(30);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 2:
                                GameCanvas.anotherSprite.selectFrame(31);
                                CanvasBase.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, 0x3, 5);
                                break;
                            case 5:
                                GameCanvas.anotherSprite.selectFrame(32);
                                CanvasBase.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, 0x3, 5);
                                break;
                            case 3:
                                GameCanvas.anotherSprite.selectFrame(31);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 6:
                                GameCanvas.anotherSprite.selectFrame(32);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 8:
                                GameCanvas.anotherSprite.selectFrame(33);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 11:
                                GameCanvas.anotherSprite.selectFrame(34);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 9:
                                GameCanvas.anotherSprite.selectFrame(35);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 10:
                                GameCanvas.anotherSprite.selectFrame(36);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 12:
                                GameCanvas.anotherSprite.selectFrame(37);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, 0x3);
                                break;
                            case 4:
                                GameCanvas.anotherSprite.selectFrame(32);
                                CanvasBase.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, 0x3, 6);
                                break;
                            case 7:
                                GameCanvas.anotherSprite.selectFrame(32);
                                CanvasBase.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, 0x3, 3);
                                break;
                        }
                    } else if (blinkState || !(((row + 1 == hitX) && (col + 1 == hitW)) || ((row + 1 == hitY) && (col + 1 == hitH)))) {
                        int drawX = cellX[row + 1][col + 1] + rotations[row + 1][col + 1];
                        int drawY = cellY[row + 1][col + 1] + highlights[row + 1][col + 1];
                        int type = board.grid[row + 1][col + 1];
                        g.drawImage(background, drawX, drawY, 0x3);
                        // Cuts the tile for value type from a sheet nine tiles wide and places it
                        // with its top-left corner half a tile up and left of the centre. With
                        // skin 0, whose tiles are 21 by 21, the value 11 comes from x 42 and y 21.
                        GameCanvas.drawAligned(g, backgroundImage2, drawX - levelIndex2 / 2 - 1, drawY - originY / 2, (type % 9) * levelIndex2, (type / 9) * originY, levelIndex2, originY, 0);
                        // Outside mode 10 the clip is reset to the whole screen after each tile,
                        // so the next tile and later drawing are not limited to the region that
                        // was just drawn.
                        if (GameCanvas.mode != 10) g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }

        // key codes from 20480 upward address a board cell
        if (CanvasBase.savedKey >= 20480 && CanvasBase.savedKey <= 20480 + rows * boardRows) {
            // Converts the key code into cell coordinates with boardRows as the row length.
            // Example with boardRows 6: key 20495 gives cell 15, so onCellClick(2, 3). Afterwards
            // every interior vertical offset is cleared, which stops the blink and vertical
            // jitter.
            int cell = CanvasBase.savedKey - 20480;
            onCellClick(cell / (boardRows), cell % (boardRows));
            for (int i = 0; i < this.rows; i++) {
                for (int j = 0; j < this.boardRows; j++) {
                    highlights[i + 1][j + 1] = 0;
                }
            }
        }
        // Two nested rectangles, 25 by 30 and 23 by 28 pixels, frame the picked cell's bounds
        // around its centre, giving a two-pixel outline.
        if ((aiPicked) && (aiFirstRow != -1) && (aiFirstCol != -1)) {
            g.setColor(16711731);
            g.drawRect(cellX[aiFirstRow][aiFirstCol] - 12, cellY[aiFirstRow][aiFirstCol] - 15, 25 - 0, 30 - 0);
            g.drawRect(cellX[aiFirstRow][aiFirstCol] - 12 + 1, cellY[aiFirstRow][aiFirstCol] - 15 + 1, 25 - 2, 30 - 2);
        }
    }
}
