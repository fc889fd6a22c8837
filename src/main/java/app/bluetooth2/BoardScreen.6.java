/*
 * Runs the explosion sequence shown after a move on the board, one frame per paint, and settles
 * the turn once that sequence ends. The fields lastAction and lastBonus form a small state
 * machine: while lastAction is 0, lastBonus counts frames 0 to 7, and lastAction then switches to
 * 1 so the next call settles the turn. Frame 0 is the only frame that changes board.grid: it
 * removes matched cells and then compacts the board in a direction chosen by GameCanvas.mode,
 * state and bombCount. Later frames only draw sprites, particles and score numbers, and they widen
 * the particle spread through boardMinX and boardMinY. Settling copies the map and then either
 * calls updateGame or, in mode 12, decides the round's outcome and requests the next state.
 */
package app.bluetooth2;

import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.resource.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one board's layout, its turn state and the counters that drive the explosion animation;
 * boardRows, rows, loader, levelIndex, bombCount, screenWidth, fullBoard and values are static, so
 * every instance shares them.
 */
public final class BoardScreen {
    public int state;
    private int pointerX = -1;
    private int pointerY = -1;
    private GameCanvas canvas;
    /**
     * Together with rows, this bounds the cell-clearing loop in drawEffect: rows limits the first
     * grid index and boardRows the second, and both indexes are shifted by one.
     */
    private static int boardRows = 0;
    private static int rows = 0;
    public static ResourceLoader loader;
    private static int levelIndex = 0;
    /**
     * In modes 9, 21 and 12, a value from 1 to 4 picks which compaction runs after matches are
     * applied; any other value skips compaction.
     */
    private static int bombCount = 0;
    private int secondCol = -1;
    /**
     * Passed to drawBigScore on every animation frame from 1 to 7.
     */
    private int animTarget = 0;
    /**
     * When true, drawEffect anchors the explosion on the hover cell instead of the target cell.
     */
    private boolean dirty = false;
    private boolean isBusy = false;
    private FlowBoard board = null;
    /**
     * Right screen edge, used to keep the gain number from running off the right side.
     */
    public static int screenWidth = 0;
    /**
     * Pixel origin of the board: cell (x, y) maps to x * 25 + boardX - 12 and y * 30 + boardY -
     * 15.
     */
    private int boardX = 0;
    private int boardY = 0;
    private int cursorX = -1;
    private int cursorY = -1;
    /**
     * When true, drawEffect skips the big score overlay in every frame.
     */
    private boolean inputLocked = false;
    /**
     * Compared with playerScore to decide the winner when a mode 12 auto round ends on an empty
     * board.
     */
    private int aiScore = 0;
    private int lastGain = 0;
    /**
     * Animation phase: 0 while the explosion frames play, and 1 once they finish, so the next call
     * settles the turn.
     */
    private int lastAction = 0;
    /**
     * Frame counter within phase 0; drawEffect raises it by one per call from 0 to 7, and there it
     * stops and lastAction becomes 1.
     */
    private int lastBonus = 0;
    Image backgroundImage = null;
    /**
     * Paired by index with colCache for the first chainStep entries: moveRows[i] is used as the
     * cell's x and colCache[i] as its y when particles are placed.
     */
    private int[] moveRows = null;
    private int[] colCache = null;
    /**
     * Only when this is true does mode 10 clear the cells flagged in visited before matches are
     * applied.
     */
    private boolean cacheValid = false;
    /**
     * Flags the cells to clear in mode 10; it is indexed like board.grid with a one-cell offset,
     * so it needs at least rows + 1 by boardRows + 1 entries.
     */
    private boolean[][] visited = null;
    private int playerScore = 0;
    /**
     * Number of valid entries in moveRows and colCache; a value of zero draws no particles.
     */
    private int chainStep = 0;
    public Image backgroundImage2 = null;
    int selection = -1;
    public int round = 0;
    public Image background;
    /**
     * Particle spread offsets: drawEffect adds 5 to boardMinX on frames 3 to 6 and to boardMinY on
     * frames 5 and 6, and nothing in that method resets them.
     */
    private int boardMinX = 0;
    private int boardMinY = 0;
    public static int[][] fullBoard;
    public boolean autoMode;
    public static int[] values;

    // Plays the explosion animation one frame per call; once it has run, settles the turn.
    private void drawEffect(Graphics g, int hoverX, int hoverY, int targetX, int targetY) {
        // The value -400 keeps the effect off screen when no cell is known, that is, when dirty is
        // false and the hover point is unset at -1.
        int ex = -400, ey = -400;
        // Chooses the anchor cell: when not dirty, the target cell, but only if a hover point
        // exists; when dirty, the hover cell. Example: targetX 3, targetY 2, boardX 10 and boardY
        // 40 give ex = 75 + 10 - 12 = 73 and ey = 60 + 40 - 15 = 85.
        if (!dirty) {
            if (hoverX != -1 && hoverY != -1) {
                ex = targetX * 25 + boardX - 12;
                ey = targetY * 30 + boardY - 15;
            }
        } else {
            ex = hoverX * 25 + boardX - 12;
            ey = hoverY * 30 + boardY - 15;
        }

        // These copies keep the anchor fixed while later frames add their own offsets to it.
        int baseY = ey;
        int baseX = ex;

        if (lastAction == 0) {
            // Frame 0 is the only frame that edits the board, so matched cells vanish at the
            // moment the first explosion sprite appears.
            if (lastBonus == 0) {
                if (GameCanvas.mode == 10) {
                    // Empties every flagged cell and resets its flag so a later pass starts with
                    // clean flags; the +1 skips index 0 in both dimensions of both arrays.
                    if (cacheValid) {
                        for (int c = 0; c < rows; c++) {
                            for (int r = 0; r < boardRows; r++) {
                                if (visited[c + 1][r + 1]) {
                                    board.grid[c + 1][r + 1] = 0;
                                    visited[c + 1][r + 1] = false;
                                }
                            }
                        }
                    }
                    // Mode 10 always compacts columns downward after applying matches, whatever
                    // the value of bombCount.
                    applyMatches(false);
                    shiftColumnsDown();
                } else if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    // States 52 and 73 differ only in the flag passed to applyMatches; any other
                    // state leaves the board untouched in this frame.
                    if (state == 52) {
                        applyMatches(false);
                        // bombCount picks the compaction direction; a value outside 1 to 4 leaves
                        // the gaps in place.
                        switch (bombCount) {
                            case 1:
                                shiftColumnsDown();
                                break;
                            case 2:
                                shiftRowsLeft();
                                break;
                            case 3:
                                shiftColumnsUp();
                                break;
                            case 4:
                                shiftCellsDown();
                                break;
                        }
                    } else if (state == 73) {
                        applyMatches(true);
                        switch (bombCount) {
                            case 1:
                                shiftColumnsDown();
                                break;
                            case 2:
                                shiftRowsLeft();
                                break;
                            case 3:
                                shiftColumnsUp();
                                break;
                            case 4:
                                shiftCellsDown();
                                break;
                        }
                    }
                }

                // Modes 21 and 12 never show the gain number. Its y is baseY - lastBonus - 38, so
                // it rises one pixel per frame, starting 38 px above the anchor in frame 0.
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12)
                    drawLargeNumber(g, lastGain, baseX, baseY - lastBonus - 33 - 5, 100);

                // Draws sprite frame 9 and then blended frame 10 over it at the same anchor; later
                // frames swap in frames 13, 12 and 11.
                GameCanvas.otherSprite.setFrame(9);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setBlendedFrame(10, (byte) -1, 70);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);

                // Raising the counter before returning means each paint shows exactly one frame of
                // the sequence.
                lastBonus++;
                return;
            }

            // Frame 1 draws particle bursts around each chained cell, then the flash, the clamped
            // gain number and the score overlay.
            if (lastBonus == 1) {
                // Each chained cell gets sprite frames 20 to 23 and three small coloured squares,
                // placed around the cell by the boardMinX and boardMinY offsets.
                for (int i = 0; i < chainStep; i++) {
                    int nx = moveRows[i] * 25 + boardX - 12;
                    int ny = colCache[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 12, ny +
                            boardMinY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + boardMinX + 12, ny + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX + 10, ny +
                            boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + boardMinX + 10, ny + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX, ny + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - boardMinX - 15, ny + boardMinY + 15, 3, 3);
                    g.fillRect(nx - boardMinX - 20, ny + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 10, ny + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }

                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - lastBonus, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setBlendedFrame(10, (byte) -1, 70);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);

                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    // Clamps the number horizontally, treating each digit as 19 px. Example:
                    // lastGain 350 has 3 digits, which is 57 px; with baseX 30, 30 - 57 < 0, so x
                    // becomes 57. When both tests hold, the right-edge test wins because it runs
                    // second.
                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }

                // Draws the same particle set a second time in this frame, using the same offsets.
                for (int i = 0; i < chainStep; i++) {
                    int nx = moveRows[i] * 25 + boardX - 12;
                    int ny = colCache[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 12, ny +
                            boardMinY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + boardMinX + 12, ny + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX + 10, ny +
                            boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + boardMinX + 10, ny + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX, ny + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - boardMinX - 15, ny + boardMinY + 15, 3, 3);
                    g.fillRect(nx - boardMinX - 20, ny + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 10, ny + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }

                // The score overlay follows cursorX and cursorY, with cursorY shifted by a
                // per-frame amount: 0, 20, 10, 20, 15, 20 and 20 in frames 1 to 7.
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY);

                lastBonus++;
                return;
            }
            // Frame 2 uses the same layout as frame 1, but with 50 instead of 70 in the blend
            // call, and it draws the particles only once.
            if (lastBonus == 2) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setBlendedFrame(10, (byte) -1, 50);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }

                for (int i = 0; i < chainStep; i++) {
                    int nx = moveRows[i] * 25 + boardX - 12;
                    int ny = colCache[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 12, ny +
                            boardMinY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + boardMinX + 12, ny + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX + 10, ny +
                            boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + boardMinX + 10, ny + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX, ny + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - boardMinX - 15, ny + boardMinY + 15, 3, 3);
                    g.fillRect(nx - boardMinX - 20, ny + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 10, ny + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 20);

                lastBonus++;
                return;
            }
            // Frame 3 draws the frame 13 sprite 10 px above the anchor and uses blended frame 11.
            if (lastBonus == 3) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setBlendedFrame(11, (byte) -1, 50);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }

                // boardMinX grows before the loop, so this frame already uses the wider spread,
                // and the new value carries into frames 4 to 6.
                boardMinX = boardMinX + 5;
                for (int i = 0; i < chainStep; i++) {
                    int nx = moveRows[i] * 25 + boardX - 12;
                    int ny = colCache[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 12, ny +
                            boardMinY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + boardMinX + 12, ny + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX + 10, ny +
                            boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + boardMinX + 10, ny + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + boardMinX, ny + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - boardMinX - 15, ny + boardMinY + 15, 3, 3);
                    g.fillRect(nx - boardMinX - 20, ny + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - boardMinX - 10, ny + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 10);

                lastBonus++;
                return;
            }
            // Frame 4 replaces the blended sprite with two plain frames, drawing frame 12 10 px
            // above the anchor.
            if (lastBonus == 4) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }
                boardMinX = boardMinX + 5;
                // From this frame on, particles are placed from the fixed -400 origin rather than
                // from each chained cell, so while the offsets stay small they fall outside the
                // visible area; the loop still runs chainStep times.
                for (int i = 0; i < chainStep; i++) {
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - boardMinX - 12, -400 + boardMinY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + boardMinX + 12, -400 + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX + 10, -400 + boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + boardMinX + 10, -400 + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX, -400 + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - boardMinX - 15, -400 + boardMinY + 15, 3, 3);
                    g.fillRect(-400 - boardMinX - 20, -400 + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - boardMinX - 10, -400 + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 20);

                lastBonus++;
                return;
            }
            // Frame 5 starts growing boardMinY as well and stops drawing sprite frame 20, leaving
            // frames 21 to 23 and the three squares.
            if (lastBonus == 5) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 20, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }

                boardMinX = boardMinX + 5;
                boardMinY = boardMinY + 5;
                for (int i = 0; i < chainStep; i++) {

                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + boardMinX + 12, -400 + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX + 10, -400 + boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + boardMinX + 10, -400 + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX, -400 + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - boardMinX - 15, -400 + boardMinY + 15, 3, 3);
                    g.fillRect(-400 - boardMinX - 20, -400 + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - boardMinX - 10, -400 + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 15);
                lastBonus++;
                return;
            }
            // Frame 6 draws frame 13 30 px below the anchor, while frame 12 sits 10 px above it.
            if (lastBonus == 6) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY + 30, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {

                    String s1 = new StringBuffer().append(lastGain).append("").toString();
                    int screenW = baseX;
                    if ((baseX - s1.length() * 19) < 0) {
                        screenW = s1.length() * 19;
                    }
                    if ((baseX + s1.length() * 19) > screenWidth) {
                        screenW = screenWidth - s1.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, screenW, baseY - lastBonus - 33 - 5, 100);
                }

                boardMinX = boardMinX + 5;
                boardMinY = boardMinY + 5;
                for (int i = 0; i < chainStep; i++) {

                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + boardMinX + 12, -400 + boardMinY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX + 10, -400 + boardMinY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + boardMinX + 10, -400 + boardMinY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + boardMinX, -400 + boardMinY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - boardMinX - 15, -400 + boardMinY + 15, 3, 3);
                    g.fillRect(-400 - boardMinX - 20, -400 + boardMinY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - boardMinX - 10, -400 + boardMinY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 20);
                lastBonus++;
                return;
            }
            // Frame 7 is the last drawing frame: it shows only the score overlay and sprite frame
            // 12, then switches to phase 1 without raising lastBonus, so the counter stays at 7.
            if (lastBonus == 7) {
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, animTarget, cursorX, cursorY + 20);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY + 30, Graphics.VCENTER | Graphics.HCENTER);
                lastAction = 1;
                return;
            }

        } else if (lastAction == 1) {
            // Phase 1 runs on the call after frame 7; the map copy happens before any mode check,
            // so every mode gets it.
            copyMap();
            // Every mode except 12 ends the turn in updateGame and returns without requesting a
            // state here.
            if (GameCanvas.mode != 12) {
                updateGame();
                return;
            }
            // In mode 12 with autoMode on, an empty board ends the round by comparing playerScore
            // with aiScore; in every other case state 50 is requested.
            if (autoMode) {
                if (isBoardEmpty()) {
                    // The three tests cover every outcome: a positive difference loads images and
                    // requests state 4 with the "w" entry, a negative one requests state 5 with
                    // the "l" entry, and a tie shows the "l" entry but requests state 4.
                    if (playerScore - aiScore > 0) {
                        loadImages();
                        String msg = BoardCodec.buildTypedEntry("", "w", 15);
                        GameCanvas.messageBox.show(msg);
                        requestState(4);
                    } else if (playerScore - aiScore < 0) {
                        String msg = BoardCodec.buildTypedEntry("", "l", 15);
                        GameCanvas.messageBox.show(msg);
                        requestState(5);
                    } else if (playerScore == aiScore) {
                        String msg = BoardCodec.buildTypedEntry("", "l", 15);
                        GameCanvas.messageBox.show(msg);
                        requestState(4);
                    }
                } else {
                    requestState(50);
                }
            } else {
                requestState(50);
            }
            // Runs only in mode 12, after the state request: if isBusy is false the pending state
            // is reset, otherwise the match state is cleared.
            if (!isBusy) {
                resetPendingState();
                return;
            }
            clearMatchState();
        }
    }

}
