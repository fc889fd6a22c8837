/*
 * Draws one board screen per frame and turns removed cells into moves, scores and board shifts.
 * The paint methods run a background, a countdown bar and a particle layer driven by per-frame
 * counters. The versus header shows two scores, and the animated backdrop adds scrolling strips.
 * applyMatches compares board.cells with frameData to find newly emptied cells, stores them in
 * moveRows/colCache with pathLength as the count, and updates scores. findMatches and
 * shiftColumnsDown then work from that same list, and clearMatchState or resetPendingState set
 * pathLength back to 0. In mode 12 the board and scores are also encoded and sent through
 * GameCanvas.textSender.
 */
package app.bluetooth2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.graphics.ImageStore;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.imagekit.ImageAlpha;
import app.engine.resource.ResourceLoader;
import app.engine.util.Utility;

public final class BoardScreen {
    /**
     * Compared against 50 (running, where countdowns and animations advance), 6 (bottom score and
     * counters hidden) and 5 (the value passed to requestState when the countdown runs out).
     */
    public int state;
    private GameCanvas hud;
    /**
     * Bound of the second board index: playable cells sit at 1..boardRows, with a border at 0 and
     * boardRows+1.
     */
    private static int boardRows = 0;
    /**
     * Bound of the first board index: playable cells sit at 1..rows, with a border at 0 and
     * rows+1.
     */
    private static int rows = 0;
    private static int sharedCounter = 0;
    public static ResourceLoader controller;
    private static int levelIndex = 0;
    private static int bombCount = 0;
    private boolean enabled = true;
    private int firstRow = -1;
    private int firstCol = -1;
    private int secondRow = -1;
    private int secondCol = -1;
    private int cursorKey = -1;
    private int endCode = -1;
    private int comboActive = 0;
    private int comboCount = 0;
    /**
     * Countdown position held as a negative number, so -slideOffset is the elapsed amount; it ends
     * the round at 120 and is then pinned to -214.
     */
    private int slideOffset = 0;
    /**
     * When negative, it climbs by 2 per frame back to 0 and is used as the countdown marker's y.
     */
    private int dropOffset = 0;
    private int[][] frameData = null;
    private boolean dirty = false;
    private boolean isBusy = false;
    public static boolean paused = false;
    private FlowBoard board = null;
    public static Image screenImage;
    public static Graphics screenGraphics;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private boolean active = false;
    private int score = 0;
    private int animSpeed = 0;
    private int firstPlayerScore = 0;
    private int aiFirstRow = -1;
    private int aiFirstCol = -1;
    private int aiSecondRow = -1;
    private int aiSecondCol = -1;
    private int aiFirstCode = -1;
    private int aiSecondCode = -1;
    private int aiLinkType = -1;
    private int lastGain = 0;
    private int lastAction = 0;
    private int boardMinY = 0;
    private Image cellImage = null;
    private Image highlightImage;
    private Image frameImage;
    /**
     * Particle x positions, 80 rows of 4; only rows 0..39 are drawn by paintAnimatedBackground.
     */
    private int[][] cellStates = new int[80][4];
    /**
     * Particle y positions, indexed the same way as cellStates.
     */
    private int[][] cellFlags = new int[80][4];
    /**
     * Per-particle offset added to both x and y of particles 1..3 in each row.
     */
    private int[][] cellTargets = new int[80][4];
    private int animFrame3 = 0;
    private int cellY2 = 0;
    private int frameInterval = 0;
    private boolean blinkOn = false;
    private int bgColor = 0;
    Image backgroundImage = null;
    /**
     * First-index coordinates of removed cells, paired with colCache by position; only entries
     * below pathLength are valid.
     */
    private int[] moveRows = null;
    private int[] colCache = null;
    private boolean matchFound = false;
    /**
     * Per-cell marks written by findMatches; it is indexed up to rows+1 and boardRows+1, so it
     * must cover the border ring.
     */
    private boolean[][] visited = null;
    private int secondPlayerScore = 0;
    private int sparkleTick = 0;
    private int scrollOffset = 0;
    private int pathIndex = 0;
    private int animOffsetX = 0;
    private int animOffsetY = 0;
    private int animStep = 0;
    private int animLoops = 0;
    private int pathLength = 0;
    private int filledCells = 0;
    public Image backgroundImage2 = null;
    int lastIndex = -1;
    /**
     * Holds a value per cell that applyMatches copies back into an emptied cell in modes other
     * than 12, instead of listing that cell as removed.
     */
    private int[][] backupGrid = null;
    public int stepCount = 0;
    public Image panelImage;
    private boolean frozen = false;
    private int freezeTicks = 0;
    private int boardOffset = 0;
    private int boardMinX = 0;
    public static int[][] fullBoard;
    public int commandCode;
    public boolean autoMode;
    public static int[] menuIcons;

    /**
     * Clears the player's selection only if its first cell is one of the removed cells, then
     * always clears the AI selection and all move bookkeeping. The loop must run before pathLength
     * is zeroed, because it reads the removed-cell list.
     */
    private void clearMatchState() {
        for (int ai = 0; ai < pathLength; ai++) {
            if (firstRow == moveRows[ai] && firstCol == colCache[ai]) {
                System.out.println("AI重复");
                firstRow = -1;
                firstCol = -1;
                secondRow = -1;
                secondCol = -1;
                cursorKey = -1;
                endCode = -1;
            }
        }
        aiFirstRow = -1;
        aiFirstCol = -1;
        aiSecondRow = -1;
        aiSecondCol = -1;
        aiFirstCode = -1;
        aiSecondCode = -1;
        aiLinkType = -1;
        isBusy = false;
        lastAction = 0;
        pathLength = 0;
        boardOffset = 0;
        boardMinX = 0;
        boardMinY = 0;
        dirty = false;
        resetAiTarget();
        clearOffsets();
        filledCells = 0;
    }

    /**
     * Mirror of clearMatchState: it clears the AI selection only when it lies on a removed cell,
     * and always clears the player's selection. It also runs the loop before zeroing pathLength.
     */
    private void resetPendingState() {
        for (int ai = 0; ai < pathLength; ai++) {
            if (aiFirstRow == moveRows[ai] && aiFirstCol == colCache[ai]) {
                System.out.println("重复 ");
                aiFirstRow = -1;
                aiFirstCol = -1;
                aiSecondRow = -1;
                aiSecondCol = -1;
                aiFirstCode = -1;
                aiSecondCode = -1;
                resetAiTarget();
            }
        }
        pathLength = 0;
        boardOffset = 0;
        boardMinX = 0;
        boardMinY = 0;
        lastAction = 0;
        firstRow = -1;
        firstCol = -1;
        secondRow = -1;
        secondCol = -1;
        cursorKey = -1;
        endCode = -1;
        dirty = false;
        clearOffsets();
        filledCells = 0;
    }

    private void loadImages() {
        // Frame 13 is given alpha level 30 for use as a translucent cell overlay.
        cellImage = ImageAlpha.applyAlpha(GameCanvas.anotherSprite.setFrame(13), 30);
        highlightImage = GameCanvas.anotherSprite.setFrame(0);
        frameImage = ImageStore.shared.load(107, (byte) -1, 20);
    }

    /**
     * Seeds every particle slot with a random position. Modes 9 and 12 spread x over 0..480 and y
     * over 0..240; the other modes swap the two ranges.
     */
    private void initParticles() {
        for (int pi = 0; pi < 80; pi++) {
            for (int pj = 0; pj < 4; pj++) {
                if (GameCanvas.mode == 9 || GameCanvas.mode == 12) {
                    cellStates[pi][pj] = Utility.randomInt(0, 480);
                    cellFlags[pi][pj] = Utility.randomInt(0, 240);
                } else {
                    cellStates[pi][pj] = Utility.randomInt(0, 240);
                    cellFlags[pi][pj] = Utility.randomInt(0, 480);
                }
                // The jitter bound is itself random plus 5, so particles in the same row get
                // different spreads.
                cellTargets[pi][pj] = Utility.randomInt(0, Utility.randomInt(0, 30) + 5);
            }
        }
    }

    private void paintBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The level background is loaded only once. If loading fails, the trace is printed and the
        // field stays null, so the load is tried again on the next frame.
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/jd_base" + (levelIndex + 1) + ".ag");
            } catch (IOException error_4) {
                error_4.printStackTrace();
            }
        }
        g.drawImage(backgroundImage, 3, 18, 20);
        GameCanvas.fillTiled(0, 0, screenWidth, screenHeight, bgColor, 170);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Orange frame strips: 18 px on top, 7 px at the bottom and 3 px on each side, painted
        // over the tiled fill.
        g.setColor(0xFFBE5A);
        g.fillRect(0, 0, screenWidth, 18);
        g.fillRect(0, screenHeight - 7, screenWidth, 7);
        g.fillRect(0, 0, 3, screenHeight);
        g.fillRect(screenWidth - 3, 0, 3, screenHeight);
        // While the marker is dropping in, animFrame3 is forced to 6, so the frame chosen below is
        // 39+3=42; the increment then overflows past 4 and resets it. For example, from -10 the
        // drop takes five frames.
        if (dropOffset < 0) {
            dropOffset += 2;
            animFrame3 = 6;
            blinkOn = !blinkOn;
        }
        // Once more than 102 units have elapsed, the blink alternates every frame; below that it
        // is held off.
        if (-slideOffset > 102) {
            blinkOn = !blinkOn;
        } else {
            blinkOn = false;
        }
        if (blinkOn) {
            GameCanvas.otherSprite.setFrame(19);
        } else {
            GameCanvas.otherSprite.setFrame(18);
        }
        g.drawImage(GameCanvas.otherSprite.image, 8, 9, 6);
        GameCanvas.otherSprite.setFrame(16);
        g.drawImage(GameCanvas.otherSprite.image, 0, 0, 20);
        // The countdown advances only in state 50. cellY2 counts frames, and slideOffset drops by
        // one whenever cellY2 % frameInterval equals 1. With frameInterval 20 that happens on
        // frames 1, 21, 41 and so on. frameInterval must be nonzero or the modulo throws.
        if (state == 50) {
            if (!frozen) {
                cellY2++;
                if (cellY2 % frameInterval == 1) {
                    // while still locked, the countdown stops here and the rest of the frame is skipped
                    if (!GameCanvas.fullUnlocked && hud.progress >= 3 && -slideOffset >= 100) {
                        return;
                    }
                    blinkOn = false;
                    slideOffset--;
                    // At 120 elapsed units the tables are saved and the screen asks for state 5.
                    if (-slideOffset >= 120) {
                        saveTables();
                        requestState(5);
                    }
                }
            } else {
                // While frozen, the countdown is held for 200 frames: freezeTicks/200 first equals
                // 1 at tick 200, and then the freeze lifts.
                freezeTicks++;
                if (freezeTicks / 200 == 1) {
                    frozen = false;
                    freezeTicks = 0;
                }
            }
        }
        // Draws -slideOffset/8+1 grey blocks stepping 8 px left from x=168. For example,
        // slideOffset -20 gives 3 blocks at x 168, 160 and 152.
        for (int slide_i = 0; slide_i < -slideOffset / 8 + 1; slide_i++) {
            g.setColor(0xC9C7C7);
            g.fillRect(167 - (slide_i << 3) + 1, 6, 6, 7);
        }
        GameCanvas.otherSprite.setFrame(39 + animFrame3 / 2);
        animFrame3++;
        if (animFrame3 > 4) {
            animFrame3 = 0;
        }
        // Past 120, the offset is pinned to -214, which puts the marker at x 175-214 = -39.
        if (-slideOffset > 120) {
            slideOffset = -214;
        }
        g.drawImage(GameCanvas.otherSprite.image, 175 + slideOffset, dropOffset, 24);
        if (state != 6) {
            GameCanvas.otherSprite.setFrame(17);
            g.drawImage(GameCanvas.otherSprite.image, 0, 239, 36);
            // The score is right-aligned so that its last digit sits at x=89.
            drawScore(g, score, 89, 226);
        }
        hud.drawBottomLayer(screenWidth, screenHeight - 20);
        hud.drawTopLayer(screenWidth, 0);
        if (state != 6) {
            GameCanvas.otherSprite.setFrame(34);
            // Frame 34 is a strip of 8x11 digit cells. The level digit uses source offset
            // (levelIndex+1)*8, the fixed offset 80 picks the eleventh cell, and the bomb count
            // picks its own cell.
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 119, screenHeight - 9, (levelIndex + 1) * 8, 0, 8, 11, 10);
            g.setClip(0, 0, screenWidth, screenHeight);
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 119 + 10, screenHeight - 9, 80, 0, 8, 11, 10);
            g.setClip(0, 0, screenWidth, screenHeight);
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 129 + 10, screenHeight - 9, bombCount * 8, 0, 8, 11, 10);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws a non-negative number from the 8x11 digit strip in frame 34. Each digit's source x is
     * digit*8, and the drawing position moves 9 px left per digit. For 305 at x=89, 5 goes at 89,
     * 0 at 80 and 3 at 71. Zero draws a single 0, and negative values draw nothing.
     */
    private void drawScore(Graphics g, int score_val, int score_x, int score_y) {
        GameCanvas.otherSprite.setFrame(34);
        if (score_val == 0) {
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, score_x, score_y, 0, 0, 8, 11, 20);
        } else {
            // digits are drawn right to left
            while (score_val > 0) {
                GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, score_x, score_y, (score_val % 10) << 3, 0, 8, 11, 20);
                score_val /= 10;
                score_x -= 9;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws 21x36 digits from frame 7, right to left with a 21 px step, and then draws frame 12
     * right-anchored just left of the number. Nothing is drawn while isBusy is set or when the
     * value is 0.
     */
    private void drawBigScore(Graphics g, int display_val, int display_x, int display_y) {
        if (!isBusy) {
            if (display_val != 0) {
                for (; display_val > 0; display_x -= 21) {
                    GameCanvas.anotherSprite.setFrame(7);
                    GameCanvas.drawAligned(Utility.graphics, GameCanvas.anotherSprite.image, display_x, display_y, (display_val % 10) * 21, 0, 21, 36, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    display_val /= 10;
                }
                if (GameCanvas.mode == 10) {
                    g.setClip(0, 0, 240, 320);
                } else if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                GameCanvas.anotherSprite.setFrame(12);
                g.drawImage(GameCanvas.anotherSprite.image, display_x + 10, display_y, 24);
            }
        }
    }

    // marks runs of three equal cells next to the removed cells and spreads the marks to equal neighbours
    private boolean findMatches() {
        matchFound = false;
        for (int mi = 1; mi < rows + 1; mi++) {
            for (int mj = 1; mj < boardRows + 1; mj++) {
                for (int mk = 0; mk < pathLength; mk++) {
                    // Vertical run along the first index: three equal positive cells at mi-1, mi
                    // and mi+1. It counts only when the column is at most one past a removed
                    // cell's column. For example, 5 at [2][3], [3][3] and [4][3] with
                    // colCache[k]=3 is marked at mi=3, because 3 <= 4.
                    if (board.cells[mi][mj] == board.cells[mi + 1][mj] && board.cells[mi - 1][mj] == board.cells[mi][mj] && board.cells[mi][mj] > 0 && mj <= colCache[mk] + 1) {
                        boolean[] middle = visited[mi];
                        boolean[] next = visited[mi + 1];
                        visited[mi - 1][mj] = true;
                        next[mj] = true;
                        middle[mj] = true;
                        matchFound = true;
                    }
                    // A marked cell extends its mark to equal neighbours along the second index.
                    if (visited[mi][mj]) {
                        if (board.cells[mi][mj + 1] == board.cells[mi][mj]) {
                            visited[mi][mj + 1] = true;
                        }
                        if (board.cells[mi][mj] == board.cells[mi][mj - 1]) {
                            visited[mi][mj - 1] = true;
                        }
                    }
                    // Horizontal run along the second index. It counts only on a row that holds a
                    // removed cell, mi == moveRows[k].
                    if (board.cells[mi][mj] == board.cells[mi][mj + 1] && board.cells[mi][mj - 1] == board.cells[mi][mj] && board.cells[mi][mj] > 0 && mi == moveRows[mk]) {
                        boolean[] sameA = visited[mi];
                        boolean[] sameB = visited[mi];
                        visited[mi][mj - 1] = true;
                        sameB[mj + 1] = true;
                        sameA[mj] = true;
                        matchFound = true;
                    }
                    // A marked cell also extends its mark to equal neighbours along the first
                    // index. The neighbour reads at ±1 rely on the border ring around the playable
                    // cells.
                    if (visited[mi][mj]) {
                        if (board.cells[mi + 1][mj] == board.cells[mi][mj]) {
                            visited[mi + 1][mj] = true;
                        }
                        if (board.cells[mi - 1][mj] == board.cells[mi][mj]) {
                            visited[mi - 1][mj] = true;
                        }
                    }
                }
            }
        }
        // True when at least one three-cell run was found during this sweep; when pathLength is 0
        // the inner loop never runs, so the result is false.
        return matchFound;
    }

    /**
     * Same base frame as paintBackground, with two player panels and two scores in place of the
     * countdown.
     */
    private void paintVersusBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/jd_base" + (levelIndex + 1) + ".ag");
            } catch (IOException error_6) {
                error_6.printStackTrace();
            }
        }
        g.drawImage(backgroundImage, 3, 18, 20);
        GameCanvas.fillTiled(0, 0, screenWidth, screenHeight, bgColor, 170);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFBE5A);
        g.fillRect(0, 0, screenWidth, 18);
        g.fillRect(0, screenHeight - 7, screenWidth, 7);
        g.fillRect(0, 0, 3, screenHeight);
        g.fillRect(screenWidth - 3, 0, 3, screenHeight);
        // In mode 12 the panel frames swap sides with autoMode, and the scores below swap sides
        // the same way, so each device shows its own side consistently.
        if (GameCanvas.mode == 12) {
            if (autoMode) {
                GameCanvas.anotherSprite.setFrame(11);
                g.drawImage(GameCanvas.anotherSprite.image, 0, 0, 20);
                GameCanvas.anotherSprite.setFrame(10);
                g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, 24);
            } else {
                GameCanvas.anotherSprite.setFrame(10);
                g.drawImage(GameCanvas.anotherSprite.image, 0, 0, 20);
                GameCanvas.anotherSprite.setFrame(11);
                g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, 24);
            }
        } else {
            GameCanvas.anotherSprite.setFrame(11);
            g.drawImage(GameCanvas.anotherSprite.image, 0, 0, 20);
            GameCanvas.anotherSprite.setFrame(9);
            g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, 24);
        }
        GameCanvas.anotherSprite.setFrame(39);
        g.drawImage(GameCanvas.anotherSprite.image, screenWidth / 2, 16, 33);
        if (GameCanvas.mode == 12 && !autoMode) {
            // The two scores are drawn 50 px to either side of the screen centre.
            drawSmallNumber(g, firstPlayerScore, screenWidth / 2 - 42 - 8, 2);
            drawSmallNumber(g, secondPlayerScore, screenWidth / 2 + 42 + 8, 2);
        } else {
            drawSmallNumber(g, secondPlayerScore, screenWidth / 2 - 42 - 8, 2);
            drawSmallNumber(g, firstPlayerScore, screenWidth / 2 + 42 + 8, 2);
        }
        hud.drawBottomLayer(screenWidth, screenHeight - 20);
        hud.drawTopLayer(screenWidth, 0);
    }

    private void paintAnimatedBackground(Graphics g) {
        GameCanvas.otherSprite.setFrame(23);
        g.drawImage(GameCanvas.otherSprite.image, 0, 0, 20);
        // In this view the countdown runs at a fixed pace of one step every 20 frames.
        if (state == 50) {
            cellY2++;
            if (cellY2 % 20 == 1) {
                slideOffset--;
            }
        }
        GameCanvas.anotherSprite.setFrame(1);
        g.drawImage(GameCanvas.anotherSprite.image, 213, 43, 3);
        // sparkleTick cycles through 0..11. Sparkle frames 2..4 show for ticks 0..8 and nothing
        // shows for ticks 9..11. pathIndex flips at ticks 1 and 7, and the strips scroll 2 px left
        // per frame.
        if (state == 50) {
            sparkleTick++;
            if (sparkleTick / 3 > 3) {
                sparkleTick = 0;
            }
            if (sparkleTick / 3 < 3) {
                GameCanvas.anotherSprite.setFrame(2 + sparkleTick / 3);
                g.drawImage(GameCanvas.anotherSprite.image, 212, 41, 3);
            }
            if (sparkleTick % 6 == 1) {
                if (pathIndex == 0) {
                    pathIndex = 1;
                } else {
                    pathIndex = 0;
                }
            }
            scrollOffset -= 2;
        }
        GameCanvas.anotherSprite.setFrame(27 + pathIndex);
        g.drawImage(GameCanvas.anotherSprite.image, 227, 116, 3);
        for (int ai = 0; ai < 3; ai++) {
            GameCanvas.anotherSprite.setFrame(8);
            // The strip offset wraps to 0 once it reaches -432, that is, two 216 px tiles.
            if (scrollOffset + 216 + 216 <= 0) {
                scrollOffset = 0;
            }
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 216 * ai, 320, 36);
            GameCanvas.anotherSprite.setFrame(5);
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 180 * ai, 225, 40);
            GameCanvas.anotherSprite.setFrame(6);
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 160 * ai, 254, 24);
        }
        // Particles are clipped to the 184x274 black panel at (12,30).
        g.setClip(12, 30, 184, 274);
        g.setColor(0);
        g.fillRect(12, 30, 184, 274);
        for (int ai = 0; ai < 40; ai++) {
            GameCanvas.otherSprite.setFrame(35);
            g.drawImage(GameCanvas.otherSprite.image, cellStates[ai][0], cellFlags[ai][0], 3);
            GameCanvas.otherSprite.setFrame(36);
            g.drawImage(GameCanvas.otherSprite.image, cellStates[ai][1] + cellTargets[ai][1], cellFlags[ai][1] + cellTargets[ai][1], 3);
            GameCanvas.otherSprite.setFrame(37);
            g.drawImage(GameCanvas.otherSprite.image, cellStates[ai][2] + cellTargets[ai][2], cellFlags[ai][2] + cellTargets[ai][2], 3);
            GameCanvas.otherSprite.setFrame(38);
            g.drawImage(GameCanvas.otherSprite.image, cellStates[ai][3] + cellTargets[ai][3], cellFlags[ai][3] + cellTargets[ai][3], 3);
            // Each particle moves 1 px left and 1 px down per frame. When it leaves the panel, x
            // is drawn again from 0..480 and y drops by 320, so for example y 321 becomes 1.
            for (int aj = 0; aj < 4; aj++) {
                cellStates[ai][aj]--;
                cellFlags[ai][aj]++;
                if (cellStates[ai][aj] < 0 || cellFlags[ai][aj] > 320) {
                    cellStates[ai][aj] = Utility.randomInt(0, 480);
                    cellFlags[ai][aj] -= 320;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        GameCanvas.otherSprite.setFrame(22);
        g.drawImage(GameCanvas.otherSprite.image, 21, 29, 36);
        GameCanvas.otherSprite.setFrame(16);
        g.drawImage(GameCanvas.otherSprite.image, 30, 25, 36);
        GameCanvas.otherSprite.setFrame(32);
        g.drawImage(GameCanvas.otherSprite.image, 50, 29 - GameCanvas.otherSprite.setFrame(22).getHeight() / 2, 6);
        drawSmallNumber(g, score, 173, 11);
        Graphics gfx = g;
        for (int li = 0; li < 6; li++) {
            GameCanvas.otherSprite.setFrame(15);
            gfx.drawImage(GameCanvas.otherSprite.image, li * 58 - this.animOffsetX, 320 + this.animOffsetY, 36);
        }
        // Wave cycle of 15 frames. Steps 0..8 move y down 9, steps 9..14 move it up 6, and x
        // advances 4 px every step. animLoops reaches 3 on the third case-4 frame, which resets
        // everything to 0.
        if (this.state == 50) {
            switch (this.animStep / 3) {
                case 0:
                    this.animOffsetX += 4;
                    this.animOffsetY++;
                    this.animStep++;
                    break;
                case 1:
                    this.animOffsetX += 4;
                    this.animOffsetY++;
                    this.animStep++;
                    break;
                case 2:
                    this.animOffsetX += 4;
                    this.animOffsetY++;
                    this.animStep++;
                    break;
                case 3:
                    this.animOffsetX += 4;
                    this.animOffsetY--;
                    this.animStep++;
                    break;
                case 4:
                    this.animOffsetX += 4;
                    this.animOffsetY--;
                    this.animStep++;
                    if (++this.animLoops > 2) {
                        this.animStep = 0;
                        this.animLoops = 0;
                        this.animOffsetX = 0;
                        this.animOffsetY = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Compares the board with frameData to find cells emptied by the last move, clearing whichever
     * selection (player or AI, chosen by is_first_move) sits on one. Most emptied cells go into
     * moveRows/colCache; cells with a nonzero backupGrid value are refilled in modes other than 12
     * and left out of the list. index counts every emptied cell, and it is what the score uses.
     */
    private void applyMatches(boolean is_first_move) {
        if (GameCanvas.mode != 12 || GameCanvas.mode == 12 && autoMode) {
            // Both arrays are sized to the whole bordered grid, so pathLength cannot exceed their
            // length.
            moveRows = new int[(rows + 2) * (boardRows + 2)];
            colCache = new int[(rows + 2) * (boardRows + 2)];
            int index = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < boardRows; j++) {
                    if (board.cells[i + 1][j + 1] == 0 && board.cells[i + 1][j + 1] != frameData[i + 1][j + 1]) {
                        if (is_first_move) {
                            if (firstRow == i + 1 && firstCol == j + 1 || secondRow == i + 1 && secondCol == j + 1) {
                                firstRow = -1;
                                firstCol = -1;
                                secondRow = -1;
                                secondCol = -1;
                                cursorKey = -1;
                                endCode = -1;
                            }
                        } else if (aiFirstRow == i + 1 && aiFirstCol == j + 1 || aiSecondRow == i + 1 && aiSecondCol == j + 1) {
                            aiFirstRow = -1;
                            aiFirstCol = -1;
                            aiSecondRow = -1;
                            aiSecondCol = -1;
                            aiFirstCode = -1;
                            aiSecondCode = -1;
                        }
                        if (backupGrid[i + 1][j + 1] != 0) {
                            if (GameCanvas.mode == 12) {
                                if (backupGrid[i + 1][j + 1] != -9 && backupGrid[i + 1][j + 1] != -10) {
                                }
                            } else {
                                board.cells[i + 1][j + 1] = backupGrid[i + 1][j + 1];
                            }
                        } else {
                            moveRows[pathLength] = i + 1;
                            colCache[pathLength] = j + 1;
                            ++pathLength;
                        }
                        ++index;
                    }
                    System.out.println("num ==" + pathLength + "(" + moveRows[pathLength] + "," + colCache[pathLength]);
                    // filledCells counts the positive cells after any refill from backupGrid.
                    if (board.cells[i + 1][j + 1] > 0) {
                        ++filledCells;
                    }
                }
            }
            // Versus modes add the removed-cell count to the matching player's total. The second
            // player's branch also sets score to 300 per cell instead of adding to it.
            if (GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                if (is_first_move) {
                    firstPlayerScore += index;
                } else {
                    secondPlayerScore += index;
                    lastGain = 300 * index;
                    score = lastGain;
                }
            } else if (GameCanvas.mode == 9 || GameCanvas.mode == 10) {
                if (!active) {
                    // A running combo pays 300*(comboCount+1) after the increment, so comboCount 1
                    // becomes 2 and pays 900. Otherwise the combo resets and each cell pays 300,
                    // so 4 cells pay 1200.
                    if (comboActive > 0) {
                        ++comboCount;
                        lastGain = 300 * (comboCount + 1);
                        score += lastGain;
                    } else {
                        comboCount = 0;
                        animSpeed = 0;
                        lastGain = 300 * index;
                        score += lastGain;
                    }
                }
            }
        }
        // In mode 12 a message is always sent. Only in autoMode does it carry the grid (type 1),
        // the two scores (types 10 and 14) and the removed-cell list (type 4); otherwise it stays
        // empty.
        if (GameCanvas.mode == 12) {
            String match_str = "";
            if (autoMode) {
                match_str = BoardCodec.buildTypedEntry(match_str, BoardCodec.gridToString(board.cells), 1);
                match_str = BoardCodec.buildTypedEntry(match_str, BoardCodec.intToKey(secondPlayerScore), 10);
                match_str = BoardCodec.buildTypedEntry(match_str, BoardCodec.intToKey(firstPlayerScore), 14);
                match_str = BoardCodec.buildTypedEntry(match_str, BoardCodec.bombsToString(pathLength, moveRows, colCache), 4);
            }
            GameCanvas.textSender.send(match_str);
        }
    }

    // cells above each removed cell fall down by one
    private void shiftColumnsDown() {
        // For each removed cell, values move up the second index one step, with index 0 feeding
        // index 1. r runs downward so that each copy reads a neighbour that has not yet been
        // overwritten. For column 3: [3]←[2], [2]←[1], [1]←[0].
        for (int k = 0; k < pathLength; k++) {
            for (int r = colCache[k]; r > 0; r--) {
                board.cells[moveRows[k]][r] = board.cells[moveRows[k]][r - 1];
                // backupGrid shifts with the board in modes 9, 21 and 12, keeping refill values
                // aligned with their cells; in mode 10 it stays in place.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    backupGrid[moveRows[k]][r] = backupGrid[moveRows[k]][r - 1];
                }
            }
        }
    }
}
