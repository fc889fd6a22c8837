package app.bluetooth2;

import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.resources.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 连连看游戏界面：绘制选中效果，处理玩家点击与AI自动消除。
 */
public final class BoardScreen {

    /**
     * Screen state passed to setState; taps are accepted only in 50 or 10, computer picks only in
     * 50, and successful links move it to 51 or 74.
     */
    public int state;
    private static int flashCount = 0;
    public static ResourceLoader resourceLoader;
    /**
     * Player picks in board coordinates: grid[x][y] is read after adding one to a tapped cell, and
     * negative grid values are prop cells handed to eraseLine.
     */
    private int firstRow = -1;
    private int firstCol = -1;
    private int secondRow = -1;
    private int secondCol = -1;
    /**
     * Packed first and second player picks as row | col << 7, or -1 while not yet packed.
     */
    private int cursorKey = -1;
    private int endCode = -1;
    /**
     * Result of the last player tryConnect; -1 means the pair could not be linked.
     */
    private int focusIndex = -1;
    /**
     * Highlight countdown set to 10 on a player link and lowered once every ten draws of
     * drawSelectionEffect.
     */
    private int effectTimer = 0;
    private int animTarget = 0;
    private int slideOffset = 0;
    private int dropOffset = 0;
    private boolean dirty = false;
    private int fallDelay = 100;
    private boolean isBusy = false;
    private boolean active2 = true;
    private int tempAnimFrame = 0;
    private FlowBoard board = null;
    public static Image bgImage;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private int boardX = 0;
    private int boardY = 0;
    private int popupX = -1;
    private int popupY = -1;
    public int focusIndex3 = -1;
    /**
     * Highlight frame that cycles 0..5 and chooses between the two tip frame pairs.
     */
    private int animFrame = 0;
    private int animSpeed = 0;
    private boolean animMirror = false;
    private boolean hasSelection = false;
    /**
     * Computer cursor cell, moved one step per stepAiCursor call toward aiTarget; aiAlt holds the
     * other end of the chosen pair.
     */
    private int aiCurX = 0;
    private int aiCurY = 0;
    private int aiTargetX = -1;
    private int aiTargetY = -1;
    private int aiAltX = -1;
    private int aiAltY = -1;
    private int aiAnimState = 0;
    private int aiAnimTicks = 0;
    private boolean aiFlip = false;
    /**
     * Computer counterpart of effectTimer; while it is above zero, each new computer link raises
     * comboCount.
     */
    private int aiTimer = 0;
    private int comboCount = 0;
    /**
     * Computer picks in board coordinates, packed into aiFirstCode and aiSecondCode the same way
     * as the player picks.
     */
    private int aiFirstRow = -1;
    private int aiFirstCol = -1;
    private int aiSecondRow = -1;
    private int aiSecondCol = -1;
    private int aiFirstCode = -1;
    private int aiSecondCode = -1;
    private int aiLinkType = -1;
    Image cursorImage = null;
    int cursorIndex = -1;
    public BoardCodec boardState;
    public int levelIndex2 = 0;
    public Image background;
    /**
     * Scratch grid whose top-left area is zeroed on each computer pick.
     */
    private int[][] aiVisited;
    private boolean blinking = false;
    private boolean aiPicked = false;
    public static int[][] fullBoard;
    public int commandCode;
    public boolean autoMode;

    /**
     * Note the argument order: cellY comes before cellX. The center is cellX*25+originX+12, so
     * cellX=2 with originX=10 gives 72. Anchor 36 is LEFT|BOTTOM in MIDP Graphics.
     */
    private void drawSelectionEffect(Graphics g, int cellY, int cellX, int originX, int originY) {
        int centerX = cellX * 25 + originX + 12;
        int centerY = cellY * 30 + originY + 15;

        // Frames 0..2 use tip frame 5, or 4 when mirrored. Frames 3..5 use 7 or 6. A prop cell
        // (negative grid value) draws prop frames instead.
        if (this.animFrame >= 0 && this.animFrame <= 2) {
            if (!this.animMirror) {
                Game.tipSprite.setFrame(5);
            } else {
                Game.tipSprite.setFrame(4);
            }

            if (cellX > -1 && cellY > -1 && this.board.grid[cellX + 1][cellY + 1] < 0) {
                g.drawImage(Game.propSprite.getFrame(16), centerX, centerY, 36);
                g.drawImage(Game.propSprite.getFrame(13), centerX - 1, centerY + 7, 36);
            } else {
                g.drawImage(Game.tipSprite.image, centerX, centerY, 36);
            }
        }

        if (this.animFrame >= 3 && this.animFrame <= 5) {
            if (!this.animMirror) {
                Game.tipSprite.setFrame(7);
            } else {
                Game.tipSprite.setFrame(6);
            }

            if (this.board.grid[cellX + 1][cellY + 1] < 0) {
                g.drawImage(Game.propSprite.getFrame(16), centerX, centerY, 36);
                g.drawImage(Game.propSprite.getFrame(12), centerX - 1, centerY + 7, 36);
            } else {
                g.drawImage(Game.tipSprite.image, centerX, centerY, 36);
            }

            // Wraps the cycle after frame 5, though the timer branch below may change animFrame
            // again in the same draw.
            if (this.animFrame == 5) {
                this.animFrame = 0;
            }
        }

        // While the countdown runs, the frame is held at 4 and mirroring flips every draw. The
        // countdown drops only when animSpeed%10==1, so ten steps take roughly a hundred draws.
        if (this.effectTimer != 0) {
            // One-shot prompt: clearing active2 and hasSelection makes it fire at most once in
            // modes 9 and 10.
            if (this.active2 && (Game.mode == 9 || Game.mode == 10) && this.hasSelection && !Game.promptDisabled) {
                this.setState(10);
                this.commandCode = 4;
                this.active2 = false;
                this.hasSelection = false;
                this.updateCommands();
            }
            this.animFrame = 4;
            this.animSpeed++;

            if (this.animSpeed % 10 == 1) {
                this.effectTimer--;
            }

            this.animMirror = !this.animMirror;
        } else {
            this.animTarget = 0;
            this.animFrame++;
            this.animMirror = false;
        }

        // Final overlay for this draw. On prop cells, tempAnimFrame%3 shows frame 12, then
        // nothing, then 13, which gives a blink.
        if (this.board.grid[cellX + 1][cellY + 1] < 0) {
            g.drawImage(Game.propSprite.getFrame(16), centerX, centerY, 36);
            this.tempAnimFrame++;

            if (this.tempAnimFrame % 3 == 0) {
                g.drawImage(Game.propSprite.getFrame(12), centerX - 1, centerY + 7, 36);
            } else if (this.tempAnimFrame % 3 == 2) {
                g.drawImage(Game.propSprite.getFrame(13), centerX - 1, centerY + 7, 36);
            }
        } else {
            g.drawImage(Game.tipSprite.image, centerX, centerY, 36);
        }
    }

    /**
     * Draws the computer pick highlight with the same 25x30 cell layout, using tip frames 0..3
     * driven by aiAnimState and aiFlip.
     */
    private void drawPairEffect(Graphics g, int cellY, int cellX, int originX, int originY) {
        int centerX = cellX * 25 + originX + 12;
        int centerY = cellY * 30 + originY + 15;

        if (this.aiAnimState >= 0 && this.aiAnimState <= 2) {
            if (!this.aiFlip) {
                Game.tipSprite.setFrame(1);
            } else {
                Game.tipSprite.setFrame(0);
            }

            g.drawImage(Game.tipSprite.image, centerX, centerY, 36);
        }

        if (this.aiAnimState >= 3 && this.aiAnimState <= 5) {
            if (!this.aiFlip) {
                Game.tipSprite.setFrame(3);
            } else {
                Game.tipSprite.setFrame(2);
            }

            g.drawImage(Game.tipSprite.image, centerX, centerY, 36);

            if (this.aiAnimState == 5) {
                this.aiAnimState = 0;
            }
        }

        // Advances every draw, so the frame always moves on even though it was reset to 0 at frame
        // 5.
        this.aiAnimState++;

        // aiTimer drops once every ten draws, mirroring effectTimer. Flipping stops once it
        // reaches zero.
        if (this.aiTimer != 0) {
            this.aiAnimTicks++;

            if (this.aiAnimTicks % 10 == 1) {
                this.aiTimer--;
            }

            this.aiFlip = !this.aiFlip;
        } else {
            this.aiFlip = false;
        }

        g.drawImage(Game.tipSprite.image, centerX, centerY, 36);
    }

    // Picks the next pair for the AI cursor, preferring the nearer end first
    private void resetTargets() {
        // Cleared before selectCell so that the values read below are the ones selectCell writes.
        FlowBoard.firstRow = -1;
        FlowBoard.firstCol = -1;
        FlowBoard.secondRow = -1;
        FlowBoard.secondCol = -1;

        this.board.selectCell();
        this.aiFirstRow = -1;
        this.aiFirstCol = -1;
        this.aiSecondRow = -1;
        this.aiSecondCol = -1;

        // If the board's first end, less one, equals the player's current first pick, the computer
        // aims elsewhere: at the second end, or at the board's conflict cells when these are set.
        if (FlowBoard.firstRow - 1 == this.firstRow && FlowBoard.firstCol - 1 == this.firstCol) {
            if (this.board.conflictRow == -1 && this.board.conflictCol == -1) {
                this.aiTargetX = FlowBoard.secondRow - 1;
                this.aiTargetY = FlowBoard.secondCol - 1;
                this.aiAltX = FlowBoard.firstRow - 1;
                this.aiAltY = FlowBoard.firstCol - 1;
            } else {
                this.aiTargetX = this.board.conflictRow - 1;
                this.aiTargetY = this.board.conflictCol - 1;
                this.aiAltX = this.board.conflictPairRow - 1;
                this.aiAltY = this.board.conflictPairCol - 1;
            }
        } else {
            this.aiTargetX = FlowBoard.firstRow - 1;
            this.aiTargetY = FlowBoard.firstCol - 1;
            this.aiAltX = FlowBoard.secondRow - 1;
            this.aiAltY = FlowBoard.secondCol - 1;
        }

        // Compares horizontal distance only, and a tie also picks the second end. Example:
        // aiCurX=3, target 7, alt 4 gives 4 >= 1, so the second end becomes the target.
        if (Math.abs(this.aiCurX - this.aiTargetX) >= Math.abs(this.aiCurX - this.aiAltX)) {
            this.aiTargetX = FlowBoard.secondRow - 1;
            this.aiTargetY = FlowBoard.secondCol - 1;
            this.aiAltX = FlowBoard.firstRow - 1;
            this.aiAltY = FlowBoard.firstCol - 1;
        }
    }

    // Moves the AI cursor one cell toward its target, then clicks it on arrival
    private void stepAiCursor() {
        // Moves along X first and only then along Y, one cell per call. From (2,5) to (4,3) this
        // takes four calls, and a fifth call picks the cell.
        if (this.aiCurX - this.aiTargetX > 0) {
            this.aiCurX--;
        } else if (this.aiCurX - this.aiTargetX < 0) {
            this.aiCurX++;
        } else if (this.aiCurX - this.aiTargetX == 0) {
            if (this.aiCurY - this.aiTargetY > 0) {
                this.aiCurY--;
            } else if (this.aiCurY - this.aiTargetY < 0) {
                this.aiCurY++;
            } else if (this.aiCurY - this.aiTargetY == 0) {
                this.aiSelectCell(this.aiCurX, this.aiCurY);
            }
        }
    }

    /**
     * Shows one pick position on the message bar: mark 0, 1 or 2 selects entry type 2, 12 or 13.
     * Any other mark leaves the entry unchanged.
     */
    private void showMessage(int b, int c, int mark) {
        String[] entries = { "", "" };
        String[] posEntry = { BoardCodec.pairToString(b, c) };

        switch (mark) {
            case 0 :
                entries[0] = BoardCodec.buildTypedEntry(entries[0], posEntry[0], 2);
                break;
            case 1 :
                entries[0] = BoardCodec.buildTypedEntry(entries[0], posEntry[0], 12);
                break;
            case 2 :
                entries[0] = BoardCodec.buildTypedEntry(entries[0], posEntry[0], 13);
                break;
        }

        Game.messageBar.showMessage(entries[0]);
    }

    /**
     * a and b are screen cell coordinates and are stored plus one.
     */
    private void onCellClick(int a, int b) {
        if (this.state != 50 && this.state != 10) {
            return;
        }

        if (this.firstRow == -1 && this.firstCol == -1) {
            // A tap on the cell the computer holds as its first pick is ignored.
            if (a + 1 != this.aiFirstRow || b + 1 != this.aiFirstCol) {
                this.firstRow = a + 1;
                this.firstCol = b + 1;
                this.blinking = true;

                // Tapping an empty cell (0) cancels the first pick.
                if (this.board.grid[this.firstRow][this.firstCol] == 0) {
                    this.firstRow = -1;
                    this.firstCol = -1;
                } else {
                    Game.playSound(Game.clickSound, false);

                    // A prop cell acts at once through eraseLine and returns without trying a
                    // link.
                    if (this.board.grid[this.firstRow][this.firstCol] < 0) {
                        this.dirty = true;
                        Game.playSound(Game.daojuSound, false);
                        this.eraseLine(this.board.grid[this.firstRow][this.firstCol], this.firstRow, this.firstCol, false);
                        return;
                    }
                }
            }
        } else if (this.firstRow != -1 && this.firstCol != -1 && this.secondRow == -1 && this.secondCol == -1) {
            // An empty second tap leaves the second pick unset. tryLink then packs endCode as -1 |
            // -1<<7 = -1 and returns early.
            if (this.board.grid[a + 1][b + 1] == 0) {
                this.secondRow = -1;
                this.secondCol = -1;
            } else if (this.board.grid[a + 1][b + 1] < 0) {
                this.firstRow = a + 1;
                this.firstCol = b + 1;
                this.dirty = true;
                Game.playSound(Game.daojuSound, false);
                this.eraseLine(this.board.grid[this.firstRow][this.firstCol], this.firstRow, this.firstCol, false);
                this.secondRow = -1;
                this.secondCol = -1;
                return;
            } else {
                this.secondRow = a + 1;
                this.secondCol = b + 1;
                Game.playSound(Game.clickSound, false);
            }
        }

        // In mode 12, taps only select cells unless autoMode is on.
        if (Game.mode != 12) {
            this.tryLink();
            return;
        }

        if (this.autoMode) {
            this.tryLink();
        }
    }

    private void tryLink() {
        // Tapping the same cell twice clears both picks.
        if (this.firstRow == this.secondRow && this.firstCol == this.secondCol && this.secondRow != -1
                && this.secondCol != -1) {
            this.firstRow = -1;
            this.firstCol = -1;
            this.secondRow = -1;
            this.secondCol = -1;
            Game.playSound(Game.clickSound, false);
            return;
        }

        // Cell coordinates are packed as x | y << 7
        if ((this.cursorKey == -1 && this.firstRow != -1 && this.firstCol != -1)
                || (this.endCode == -1 && this.secondRow != -1 && this.secondCol != -1)) {
            // Example: row 3, col 5 packs to 3 | 640 = 643, and it decodes back as 643&127=3 and
            // 643>>7&127=5. Coordinates must stay below 128.
            this.cursorKey = this.firstRow | this.firstCol << 7;
            this.endCode = this.secondRow | this.secondCol << 7;
        }

        if (this.cursorKey == -1 || this.endCode == -1) {
            return;
        }

        this.focusIndex = this.board.tryConnect(
                this.cursorKey & 127,
                this.cursorKey >> 7 & 127,
                this.endCode & 127,
                this.endCode >> 7 & 127);

        // On failure, the second pick becomes the new blinking first pick. The cant-link sound
        // plays only when both cells hold the same tile value.
        if (this.focusIndex == -1) {
            if (this.board.grid[this.firstRow][this.firstCol] == this.board.grid[this.secondRow][this.secondCol]) {
                Game.playSound(Game.cantLinkSound, false);
            }

            this.firstRow = this.secondRow;
            this.firstCol = this.secondCol;
            this.blinking = true;
            this.secondRow = -1;
            this.secondCol = -1;
            this.endCode = -1;
            this.cursorKey = -1;
            return;
        }

        this.resetOffsets();

        if (Game.mode != 12 || this.autoMode) {
            this.setState(51);
        }

        this.blinking = false;
        Game.playSound(Game.linkSound, false);

        // slideOffset is clamped so it never goes above zero.
        this.slideOffset += 4;
        this.dropOffset -= 4;

        if (this.slideOffset > 0) {
            this.slideOffset = 0;
        }

        // Modes 21 and 12 start no highlight countdown.
        if (Game.mode != 21 && Game.mode != 12) {
            this.effectTimer = 10;
        }

        // Places the popup next to the second pick, then clamps it to the screen.
        this.popupX = this.secondRow * 25 + this.boardX - 12;
        this.popupY = this.secondCol * 30 + this.boardY - 15;

        // Example: with screenWidth 240, popupX 200 becomes 240-75=165.
        if (this.popupX + 70 > screenWidth) {
            this.popupX = screenWidth - 70 - 5;
        }

        if (this.popupX - 70 < 0) {
            this.popupX = 75;
        }

        // Mode 10 uses a fixed height of 320 instead of the screen height.
        int boardHeight = Game.mode == 10 ? 320 : screenHeight;

        // Example: with a height of 320, popupY 300 fails the test (333 >= 320) and becomes 257.
        if (this.popupY + 33 >= boardHeight) {
            this.popupY = boardHeight - 33 - 30;
        }
    }

    private void aiSelectCell(int a, int b) {
        if (this.state != 50) {
            return;
        }

        // Zeroes aiVisited rows 1..a and columns 1..b. Nothing is cleared when a or b is 0.
        for (int i = 0; i < a; i++) {
            for (int j = 0; j < b; j++) {
                this.aiVisited[i + 1][j + 1] = 0;
            }
        }

        if (this.aiFirstRow == -1 && this.aiFirstCol == -1) {
            // Landing on the player's first pick sends the cursor to the board's conflict cells
            // and drops any packed codes.
            if (a + 1 == this.firstRow && b + 1 == this.firstCol) {
                this.aiTargetX = this.board.conflictRow - 1;
                this.aiTargetY = this.board.conflictCol - 1;
                this.aiAltX = this.board.conflictPairRow - 1;
                this.aiAltY = this.board.conflictPairCol - 1;
                this.aiFirstCode = -1;
                this.aiSecondCode = -1;
            } else {
                this.aiPicked = true;
                this.aiFirstRow = a + 1;
                this.aiFirstCol = b + 1;

                if (this.board.grid[this.aiFirstRow][this.aiFirstCol] == 0) {
                    this.aiFirstRow = -1;
                    this.aiFirstCol = -1;
                    this.aiFirstCode = -1;
                    this.aiSecondCode = -1;

                    this.resetTargets();
                    this.stepAiCursor();
                } else {
                    // Any exception from eraseLine drops the pick and retargets instead of
                    // propagating.
                    try {
                        if (this.board.grid[this.aiFirstRow][this.aiFirstCol] < 0) {
                            this.dirty = true;
                            this.eraseLine(this.board.grid[this.aiFirstRow][this.aiFirstCol], this.aiFirstRow,
                                    this.aiFirstCol, true);
                        }
                    } catch (Exception e) {
                        this.aiFirstRow = -1;
                        this.aiFirstCol = -1;
                        this.aiFirstCode = -1;
                        this.aiSecondCode = -1;

                        this.resetTargets();
                        this.stepAiCursor();
                        System.out.print("AI\u70b9\u51fb1\u5224\u65ad\u662f\u5426\u9053\u5177\u65f6\u51fa\u9519");
                    }
                }
            }
        } else if (this.aiSecondRow == -1 && this.aiSecondCol == -1) {
            // An empty second cell drops the pick and retargets the cursor at once.
            this.aiSecondRow = a + 1;
            this.aiSecondCol = b + 1;

            if (this.board.grid[this.aiSecondRow][this.aiSecondCol] == 0) {
                this.aiSecondRow = -1;
                this.aiSecondCol = -1;
                this.aiFirstCode = -1;
                this.aiSecondCode = -1;

                this.resetTargets();
                this.stepAiCursor();
            }
        }

        // Packs the computer picks exactly as tryLink packs the player picks.
        if ((this.aiFirstCode == -1 && this.aiFirstRow != -1 && this.aiFirstCol != -1)
                || (this.aiSecondCode == -1 && this.aiSecondRow != -1 && this.aiSecondCol != -1)) {
            this.aiFirstCode = this.aiFirstRow | this.aiFirstCol << 7;
            this.aiSecondCode = this.aiSecondRow | this.aiSecondCol << 7;
        }

        if (this.aiFirstCode != -1 && this.aiSecondCode != -1) {
            this.aiLinkType = this.board.tryConnect(
                    this.aiFirstCode & 127,
                    this.aiFirstCode >> 7 & 127,
                    this.aiSecondCode & 127,
                    this.aiSecondCode >> 7 & 127);

            // On failure, mode 12 keeps the second pick as the new first pick. Other modes drop
            // the second pick and choose a new pair.
            if (this.aiLinkType == -1) {
                if (Game.mode == 12) {
                    if (this.board.grid[this.aiFirstRow][this.aiFirstCol] == this.board.grid[this.aiSecondRow][this.aiSecondCol]) {
                        Game.playSound(Game.cantLinkSound, false);
                    }

                    this.aiFirstRow = this.aiSecondRow;
                    this.aiFirstCol = this.aiSecondCol;
                    this.aiPicked = true;

                    this.aiSecondRow = -1;
                    this.aiSecondCol = -1;
                    this.aiSecondCode = -1;
                    this.aiFirstCode = -1;
                } else {
                    this.aiPicked = true;

                    this.aiSecondRow = -1;
                    this.aiSecondCol = -1;
                    this.aiFirstCode = -1;
                    this.aiSecondCode = -1;

                    System.out.println("lanya");

                    this.resetTargets();
                }
            } else {
                this.aiPicked = false;

                // A link made while aiTimer is still running counts as a combo; otherwise the
                // combo and tick counters restart.
                if (this.aiTimer > 0) {
                    this.comboCount++;
                } else {
                    this.comboCount = 0;
                    this.aiAnimTicks = 0;
                }

                if (Game.mode != 21 && Game.mode != 12) {
                    this.aiTimer = 10;
                }

                this.isBusy = true;

                if (Game.mode == 12 && this.autoMode) {
                    String[] entries = { "", "" };
                    entries[0] = BoardCodec.buildTypedEntry(entries[0], BoardCodec.intToString(0), 3);
                    Game.messageBar.showMessage(entries[0]);
                }

                // State 74 follows a computer link, so further calls return at the state check
                // until the state changes.
                this.setState(74);
            }
        }

        // In mode 12 with autoMode on, both picks are shown with marks 1 and 2, and -1,-1 stands
        // in for an unset pick.
        if (Game.mode == 12 && this.autoMode) {
            if (this.aiFirstRow != -1 && this.aiFirstCol != -1) {
                this.showMessage(this.aiFirstRow, this.aiFirstCol, 1);
            } else {
                this.showMessage(-1, -1, 1);
            }

            if (this.aiSecondRow != -1 && this.aiSecondCol != -1) {
                this.showMessage(this.aiSecondRow, this.aiSecondCol, 2);
            } else {
                this.showMessage(-1, -1, 2);
            }
        }
    }
}
