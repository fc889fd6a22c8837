/*
 * Holds the board screen's state machine and routes key presses for it. requestState only queues a
 * state number; processPendingState commits it on a later call and runs that state's entry
 * actions. Those actions play clips, release loaders, prepare text on the hud's text panel, or
 * queue a follow-up state. handleInput first filters keys by the current state, then moves the
 * static anchor cursor with wraparound. It sends fire and soft keys to cell clicks, gold-key
 * linking or the purchase state. In mode 12 every cursor move is sent to the peer; in mode 9
 * movement is ignored while the tutorial runs.
 */
package app.bluetooth2;

import java.io.IOException;

import app.core.media.ResManager;
import app.core.text.TextKit;
import app.game.Device;
import app.game.SoundPlayer;
import app.game.TextLines;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.imagekit.ImageAlpha;
import app.res.ResourceLoader;
import app.sprite.Sprites;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board screen: game state, state transitions and key handling.
public final class BoardScreen {
    /**
     * Current state number, changed only when processPendingState commits pendingState; both
     * methods switch on it.
     */
    public int state;
    /**
     * State that was current before the last commit, -1 until the first one; case 50 compares it
     * with 49.
     */
    private int prevState = -1;
    /**
     * State queued by requestState; -1 means nothing is queued, so processPendingState returns
     * early. A second request before the commit overwrites the first.
     */
    private int pendingState = -1;
    /**
     * Canvas whose text panel, tip step, text length and scroll the entry actions set up, and
     * whose resumeGame the state-2 key handler calls.
     */
    private GameCanvas hud;
    /**
     * Upper bound for anchorY, which wraps within 0..boardRows-1 in every mode; static, so shared
     * by all instances.
     */
    private static int boardRows = 0;
    /**
     * Upper bound for anchorX, which wraps within 0..rows-1; the highlight-clearing loops also use
     * it for the first index.
     */
    private static int rows = 0;
    public static ResourceLoader tileLoader;
    private static int levelIndex = 0;
    /**
     * When false, processPendingState still commits the queued state but skips its entry actions
     * and sets this back to true; requestState always sets it true.
     */
    private boolean active = true;
    private long startTime = 0L;
    /**
     * First and second selected cells for the local player, passed to drawLinkPath in state 51 and
     * to drawEffect in STATE_LINK_EFFECT.
     */
    private int firstRow = -1;
    private int secondRow = -1;
    private int score = 0;
    private int displayedScore = 0;
    private int bonusScore = 0;
    /**
     * A held key is read from Device.heldKey once Device.holdFrames exceeds this, so with 2 a
     * key held for 3 or more frames repeats each call.
     */
    private int keyRepeatThreshold = 2;
    /**
     * Set by the canvas while the board is drawn on the 240x320 portrait screen (mode 10); the
     * in-game menu and the state-9 veil take their layout from it.
     */
    public static boolean portrait = true;
    /**
     * Frame counter for the blinking arrow and blinking menu image; the tip panel masks it to
     * 0..7, while the other branch only uses it modulo 4.
     */
    private int animFrame = 0;
    /**
     * Lets board keys through in state 10, and in modes 9, 21 and 12 lets the action keys work
     * outside state 50.
     */
    private boolean acceptBoardInput;
    /**
     * Set on the gold-key shortage path just before state 20 is queued, so the purchase can be
     * traced back to the board.
     */
    public static boolean paused = false;
    private FlowBoard board = null;
    /**
     * Cursor coordinates: anchorX pairs with rows and anchorY with boardRows. Being static, the
     * cursor keeps its place across instances.
     */
    private static int anchorY = 0;
    private static int anchorX = 0;
    /**
     * When true, drawEffect skips the big score overlay in every frame.
     */
    private boolean inputLocked = false;
    private boolean dropping = false;
    private int dropStep = 0;
    private int dropSpeed = 0;
    private int dropDistance = 0;
    private boolean chainActive = false;
    private boolean bonusActive = false;
    private int chainCount = 0;
    private int chainTimer = 0;
    private int bonusTimer = 0;
    private int bonusValue = 0;
    private int popupX = -1;
    private int popupY = -1;
    private int popupValue = -1;
    private int popupTimer = -1;
    private int effectFrame = 0;
    private int effectX = 0;
    private int effectY = 0;
    private boolean effectVisible = false;
    private int messageTimer = 0;
    private int messageIndex = 0;
    private int swapRow = -1;
    private int swapColumn = -1;
    private int targetRow = -1;
    private int targetColumn = -1;
    private int pathStart = -1;
    private int pathEnd = -1;
    /**
     * Number of valid entries in removedX and removedY; a value of zero draws no particles.
     */
    private int removedCount = 0;
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private int scrollSpeed = 0;
    private Image cellImage = null;
    private Image cursorImage;
    private Image frameImage;
    private int clearedCount = 0;
    private int sparkCount = 0;
    private int fallingCount = 0;
    private int removeCount = 0;
    private boolean refillPending = false;
    private int refillTimer = 0;
    private int refillStep = 0;
    private int[] columnHeights = null;
    private int[] columnTargets = null;
    private boolean columnsDirty = false;
    private boolean[][] lockedCells = null;
    /**
     * Pixel origin of the board: cell (x, y) maps to x * 25 + boardX - 12 and y * 30 + boardY -
     * 15.
     */
    private int boardX = 0;
    private int boardY = 0;
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int boardWidth = 0;
    private int boardHeight = 0;
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int[][] cellColors;
    private int colorCount = 0;
    public Image tileSheet = null;
    int trackIndex = -1;
    public BoardCodec codec;
    private int itemCount = 0;
    private int usedItems = 0;
    private int itemTimer = 0;
    private int comboTimer = 0;
    private int comboBonus = 0;
    private int tutorialStep = 0;
    /**
     * Cleared with a one-cell offset, [row+1][column+1], after each fire press, so it must be at
     * least rows+1 by boardRows+1; index 0 is never reset here.
     */
    private int[][] cellShiftY;
    private boolean autoHint = false;
    private int hintTimer = 0;
    /**
     * Only when this is true does mode 10 clear the cells flagged in visited before matches are
     * applied.
     */
    private boolean matchFound = false;
    private int matchCount = 0;
    private int matchScore = 0;
    private int matchBonus = 0;
    private int reachableCount = 0;
    /**
     * Per levelIndex, five scores kept in descending order by the insertion in updateBoard.
     */
    public static int[][] tetrisRecords;
    private int chosenSlot;
    /**
     * Chooses what state 10 loads: 3 selects tutorial tips, 4 loads text 2, anything else loads
     * nothing.
     */
    public int commandCode;
    private int frameCounter;
    private int dropDelay;
    private int dropTimer;
    private int introFrame;
    private int rankBlinkTick;
    private boolean introDone;
    private int stageScore;
    /**
     * In GameCanvas.mode 12 this makes entering state 50 encode the grid, and makes fire click the
     * cell instead of only printing the coordinates.
     */
    public boolean isHost;
    public static int[] stageScores;
    private boolean dataLoaded;
    /**
     * State codes that render switches on; the plain numbers 4 to 10 and 51 used in render share
     * this same space.
     */
    public static final int STATE_TITTLE = 20;
    private static final int STATE_MENU = 21;
    private static final int STATE_LEVEL_MENU = 22;
    private static final int STATE_GLOBAL_MENU = 23;
    public static final int STATE_SETTING = 24;
    private static final int STATE_HELP = 25;
    public static final int STATE_PLAY = 50;
    private static final int STATE_LINK_EFFECT = 52;
    private static final int STATE_NEWHI = 31;
    private static final int STATE_HI = 32;
    private static final int STATE_ADD_ROW1 = 61;
    private static final int STATE_ADD_COL1 = 71;
    private static final int STATE_HINT_BLINK = 62;
    private static final int STATE_RIVAL_EFFECT = 73;
    private static final int STATE_RIVAL_LINK = 74;
    private static final int STATE_PAUSE = 90;
    private static final int STATE_HURRY = 49;
    private static final int STATE_GOLD = 60;
    private static final int STATE_RIGHT = 75;
    private static final int STATE_PAYMENT_SENT =70;
    private static final int STATE_BORDER = 2;
    private static final int STATE_SELECT_ROW = 3;
    private long lastTime = 0;
    private int firstCol = -1;
    private int secondCol = -1;
    /**
     * These three values are passed, in this order, as the last three arguments to drawLinkPath in
     * state 51.
     */
    private int firstCode = -1;
    private int secondCode = -1;
    /**
     * Result of the last player findMove; -1 means the pair could not be linked.
     */
    private int linkType = -1;
    /**
     * Receives a copy of board.grid from copyMap and must be at least (rows + 2) by (boardRows + 2).
     */
    private int[][] gridCopy = null;
    private boolean rivalLinked = false;
    private boolean finished = false;
    private long lastRequestTime = 0;
    private long deadline = 0;
    public boolean introPending = true;
    private int textPage = -1;
    /**
     * Lets the scene-6, coin_cnt 1 branch of the result panel go to state 25 only the first time;
     * after that, the same key takes the coin_cnt 1 path.
     */
    private boolean active3 = true;
    /**
     * Right screen edge, used to keep the gain number from running off the right side.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public int focusIndex3 = -1;
    /**
     * Cell position of the second cursor, which drawFrame and STATE_HINT_BLINK draw with
     * drawPairEffect in modes 21 and 12.
     */
    private int aiCurX = 0;
    private int aiCurY = 0;
    /**
     * Cells and codes of the second side's move, used by STATE_RIVAL_LINK and STATE_RIVAL_EFFECT in
     * place of the local selection.
     */
    private int aiFirstRow = -1;
    private int aiFirstCol = -1;
    private int aiSecondRow = -1;
    private int aiSecondCol = -1;
    private int aiFirstCode = -1;
    private int aiSecondCode = -1;
    private int aiLinkType = -1;
    private Image highlightImage;
    Image backgroundImage =null;
    /**
     * Pixel centres of each padded grid cell, read by the STATE_ADD_ROW1 and STATE_ADD_COL1 overlay.
     */
    private int[][] cellX = null;
    private int[][] cellY = null;
    /**
     * Frame count of the STATE_HINT_BLINK blink, from 0 to 10; blinkState flips on odd counts, so
     * it flips five times before the state ends.
     */
    private int blinkCounter =0;
    private boolean blinkState =false;
    private int flashStep =0;
    /**
     * Rectangle cleared to -1 on all sides when the STATE_HINT_BLINK blink ends.
     */
    private int blinkFirstX =-1;
    private int blinkSecondX =-1;
    private int blinkFirstY =-1;
    private int blinkSecondY =-1;
    /**
     * Overlay timers shared by states 4, 5 and 9: dropCount / 2 selects the animation phase,
     * dropTimer is the sprite's y position, dropDelay counts the bounce steps and introFrame picks
     * the animation frame.
     */
    private int dropCount;
    private int boardBackground = -1;
    private int screenTransition = 0;
    private boolean promptPending = true;
    /**
     * Gates moving past a tip page; set after hud.showTip during the first steps, and cleared at
     * tip steps 5, 8, 9, 10 and 11 when their text fits in one page.
     */
    boolean canAdvance;
    /**
     * Drives the sending animation; each frame draws dotCounter/2 dots, and the counter wraps
     * after 10, giving 0 to 5 dots.
     */
    private int dotCounter;
    public Image background;
    /**
     * Board size before the latest mode-10 growth step, used to copy old cells into the rebuilt
     * board.
     */
    private static int prevRows = 0;
    private static int prevColumns = 0;
    /**
     * In mode 10 this is set to board.grid itself, not a copy, so later writes to either name
     * change the same array.
     */
    private static int[][] prevGrid = null;
    private int pendingDrops = 0;
    /**
     * Countdown position held as a negative number, so -slideOffset is the elapsed amount; it ends
     * the round at 120 and is then pinned to -214.
     */
    private int slideOffset = 0;
    /**
     * When true, drawEffect anchors the explosion on the hover cell instead of the target cell.
     */
    private boolean itemUsed = false;
    /**
     * Frames of growTick between growth steps. With 100, growth fires at ticks 101, 201, 301 and
     * so on.
     */
    private int fallDelay = 100;
    private int growTick = 0;
    private int growStep = 1;
    public static Graphics bufferGraphics;
    private boolean busy = false;
    private boolean hasSelection = false;
    /**
     * Compared with playerScore to decide the winner when a mode 12 auto round ends on an empty
     * board.
     */
    private int aiScore = 0;
    /**
     * The AI acts once every aiPeriod ticks. It must be nonzero whenever the mode-21 AI branch
     * runs, or the modulo throws ArithmeticException.
     */
    private int aiPeriod = 0;
    /**
     * AI target cells are zero-based, so the grid is read at index+1.
     */
    private int aiTargetX = -1;
    private int aiTargetY = -1;
    private int aiAltX = -1;
    private int aiAltY = -1;
    private int aiTick = 0;
    /**
     * Flags the cells to clear in mode 10; it is indexed like board.grid with a one-cell offset,
     * so it needs at least rows + 1 by boardRows + 1 entries.
     */
    private boolean[][] visited = null;
    private int playerScore = 0;
    private int filledCells = 0;
    private int tileKinds = 0;
    /**
     * Negative tile codes for special tiles. The growth step indexes this array with randomInt(0,
     * 9).
     */
    private int[] itemCodes = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
    /**
     * Holds a value per cell that applyMatches copies back into an emptied cell in modes other
     * than 12, instead of listing that cell as removed.
     */
    private int[][] itemGrid = null;
    private int itemKinds = 12;
    private int specialCol = 0;
    private int specialRow = 0;
    /**
     * Drawn from randomInt(0, specialRange). Only a result of 0 or below places a special tile on
     * the new bottom row.
     */
    private int specialChance = 0;
    private int specialTile = 0;
    private int specialRange = 0;
    private int[][] cellShiftX;
    private boolean autoMatchPending = false;
    /**
     * Stays -1 when the final score does not make the table.
     */
    private int recordRank;
    private int menuCursor;
    private static int flashCount = 0;
    /**
     * Highlight countdown set to 10 on a player link and lowered once every ten draws of
     * drawSelectionEffect.
     */
    private int effectTimer = 0;
    /**
     * Passed to drawBigScore on every animation frame from 1 to 7.
     */
    private int combo = 0;
    /**
     * When negative, it climbs by 2 per frame back to 0 and is used as the countdown marker's y.
     */
    private int dropOffset = 0;
    private int tempAnimFrame = 0;
    /**
     * Highlight frame that cycles 0..5 and chooses between the two tip frame pairs.
     */
    private int highlightFrame = 0;
    private int animSpeed = 0;
    private boolean animMirror = false;
    private int aiAnimState = 0;
    private int aiAnimTicks = 0;
    private boolean aiFlip = false;
    /**
     * Computer counterpart of effectTimer; while it is above zero, each new computer link raises
     * comboCount.
     */
    private int aiTimer = 0;
    private int comboCount = 0;
    public int tileWidth = 0;
    /**
     * Scratch grid whose top-left area is zeroed on each computer pick.
     */
    private int[][] flagGrid;
    private boolean blinking = false;
    private boolean aiPicked = false;
    /**
     * In modes 9, 21 and 12, a value from 1 to 4 picks which compaction runs after matches are
     * applied; any other value skips compaction.
     */
    private static int gravityMode = 0;
    private int lastGain = 0;
    /**
     * Animation phase: 0 while the explosion frames play, and 1 once they finish, so the next call
     * settles the turn.
     */
    private int explosionPhase = 0;
    /**
     * Frame counter within phase 0; drawEffect raises it by one per call from 0 to 7, and there it
     * stops and explosionPhase becomes 1.
     */
    private int explosionFrame = 0;
    /**
     * Paired by index with removedY for the first removedCount entries: removedX[i] is used as the
     * cell's x and removedY[i] as its y when particles are placed.
     */
    private int[] removedX = null;
    private int[] removedY = null;
    /**
     * Particle spread offsets: drawEffect adds 5 to spreadX on frames 3 to 6 and to spreadY on
     * frames 5 and 6, and nothing in that method resets them.
     */
    private int spreadX = 0;
    private int spreadY = 0;
    private static int sharedCounter = 0;
    /**
     * Particle x positions, 80 rows of 4; only rows 0..39 are drawn by paintAnimatedBackground.
     */
    private int[][] particleX = new int[80][4];
    /**
     * Particle y positions, indexed the same way as particleX.
     */
    private int[][] particleY = new int[80][4];
    /**
     * Per-particle offset added to both x and y of particles 1..3 in each row.
     */
    private int[][] particleJitter = new int[80][4];
    private int markerFrame = 0;
    private int countdownTick = 0;
    private int frameInterval = 0;
    private boolean blinkOn = false;
    private int bgColor = 0;
    private int sparkleTick = 0;
    private int pathIndex = 0;
    private int animOffsetX = 0;
    private int animOffsetY = 0;
    private int animStep = 0;
    private int animLoops = 0;
    private boolean frozen = false;
    private int freezeTicks = 0;
    /**
     * Row and column of the first picked cell; -1 in both means nothing is picked, and paintBoard
     * only blinks that cell when both are set.
     */
    private int selectedX = -1;
    /**
     * Row and column of the first picked cell; -1 in both means nothing is picked, and paintBoard
     * only blinks that cell when both are set.
     */
    private int selectedY = -1;
    public int skinIndex = 0;
    /**
     * Number of copies of each special tile kind that placeSpecialTiles writes; entry j is paired
     * with itemCodes[j].
     */
    private int[] itemCopies = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public int tileHeight = 0;
    private int levelPenalty = 0;
    private int itemX = 0;
    private int itemY = 0;
    private static int frameCount = 0;
    private static int axisCol = 0;
    private int blinkDir = 1;
    /**
     * Alternates between 1 and -1 each frame and is the step added to the path offsets.
     */
    private int jitterStep = 1;
    /**
     * Off-screen 320x240 image made only on a full reset. Its size is copied into screenWidth and
     * screenHeight.
     */
    public static Image bufferImage;
    private boolean pathVisible = false;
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
    private boolean[][] reachable;
    /**
     * Per-row empty-cell counter used by isLeftColumnEmpty. emptyRowCount is added to there and
     * never reset in this class.
     */
    private int emptyCellsInRow = 0;
    private int emptyRowCount = 0;
    private boolean firstRun = true;

    static {
        tetrisRecords = new int[8][5];
        stageScores = new int[7];
    }

    public BoardScreen(GameCanvas hud) {
        chosenSlot = -1;
        commandCode = 0;
        frameCounter = 0;
        dropDelay = 0;
        dropTimer = 0;
        introFrame = 0;
        rankBlinkTick = 0;
        introDone = true;
        stageScore = 0;
        dataLoaded = false;
        this.hud = hud;
        initParticles();
    }

    // Switches to the requested state and runs its entry actions.
    public final void processPendingState() {
        // A collection is requested on every call, even when nothing is queued.
        System.gc();
        if (pendingState < 0) {
            return;
        }
        // The commit finishes before any entry action runs, so a requestState made inside a case
        // (49, 60, 70) stays queued for the next call instead of being cleared.
        prevState = state;
        state = pendingState;
        pendingState = -1;
        if (!active) {
            active = true;
            return;
        }
        TextLines panel;
        String message;
        // Most cases return directly; only 21 to 24 break to the shared tail after the switch,
        // which is why panel and message are assigned only there.
        switch (state) {
            case STATE_BORDER:
                return;
            case STATE_SELECT_ROW:
                return;
            case 4:
                // Win and timeout play their clip and then release every loader that exists,
                // dropping tileSheet as well; a failing sound only prints its stack trace,
                // and the releases still run.
                try {
                    Device.playSound(new SoundPlayer("win"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (GameCanvas.primaryLoader != null) {
                    GameCanvas.primaryLoader.release();
                }
                if (GameCanvas.secondaryLoader != null) {
                    GameCanvas.secondaryLoader.release();
                }
                if (tileLoader != null) {
                    tileLoader.release();
                }
                if (GameCanvas.extraLoader != null) {
                    GameCanvas.extraLoader.release();
                }
                tileSheet = null;
                return;
            case 5:
                try {
                    Device.playSound(new SoundPlayer("timeout"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (GameCanvas.primaryLoader != null) {
                    GameCanvas.primaryLoader.release();
                }
                if (GameCanvas.secondaryLoader != null) {
                    GameCanvas.secondaryLoader.release();
                }
                if (tileLoader != null) {
                    tileLoader.release();
                }
                if (GameCanvas.extraLoader != null) {
                    GameCanvas.extraLoader.release();
                }
                tileSheet = null;
                return;
            case 6:
                return;
            case 7:
                // Start time is stamped before the clip, so a slow or failing sound does not shift
                // it.
                startTime = System.currentTimeMillis();
                try {
                    Device.playSound(new SoundPlayer("start"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // trackIndex is drawn with Device.randomInt(0, 3) each time state 7 is entered.
                trackIndex = Device.randomInt(0, 3);
                return;
            case 8:
                return;
            case 10:
                // Scroll and animation frame reset before any new text, so it always shows from
                // its first line.
                hud.textScroll = 0;
                animFrame = 0;
                switch (commandCode) {
                    case 3:
                        // From step 3 the text comes from tutorialLines, shifted by 3 and wrapped
                        // narrower from step 13. For example, tipStep 5 shows tutorialLines[2] at
                        // width 210, and tipStep 13 shows tutorialLines[10] at width 190.
                        if (hud.tipStep >= 3) {
                            hud.textPanel.setText(hud.tutorialLines[hud.tipStep - 3]);
                            hud.textPanel.rewrap(hud.tipStep >= 13 ? 190 : 210, '/');
                            hud.textLength = hud.textPanel.lineCount;
                            return;
                        }
                        // Steps below 3 load text 8 + tipStep, so tipStep 2 loads text 10.
                        hud.loadText(8 + hud.tipStep);
                        return;
                    case 4:
                        hud.loadText(2);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                // With coin_cnt 1 the text embeds smsSentCount and 2 minus it, so after one
                // sent message both numbers read 1. Any other type keeps the previous panel text
                // and only rewraps it.
                switch (GameCanvas.coin_cnt) {
                    case 1:
                        hud.textPanel.setText("\u6c38\u4e45\u5f00\u542f\u7ecf\u5178\u3001\u6311\u6218\u3001\u8fde\u8fde\u4fc4\u7f57\u65af\u6a21\u5f0f\uff0c\u5e76\u8d60\u9001\u84dd\u7259\u6a21\u5f0f\uff0c\u4f60\u5df2\u7ecf\u6210\u529f\u53d1\u9001"
                                + GameCanvas.smsSentCount + "\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u9001"
                                + (2 - GameCanvas.smsSentCount) + "\u6761\u3002");
                        break;
                    case 2:
                        hud.textPanel.setText("\u91d1\u94a5\u5319\u5df2\u7528\u5149\uff0c\u4f7f\u7528\u91d1\u94a5\u5319\u53ef\u4f7f\u7528\u63d0\u793a\u529f\u80fd\u548c\u70b9\u5f00\u573a\u4e0a\u70b8\u51fa\u7684\u6240\u6709\u5f3a\u529b\u8fde\u9501\u9053\u5177\u54e6\uff0c\u83b7\u5f97300\u628a\u91d1\u94a5\u5319\uff0c\u53ea\u97002\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002");
                        break;
                    default:
                        break;
                }
                // Wrapped at width 150 with '|' as the marker character, the same character case
                // 23's messages embed.
                hud.textPanel.rewrap(150, '|');
                hud.textLength = hud.textPanel.lineCount;
                hud.textScroll = 0;
                return;
            case 21:
                // Cases 21 to 24 only pick a message; the tail after the switch sets it, wraps it
                // and resets the scroll.
                panel = hud.textPanel;
                message = "\u53d1\u9001\u4e2d...";
                break;
            case 22:
                panel = hud.textPanel;
                message = "\u4f60\u5df2\u7ecf\u6210\u529f\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u8fd8\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u8bf7\u786e\u5b9a\u3002";
                break;
            case 23:
                panel = hud.textPanel;
                // coin_cnt 1 gets the first success text; every other type gets the second.
                message = GameCanvas.coin_cnt == 1
                        ? "|\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01|\u6240\u6709\u6a21\u5f0f\u5df2\u5168\u90e8\u5f00\u901a\u3002"
                        : "|\u606d\u559c\u60a8\uff0c\u8d2d\u4e70\u6210\u529f\uff01|\u5df2\u83b7\u5f97300\u628a\u91d1\u94a5\u5319\u3002";
                break;
            case 24:
                panel = hud.textPanel;
                message = "\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\uff0c\u8bbe\u7f6e\u672c\u7a0b\u5e8f\u5141\u8bb8\u53d1\u9001\u77ed\u4fe1\u3002";
                break;
            case 25:
                hud.textPanel.setText("\u6700\u68d2\u6700\u597d\u7684\u4e3b\u4eba\uff0c\u65e0\u8bba\u662f\u6e38\u620f\u8fd8\u662f\u4eba\u751f\uff0c\u90fd\u4e0d\u53ef\u4ee5\u8f7b\u6613\u653e\u5f03\u5462\uff0c\u61a7\u61ac\u7684\u672a\u6765\u53c8\u662f\u600e\u6837\uff0c\u96be\u9053\u60a8\u4e0d\u671f\u5f85\u5417\uff1f\u66f4\u597d\u66f4\u65b0\u7684\u73a9\u6cd5\uff0c\u591a\u79cd\u591a\u6837\u7684\u9053\u5177\u548c\u6311\u6218\u3002\u5929\u5929\u6073\u6c42\u4e3b\u4eba\u7559\u4e0b\u6765\uff0c\u4ece\u4eca\u4ee5\u540e\u65e0\u8bba\u53d1\u751f\u4ec0\u4e48\uff0c\u6211\u90fd\u4f1a\u5728\u524d\u65b9\u7b49\u7740\u60a8\uff0c\u966a\u60a8\u4e00\u8d77\u6e21\u8fc7\u6bcf\u4e00\u5206\u5feb\u4e50\u65f6\u5149\uff01");
                // Wrapped with '/' like the tutorial text, not with '|' like the purchase
                // messages.
                hud.textPanel.rewrap(150, '/');
                hud.textLength = hud.textPanel.lineCount;
                hud.textScroll = 0;
                return;
            case STATE_HURRY:
                // 49 only forwards: it queues 50, so the next call enters 50 with prevState 49.
                requestState(STATE_PLAY);
                return;
            case STATE_PLAY:
                // The host sends its grid to the peer in GameCanvas.mode 12; board must be non-null
                // there or board.grid throws.
                if (isHost && GameCanvas.mode == 12) {
                    String text = "";
                    GameCanvas.network.sendText(BoardCodec.buildTypedEntry(text, BoardCodec.gridToString(board.grid), 1));
                }
                if (prevState == STATE_HURRY) {
                    return;
                }
                return;
            case 51:
                return;
            case STATE_LINK_EFFECT:
                return;
            case STATE_GOLD:
                // 60 and 70 queue 61 and 71, which show screen 1 once committed, so leaving takes
                // two calls of this method.
                requestState(STATE_ADD_ROW1);
                return;
            case STATE_ADD_ROW1:
                ScreenManager.show(1);
                return;
            case STATE_HINT_BLINK:
                return;
            case STATE_PAYMENT_SENT:
                requestState(STATE_ADD_COL1);
                return;
            case STATE_ADD_COL1:
                ScreenManager.show(1);
                return;
            case 72:
                return;
            case STATE_RIVAL_EFFECT:
                return;
            case STATE_RIVAL_LINK:
                return;
            case STATE_RIGHT:
                return;
            case STATE_PAUSE:
                return;
            default:
                return;
        }
        // Shared tail for 21 to 24: the same width-150, '|' wrapping and scroll reset as case 20.
        panel.setText(message);
        hud.textPanel.rewrap(150, '|');
        hud.textLength = hud.textPanel.lineCount;
        hud.textScroll = 0;
    }

    public final void requestState(int state) {
        // Only queues the state; nothing changes until processPendingState runs. Setting active
        // makes sure its entry actions will run.
        active = true;
        pendingState = state;
    }

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft key, -7 right soft key.
    public final void handleInput() {
        // Filters by state: 2 and 3 handle their own keys and return, 10 continues only while
        // acceptBoardInput is set, 50, 52, 62 and 73 continue, and every other state ignores
        // input.
        switch (state) {
            case STATE_BORDER:
                switch (Device.savedKey) {
                    case -5:
                    case Canvas.KEY_NUM5:
                    case 36866:
                        // In state 2 the fire key, KEY_NUM5 or code 36866 call hud.resumeGame.
                        hud.resumeGame();
                        break;
                    default:
                        break;
                }
                return;
            case STATE_SELECT_ROW:
                switch (Device.savedKey) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // In state 3 the left soft key, fire or KEY_NUM5 switch the canvas to 10.
                        GameCanvas.requestScene(GameCanvas.SCENE_TETRIS_END);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                if (acceptBoardInput) {
                    break;
                }
                return;
            case STATE_PLAY:
            case STATE_LINK_EFFECT:
            case STATE_HINT_BLINK:
            case STATE_RIVAL_EFFECT:
                break;
            default:
                return;
        }
        switch (Device.savedKey) {
            case -6:
                // The left soft key in state 50 queues 6 unless a mode-9 game with payment
                // disabled is still waiting for its peer. The later -6 case may queue 6 again,
                // which only rewrites the same pending value.
                if (!GameCanvas.paymentEnabled && GameCanvas.tutorialRunning && GameCanvas.mode == 9) {
                    return;
                }
                if (state == STATE_PLAY) {
                    requestState(6);
                }
                break;
            default:
                break;
        }
        // Modes 9, 21 and 12 share a rotated mapping: right and left move anchorY, down and up
        // move anchorX, each with wraparound.
        if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
            // a key held long enough repeats
            int key;
            if (Device.holdFrames > keyRepeatThreshold) {
                key = Device.heldKey;
            } else {
                key = Device.savedKey;
            }
            switch (key) {
                case -4:
                case Canvas.KEY_NUM6:
                    // In mode 9 every move is dropped while the tutorial runs, and the action keys
                    // below are skipped too.
                    if (GameCanvas.mode == 9 && GameCanvas.tutorialRunning) {
                        return;
                    }
                    // Right decrements anchorY and wraps; with boardRows 8, anchorY 0 becomes 7.
                    if (--anchorY < 0) {
                        anchorY = boardRows - 1;
                    }
                    // In mode 12 each accepted move sends the new cursor through sendCursor, one
                    // message per step.
                    if (GameCanvas.mode == 12) {
                        sendCursor();
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (GameCanvas.mode == 9 && GameCanvas.tutorialRunning) {
                        return;
                    }
                    if (++anchorY >= boardRows) {
                        anchorY = 0;
                    }
                    if (GameCanvas.mode == 12) {
                        sendCursor();
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (GameCanvas.mode == 9 && GameCanvas.tutorialRunning) {
                        return;
                    }
                    if (++anchorX >= rows) {
                        anchorX = 0;
                    }
                    if (GameCanvas.mode == 12) {
                        sendCursor();
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (GameCanvas.mode == 9 && GameCanvas.tutorialRunning) {
                        return;
                    }
                    if (--anchorX < 0) {
                        anchorX = rows - 1;
                    }
                    if (GameCanvas.mode == 12) {
                        sendCursor();
                    }
                    break;
                default:
                    break;
            }
            // Action keys apply in state 50, or in another permitted state while acceptBoardInput
            // is set.
            if (state == STATE_PLAY || acceptBoardInput) {
                switch (Device.savedKey) {
                    case -7:
                        // Outside state 50 the right soft key works only at tip step 11.
                        if (state != STATE_PLAY && hud.tipStep != 11) {
                            return;
                        }
                        // Mode 12 skips gold-key handling entirely. Elsewhere the key sound plays
                        // first, and while the tutorial runs nothing further happens unless tip
                        // step is 11.
                        if (GameCanvas.mode != 12) {
                            GameCanvas.playSound(GameCanvas.keySound, false);
                            if (hud.tipStep != 11 && GameCanvas.tutorialRunning) {
                                break;
                            }
                            // With gold keys left this calls autoMatch(false). With none and
                            // payment enabled it starts the purchase: type 2, state 20 queued,
                            // paused set. With none and payment off nothing happens.
                            if (GameCanvas.keyCount > 0) {
                                autoMatch(false);
                                break;
                            }
                            if (GameCanvas.paymentEnabled) {
                                System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
                                GameCanvas.coin_cnt = 2;
                                requestState(20);
                                paused = true;
                                return;
                            }
                        }
                        break;
                    case -6:
                        if (state == STATE_PLAY) {
                            GameCanvas.playSound(GameCanvas.keySound, false);
                            requestState(6);
                        }
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // In mode 12 fire always shows a message at the cursor; only auto mode
                        // also clicks the cell, and otherwise the coordinates are printed.
                        if (GameCanvas.mode == 12) {
                            if (isHost) {
                                onCellClick(anchorX, anchorY);
                                sendPick(anchorX, anchorY, 0);
                            } else {
                                System.out.println(new StringBuffer().append(anchorX).append(",").append(anchorY).toString());
                                sendPick(anchorX, anchorY, 0);
                            }
                        } else if (hud.tipStep == 5) {
                            // tutorial steps only accept the highlighted cell
                            if (anchorX == 6 && anchorY == 0) {
                                onCellClick(anchorX, anchorY);
                            }
                        } else if (hud.tipStep == 8) {
                            if (anchorX == 7 && anchorY == 2) {
                                onCellClick(anchorX, anchorY);
                            }
                        } else if (hud.tipStep == 9) {
                            if (anchorX == 3 && anchorY == 1) {
                                onCellClick(anchorX, anchorY);
                            }
                        } else if (hud.tipStep == 10) {
                            // Step 10 accepts either anchorY 3 or 4 at anchorX 11.
                            if (anchorX == 11 && (anchorY == 3 || anchorY == 4)) {
                                onCellClick(anchorX, anchorY);
                            }
                        } else if (hud.tipStep != 11 && hud.tipStep != 4) {
                            onCellClick(anchorX, anchorY);
                        }
                        // Highlights are cleared after every fire press, whether or not a cell was
                        // clicked.
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < boardRows; column++) {
                                cellShiftY[row + 1][column + 1] = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        // Mode 10 uses the direct mapping (right and left move anchorX, down and up move anchorY)
        // and ignores all keys while inputLocked is set.
        if (GameCanvas.mode == 10 && !inputLocked) {
            int key;
            if (Device.holdFrames > keyRepeatThreshold) {
                key = Device.heldKey;
            } else {
                key = Device.savedKey;
            }
            switch (key) {
                case -4:
                case Canvas.KEY_NUM6:
                    // Wraparound example: with rows 10, anchorX 9 moves right to 0.
                    if (++anchorX >= rows) {
                        anchorX = 0;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (--anchorX < 0) {
                        anchorX = rows - 1;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (++anchorY >= boardRows) {
                        anchorY = 0;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (--anchorY < 0) {
                        anchorY = boardRows - 1;
                    }
                    break;
                default:
                    break;
            }
            switch (Device.savedKey) {
                case -7:
                    // Same gold-key choice as in the other modes, but with no key sound and no
                    // peer check.
                    if (state != STATE_PLAY && hud.tipStep != 11) {
                        break;
                    }
                    if (GameCanvas.keyCount > 0) {
                        autoMatch(false);
                        return;
                    }
                    if (GameCanvas.paymentEnabled) {
                        System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
                        GameCanvas.coin_cnt = 2;
                        requestState(20);
                        paused = GameCanvas.mode != 10;
                    }
                    break;
                case -5:
                case Canvas.KEY_NUM5:
                    // Fire clicks with no tutorial filtering, then clears the vertical shifts the
                    // same way and returns.
                    onCellClick(anchorX, anchorY);
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < boardRows; column++) {
                            cellShiftY[row + 1][column + 1] = 0;
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * The key code a tap at (x, y) of the board's drawing stands for: 4096 plus the item on the
     * in-game menu, whose items lie 40 pixels apart, or 20480 plus the cell on the board, n =
     * column * boardRows + row as paintBoard reads it; 0 elsewhere.
     */
    final int touchCode(int x, int y) {
        if (state == 6) {
            int listY = GameCanvas.mode == 10 || GameCanvas.mode == 12 ? 80 : 40;
            return y < listY ? 0 : 4096 + Math.min((y - listY) / 40, 5);
        }
        for (int i = 1; cellX != null && i <= rows; i++) {
            for (int j = 1; j <= boardRows; j++) {
                if (Math.abs(x - cellX[i][j]) <= 12 && Math.abs(y - cellY[i][j]) <= 15) {
                    return 20480 + (i - 1) * boardRows + j - 1;
                }
            }
        }
        return 0;
    }

    // Sends the cursor position to the peer.
    private void sendCursor() {
        String text = "";
        // Builds a type-5 entry from BoardCodec.intPairKey(anchorX, anchorY) and sends it at once;
        // GameCanvas.network must be non-null whenever mode 12 moves the cursor.
        String entry = BoardCodec.buildTypedEntry(text, BoardCodec.intPairKey(anchorX, anchorY), 5);
        GameCanvas.network.sendText(entry);
    }

    /*
     * Draws one frame of a tile-linking board screen as a state machine keyed on the state field.
     * Each render call paints the layers for the current state and often calls requestState for the
     * next frame, so states 7, 51, STATE_RIVAL_LINK and STATE_PAUSE last one frame each. The board
     * is held in a grid padded by a one-cell border, with interior cells at indices 1..rows and
     * 1..boardRows. Two cursors are drawn over it: the shared static anchor, which stepToward can
     * move, and the aiCurX/aiCurY pair. render also handles a trial cut-off, a delayed music start,
     * end-of-game overlays that can submit a score, and resends while mode 12 waits for data.
     */

    // Moves the anchor one step toward (x, y): the x axis first, then y.
    private static void stepToward(int x, int y) {
        if (x - anchorX > 0) {
            anchorX++;
        } else if (x - anchorX < 0) {
            anchorX--;
        } else if (x - anchorX == 0) {
            if (y - anchorY > 0) {
                anchorY++;
            } else if (y - anchorY < 0) {
                anchorY--;
            }
        }
    }

    /**
      * Runs the tutorial cursor and then draws both cursors. For tutorial steps 5, 8, 9 and 10, the
      * anchor walks toward a fixed cell on every second frame, so the four-step move above takes
      * eight frames. This shares frameCounter with render's trial counter, so both advance it.
      */
    private void drawFrame(Graphics g) {
        frameCounter++;
        switch (hud.tipStep) {
            case 5:
                if (frameCounter % 2 == 0) {
                    stepToward(6, 0);
                }
                break;
            case 8:
                if (frameCounter % 2 == 0) {
                    stepToward(7, 2);
                }
                break;
            case 9:
                if (frameCounter % 2 == 0) {
                    stepToward(3, 1);
                }
                break;
            case 10:
                if (frameCounter % 2 == 0) {
                    // In step 10 the target row depends on whether this padded-grid cell holds -12.
                    if (board.grid[12][4] == -12) {
                        stepToward(11, 3);
                    } else {
                        stepToward(11, 4);
                    }
                }
                break;
        }
        // In mode 12 isHost swaps which animation marks the shared anchor and which marks the
        // second cursor; in mode 21 both cursors are drawn, with the anchor on top; in other modes
        // only the anchor is drawn.
        if (GameCanvas.mode == 12) {
            if (this.isHost) {
                drawSelectionEffect(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
                drawPairEffect(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
            } else {
                drawPairEffect(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
                drawSelectionEffect(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
            }
        } else {
            if (GameCanvas.mode == 21) {
                drawPairEffect(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
            }
            drawSelectionEffect(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
        }
    }

    /**
      * Copies the padded grid, border included, cell by cell into gridCopy, so later changes to
      * board.grid do not reach the copy.
      */
    private void copyMap() {
        for (int i = 0; i < rows + 2; i++) {
            for (int j = 0; j < boardRows + 2; j++) {
                gridCopy[i][j] = board.grid[i][j];
            }
        }
    }

    /**
      * Paints the current state, then always finishes with canvas.drawFrame. The only exception is
      * the trial cut-off, which returns early.
      */
    public final void render(Graphics g) {
        if (!GameCanvas.fullUnlocked && GameCanvas.mode == 10 &&( hud.tipStep>17 ||hud.tipStep<13)&&
                state == STATE_PLAY) {
            // frameCounter is also incremented in drawFrame during play, so it can rise by two per
            // frame. Testing both 2000 and 2001 catches the limit whatever its parity.
            frameCounter++;
            if ((frameCounter == 2000) || (frameCounter == 2001)) {
                requestState(STATE_TITTLE);
                GameCanvas.coin_cnt = 1;
                System.out.println("连连俄罗斯试玩结束，弹出计费点！！！");
                paused = false;
                return;
            }
        }
        if (!finished) {
            // The test uses lastTime from the previous frame, because lastTime is only refreshed in
            // the else branch. Once the gap passes 6000 ms, trackIndex 0 to 3 picks track bg1 to
            // bg4 and sets bgIndex to trackIndex + 1. Any other index starts no music but still
            // sets finished, so this runs once.
            if (lastTime - startTime > 6 * 1000) {
                finished = true;
                lastTime = 0;
                startTime = 0L;
                try {
                    switch (trackIndex) {
                        case 0:
                            Device.playMusic( new SoundPlayer("bg1"));
                            hud.bgIndex = 1;
                            break;
                        case 1:
                            Device.playMusic( new SoundPlayer("bg2"));
                            hud.bgIndex = 2;
                            break;
                        case 2:
                            Device.playMusic( new SoundPlayer("bg3"));
                            hud.bgIndex = 3;
                            break;
                        case 3:
                            Device.playMusic( new SoundPlayer("bg4"));
                            hud.bgIndex = 4;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                lastTime = System.currentTimeMillis();
            }
        }
        switch (state) {
            default:

                break;
            case STATE_BORDER:
                drawSelectionList(g);
                break;
            case STATE_SELECT_ROW:
                updateBoard(g);
                break;
            // End-of-game overlay for modes 9, 21 and 12, painted over a dimmed board. dropCount / 2
            // gives the phases: phase 0 lasts two frames while dropCount goes 0, 1, 2; phase 1 drops the
            // sprite; phase 2 plays introFrame up to 13; phase 3 alternates frames 12 and 13 every other
            // frame.
            case 4:
            {
                if ((GameCanvas.mode == 9) || (GameCanvas.mode == 21) ||
                        (GameCanvas.mode == 12)) {
                    updateBoard(g);
                    GameCanvas.fillTiled(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight, 0x000000, 70);
                    g.setClip(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight);
                    if (!introDone) {
                        ImageAlpha.applyAlpha(GameCanvas.anotherSprite.setFrame(0x0d), 0x1e);
                        g.drawImage(cellImage, BoardScreen.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(highlightImage, BoardScreen.screenWidth / 2, 0xbf, Graphics.HCENTER | Graphics.VCENTER);
                        if (dropCount / 2 > 0) {
                            g.drawImage(frameImage, BoardScreen.screenWidth / 2, 0xbf, Graphics.HCENTER | Graphics.VCENTER);
                            hud.animation.setFrame(40 + introFrame);
                            hud.animation.paint(BoardScreen.screenWidth / 2 - hud.animation.getAnchorX(), dropTimer - hud.animation.getAnchorY(), 0);
                        }
                        switch (dropCount / 2) {
                            case 0:
                                dropCount++;
                                break;
                            case 1:
                                // With a screenHeight of 320 the sprite falls 106 pixels per frame. Once it
                                // reaches 166, dropDelay 0 to 4 sets the y to 168, 164, 168, 164 and then 166, a
                                // short bounce. The last step adds 2 to dropCount to enter phase 2.
                                dropTimer += BoardScreen.screenHeight / 3;
                                if (dropTimer >= 166) {
                                    switch (dropDelay) {
                                        case 0:
                                            dropTimer = 168;
                                            break;
                                        case 1:
                                            dropTimer = 164;
                                            break;
                                        case 2:
                                            dropTimer = 168;
                                            break;
                                        case 3:
                                            dropTimer = 164;
                                            break;
                                        case 4:
                                            dropTimer = 166;
                                            dropCount += 2;
                                            dropDelay = 0;
                                            break;
                                    }
                                    // This runs after case 4 has reset dropDelay to 0, so the bounce leaves
                                    // dropDelay at 1.
                                    dropDelay++;
                                }
                                break;
                            case 2:
                                introFrame++;
                                if (introFrame >= 13) {
                                    dropCount += 2;
                                }
                                break;
                            case 3:
                                if (dropDelay % 2 == 1) {
                                    if (introFrame == 13) {
                                        introFrame = 12;
                                    } else {
                                        introFrame = 13;
                                    }
                                }
                                dropDelay++;
                                break;
                        }
                    }
                    if (introDone) {
                        Sprites.effects.setFrame(0x6e);
                        g.drawImage(Sprites.effects.image, BoardScreen.screenWidth / 2, dropTimer, Graphics.HCENTER | Graphics.VCENTER);
                        // Once introDone is set, this path drops a single image from y = -20 by 20 pixels per
                        // frame and holds it at mid-screen.
                        switch (dropCount / 2) {
                            case 0:
                                dropTimer = -20;
                                dropCount++;
                                break;
                            case 1:
                                dropTimer += 20;
                                if (dropTimer >= BoardScreen.screenHeight / 2) {
                                    dropTimer = BoardScreen.screenHeight / 2;
                                }
                                break;
                        }
                    }
                    drawTitle(g, BoardScreen.screenWidth - 48, BoardScreen.screenHeight);
                    // The keys -5, -6 and KEY_NUM5 end the overlay. In mode 21, with the SDK ready
                    // and a positive endless score, only the score is submitted and the state does
                    // not change. Otherwise the game is reset, the cover music and background 0 are
                    // restored, the mode 12 session is closed, and the title scene is requested.
                    switch (Device.savedKey) {
                        default:
                            break;
                        case -5:
                        case -6:
                        case Canvas.KEY_NUM5:
                            System.out.println("提示上传积分：" +
                                    GameCanvas.endlessScore);
                            if ((GameCanvas.sdkReady) &&
                                    (GameCanvas.endlessScore > 0) &&
                                    (GameCanvas.mode == 21)) {
                                hud.platform.submitScore(GameCanvas.endlessScore);
                            } else {
                                resetGame();
                                Device.playMusic(GameCanvas.coverSound);
                                hud.bgIndex = 0;
                                requestState(STATE_PLAY);
                                commandCode = 2;
                                if (GameCanvas.mode == 12) {
                                    GameCanvas.network.disconnect();
                                }
                                GameCanvas.requestScene(GameCanvas.SCENE_SERIES);
                            }
                            break;

                    }
                }
                // In mode 10 this state does not show the overlay; it unlocks input and shows the
                // selection list.
                if (GameCanvas.mode == 10) {
                    inputLocked = false;
                    drawSelectionList(g);
                }
                break;
            }
            // Same flow as state 4 but with other sprite frames: the animation starts at frame 56 and
            // finally alternates frames 7 and 8. There is no mode 10 branch.
            case 5: {
                if ((GameCanvas.mode == 9) || (GameCanvas.mode == 21) ||
                        (GameCanvas.mode == 12)) {
                    updateBoard(g);
                    GameCanvas.fillTiled(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight, 0x000000, 70);
                    g.setClip(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight);
                    if (!introDone) {
                        g.drawImage(ImageAlpha.applyAlpha(GameCanvas.anotherSprite.
                                setFrame(0x0d), 0x1e), BoardScreen.screenWidth / 2, 0,
                                Graphics.HCENTER | Graphics.TOP);
                        GameCanvas.anotherSprite.setFrame(0);
                        g.drawImage(GameCanvas.anotherSprite.image, BoardScreen.screenWidth / 2, 0xbf,
                                Graphics.HCENTER | Graphics.VCENTER);
                        if (dropCount / 2 > 0) {
                            Sprites.effects.prepareFrame(0x6b, (byte) -1, 20);
                            g.drawImage(Sprites.effects.image, BoardScreen.screenWidth / 2, 0xbf, Graphics.HCENTER | Graphics.VCENTER);
                            hud.animation.setFrame(56 + introFrame);
                            hud.animation.paint(BoardScreen.screenWidth / 2 - hud.animation.getAnchorX(), dropTimer - hud.animation.getAnchorY(), 0);
                        }
                        switch (dropCount / 2) {
                            case 0:
                                dropCount++;
                                break;
                            case 1:
                                dropTimer += BoardScreen.screenHeight / 3;
                                if (dropTimer >= 166) {
                                    switch (dropDelay) {
                                        case 0:
                                            dropTimer = 168;
                                            break;
                                        case 1:
                                            dropTimer = 164;
                                            break;
                                        case 2:
                                            dropTimer = 168;
                                            break;
                                        case 3:
                                            dropTimer = 164;
                                            break;
                                        case 4:
                                            dropTimer = 166;
                                            dropCount += 2;
                                            dropDelay = 0;
                                            break;
                                    }
                                    dropDelay++;
                                }
                                break;
                            case 2:
                                introFrame++;
                                if (introFrame >= 8) {
                                    dropCount += 2;
                                }
                                break;
                            case 3:
                                if (dropDelay % 2 == 1) {
                                    if (introFrame == 8) {
                                        introFrame = 7;
                                    } else {
                                        introFrame = 8;
                                    }
                                }
                                dropDelay++;
                                break;
                        }
                    }
                    if (introDone) {
                        Sprites.effects.setFrame(0x69);
                        g.drawImage(Sprites.effects.image, BoardScreen.screenWidth / 2, dropTimer, Graphics.HCENTER | Graphics.VCENTER);
                        switch (dropCount / 2) {
                            case 0:
                                dropTimer = -20;
                                dropCount++;
                                break;
                            case 1:
                                dropTimer += 20;
                                if (dropTimer >= BoardScreen.screenHeight / 2) {
                                    dropTimer = BoardScreen.screenHeight / 2;
                                }
                                break;
                        }
                    }
                    drawTitle(g, BoardScreen.screenWidth - 48, BoardScreen.screenHeight);
                    switch (Device.savedKey) {
                        default:
                            break;
                        case -5:
                        case -6:
                        case Canvas.KEY_NUM5:
                            System.out.println("提示上传积分：" +
                                    GameCanvas.endlessScore);
                            if ((GameCanvas.sdkReady) &&
                                    (GameCanvas.endlessScore > 0) &&
                                    (GameCanvas.mode == 21)) {
                                hud.platform.submitScore(GameCanvas.endlessScore);
                            } else {
                                resetGame();
                                requestState(STATE_PLAY);
                                commandCode = 2;
                                if (GameCanvas.mode == 12) {
                                    GameCanvas.network.disconnect();
                                }
                                Device.playMusic(GameCanvas.coverSound);
                                hud.bgIndex = 0;
                                GameCanvas.requestScene(GameCanvas.SCENE_SERIES);
                            }
                            break;
                    }
                }
                break;
            }
            case 6:
                paintScreen(g, portrait);
                break;
            case 7:
                // Drawing this frame on the guest marks the data as loaded. That stops the mode 12
                // transfer title and the resend check at the end of render, and play resumes on the next
                // frame.
                if (!isHost) {
                    dataLoaded = true;
                }
                updateBoard(g);
                paintBoard(g);
                drawFrame(g);
                requestState(STATE_PLAY);
                break;
            case 8:
                updateBoard(g);
                break;
            case 9:{
                // The overlay is painted only while dropCount is 0, and dropCount then counts the frames.
                // Key -7 plays the link sound, clears the counter so the next visit paints again, and
                // returns to play.
                if (dropCount == 0) {
                    // On the portrait board the overlay uses a fixed 240 by 320 area centred at
                    // (120, 160); otherwise it uses the real screen size and clip.
                    if (portrait) {
                        GameCanvas.fillTiled(0, 0, 240, 320, 0xffffff, 70);
                        GameCanvas.otherSprite.setFrame(8);
                        g.drawImage(GameCanvas.otherSprite.image, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        GameCanvas.fillTiled(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight, 0xffffff, 70);
                        g.setClip(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight);
                        GameCanvas.otherSprite.setFrame(8);
                        g.drawImage(GameCanvas.otherSprite.image, BoardScreen.screenWidth / 2, BoardScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                dropCount++;
                switch (Device.savedKey) {
                    default:
                        break;
                    case -7:
                        Device.playSound(GameCanvas.linkSound, false);
                        dropCount = 0;
                        requestState(STATE_PLAY);
                        break;

                }
            }
            break;
            case 10:
                // commandCode 3, set from STATE_PLAY, shows the board under the guide; lower codes show
                // paintScreen instead.
                if (commandCode < 3) {
                    paintScreen(g, portrait);
                } else {
                    updateBoard(g);
                    paintBoard(g);
                    drawFrame(g);
                }
                drawConfirmDialog(g);
                break;
            case STATE_TITTLE:
            case STATE_MENU:
            case STATE_LEVEL_MENU:
            case STATE_GLOBAL_MENU:
            case STATE_SETTING:
            case STATE_HELP:
                // Screen type 6 keeps the live board, cursors and mode 10 indicators under the menu.
                if (GameCanvas.screenType == GameCanvas.SCENE_GAME) {
                    updateBoard(g);
                    paintBoard(g);
                    drawFrame(g);
                    if (GameCanvas.mode == 10) {
                        hud.drawStarTop(48, 300);
                        hud.drawHintIcon(240, 300);
                    }
                }
                drawResultPanel(g);
                break;
            case STATE_NEWHI:
                hud.platform.showNewRecord(Device.inputEvent);
                break;
            case STATE_HI:
                hud.platform.showRecords(Device.inputEvent);
                break;
            case STATE_HURRY:
            case STATE_GOLD:
            case STATE_PAYMENT_SENT:
                updateBoard(g);
                break;
            case STATE_PLAY:
                updateBoard(g);
                paintBoard(g);
                drawFrame(g);
                if (GameCanvas.mode == 10) {
                    hud.drawStarTop(48, 300);
                    hud.drawHintIcon(240, 300);
                }
                // Because && binds tighter than ||, tip step 13 in mode 10 enters the guide on its own,
                // while tip step 3 also needs trialFree and mode 9.
                if (GameCanvas.trialFree && (GameCanvas.mode == 9) &&
                        (this.hud.tipStep == 3) ||
                        (GameCanvas.mode == 10) && (this.hud.tipStep == 13)) {
                    this.commandCode = 3;
                    requestState(10);
                }
                // introPending is cleared at once, so mode 9 shows this guide and calls
                // saveChannels only on the first play frame after introPending is true.
                if ((this.introPending) && (GameCanvas.mode == 9)) {
                    this.commandCode = 3;
                    requestState(10);
                    this.introPending = false;
                    saveChannels();
                }
                break;
            // Draws the link line for the local selection for exactly one frame, then hands over to
            // STATE_LINK_EFFECT, which draws the removal effect for the same two cells.
            case 51:
                updateBoard(g);
                drawLinkPath(g, this.firstRow, this.firstCol, this.secondRow,
                        this.secondCol, this.firstCode, this.linkType,
                        this.secondCode);
                paintBoard(g);
                drawFrame(g);
                if (GameCanvas.mode == 10) {
                    hud.drawStarTop(48, 300);
                    hud.drawHintIcon(240, 300);
                }
                requestState(STATE_LINK_EFFECT);
                break;
            case STATE_LINK_EFFECT:
                updateBoard(g);
                paintBoard(g);
                drawFrame(g);
                drawEffect(g, this.firstRow, this.firstCol, this.secondRow,
                        this.secondCol);
                if (GameCanvas.mode == 10) {
                    hud.drawStarTop(48, 300);
                    hud.drawHintIcon(240, 300);
                }
                break;
            case STATE_ADD_COL1:
            case STATE_ADD_ROW1: {
                updateBoard(g);
                paintBoard(g);
                drawFrame(g);
                // Frames 0 to 3 and 8 to 11 use frame 0x13 and frames 4 to 7 use frame 14. At count 12 the
                // state returns to play and the count resets, so the flash lasts twelve frames.
                switch (flashStep / 4) {
                    case 0: {
                        GameCanvas.anotherSprite.setFrame(0x13);
                        flashStep++;
                        break;
                    }
                    case 1: {
                        GameCanvas.anotherSprite.setFrame(14);
                        flashStep++;
                        break;
                    }
                    case 2: {
                        GameCanvas.anotherSprite.setFrame(0x13);
                        flashStep++;
                        break;
                    }
                    case 3:
                        requestState(STATE_PLAY);
                        flashStep = 0;
                        break;
                }
                // The chosen frame is drawn over every non-empty interior cell, offset by one to skip the
                // grid border.
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < boardRows; col++) {
                        if (board.grid[row + 1][col + 1] != 0) {
                            g.drawImage(GameCanvas.anotherSprite.image,
                                    cellX[row + 1][col + 1],
                                    cellY[row + 1][col + 1], Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                }
                break;
            }
            case STATE_HINT_BLINK:{
                updateBoard(g);
                // rivalLinked is read when the state starts. After the blink it decides the next
                // state: STATE_RIVAL_LINK shows the second side's link, and 51 shows the local one.
                boolean rivalLink=rivalLinked;
                paintBoard(g);
                if(GameCanvas.mode==21) drawPairEffect(g, aiCurY, aiCurX, boardX, boardY);
                drawSelectionEffect(g, anchorY, anchorX, boardX, boardY);
                if(blinkCounter<10){
                    blinkCounter++;
                    if(blinkCounter%2==1) blinkState=!blinkState;
                }else if(blinkCounter==10){
                    blinkFirstX=-1;
                    blinkSecondX=-1;
                    blinkFirstY=-1;
                    blinkSecondY=-1;
                    blinkCounter=0;
                    if(rivalLink){
                        requestState(STATE_RIVAL_LINK);
                    }else{
                        requestState(51);
                    }
                }
                if(GameCanvas.mode==10){
                    hud.drawStarTop(48,300);
                    hud.drawHintIcon(240,300);
                }
                break;
            }
            case STATE_RIVAL_EFFECT:
                updateBoard(g);
                paintBoard(g);
                drawFrame(g);
                drawEffect(g, aiFirstRow, aiFirstCol, aiSecondRow, aiSecondCol);
                if (GameCanvas.mode == 10) {
                    hud.drawStarTop(48, 300);
                    hud.drawHintIcon(240, 300);
                }
                break;
            // Like state 51 but for the second side's move: its link is drawn for one frame, then
            // STATE_RIVAL_EFFECT draws its removal effect.
            case STATE_RIVAL_LINK:
                updateBoard(g);
                drawLinkPath(g, aiFirstRow, aiFirstCol, aiSecondRow, aiSecondCol,
                        aiFirstCode, aiLinkType, aiSecondCode);
                paintBoard(g);
                drawFrame(g);
                requestState(STATE_RIVAL_EFFECT);
                break;
            case STATE_RIGHT:
                updateBoard(g);
                break;
            // Paints the level for one frame, then moves to state 51, which redraws the stored local
            // link.
            case STATE_PAUSE:
                updateBoard(g);
                requestState(51);
                break;
        }
        // On the guest in mode 12, this waits for the other side's data. The first frame records
        // the start time, and the transfer title stays up until state 7 sets dataLoaded.
        if ((!this.isHost) && (GameCanvas.mode == 12)) {
            if (!dataLoaded) {
                hud.drawTitle("数据传输中", g);
            }
            if (lastRequestTime == 0L) {
                lastRequestTime = System.currentTimeMillis();
            } else if (!dataLoaded) {
                deadline = System.currentTimeMillis();
                // Resends every three seconds without an answer.
                if (deadline - lastRequestTime > 3000L) {
                    // Message type 17 is built through BoardCodec and sent on the shared session.
                    String request = BoardCodec.buildTypedEntry("", "", 17);
                    GameCanvas.network.sendText(request);
                    lastRequestTime = deadline;
                }
            }
        }
        // The canvas frame is drawn last, on top of every state, using the last key code.
        hud.drawFrame(g, textPage);
    }

    /*
     * Draws and drives two modal overlays from one shared object: a confirmation/tip dialog whose
     * behaviour is chosen by commandCode, and a result panel whose behaviour is chosen by
     * state. Each draw call also reads Device.savedKey and reacts to it in the same pass, so
     * drawing and input handling happen together once per frame. Both overlays read and advance the
     * line-paging state kept on the GameCanvas hud (textScroll, textLength, textPanel, tipStep) and
     * request scene or state changes on GameCanvas. Layout is a fixed 240x320 portrait frame in mode
     * 10 or when not paused, and otherwise follows screenWidth/screenHeight.
     */
    // Draws the confirm, tip and result dialogs and handles their keys.

    /**
     * Renders the dialog for the current commandCode and handles the key saved this frame. The key
     * can change the scene, the state, the tip step or the text scroll, and some paths return
     * early so later drawing is skipped.
     */
    private void drawConfirmDialog(Graphics graphics) {
        int dlgX;
        int dlgY;
        int areaWidth;
        int areaHeight;
        // Mode 10 uses a fixed 240x320 layout; every other mode centres the dialog on the actual
        // screen, 85 pixels above the middle.
        if (GameCanvas.mode == 10) {
            dlgX = 120;
            dlgY = 75;
            areaWidth = 240;
            areaHeight = 320;
        } else {
            dlgX = screenWidth / 2;
            dlgY = screenHeight / 2 - 85;
            areaWidth = screenWidth;
            areaHeight = screenHeight;
        }
        String msg = "";
        // Codes -1, 3 and 4 leave msg empty; -1 still draws the plain dialog, only with no text.
        switch (commandCode) {
            case 0:
                msg = "\u786e\u5b9a\u9000\u51fa\u5417\uff1f";
                break;
            case 1:
                msg = "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417";
                break;
            case 2:
                msg = "\u786e\u5b9a\u56de\u4e0a\u4e00\u7ea7\u83dc\u5355\u5417";
                break;
            case 6:
                msg = "\u8fde\u63a5\u5df2\u65ad\u5f00";
                break;
            default:
                break;
        }
        // Plain yes/no confirmation
        if (commandCode < 3 || commandCode == 6) {
            // The message is drawn 85 pixels below the badge anchor, horizontally centred at the
            // top edge.
            hud.drawBadge(graphics, dlgX, dlgY, false, 2);
            graphics.setColor(11501077);
            graphics.drawString(msg, dlgX, dlgY + 85, Graphics.HCENTER | Graphics.TOP);
            drawTitle(graphics, screenWidth - 48, screenHeight);
            switch (Device.savedKey) {
                // The key code -7 on the plain dialog requests state 6 for commands 0 to 2; for
                // command -1 it returns straight to the scene that was shown before.
                case -7:
                    switch (commandCode) {
                        case -1:
                            GameCanvas.requestScene(GameCanvas.previousScene);
                            return;
                        case 0:
                        case 1:
                        case 2:
                            requestState(6);
                            break;
                        default:
                            break;
                    }
                    break;
                // The -6, -5 and KEY_NUM5 keys accept the prompt: commands -1 and 0 quit the
                // engine, 1 and 2 switch to the menu scenes with the cover music, and 6 goes to
                // scene 20.
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    switch (commandCode) {
                        case -1:
                        case 0:
                            Device.quit();
                            break;
                        case 1:
                            Device.playMusic(GameCanvas.coverSound);
                            if (GameCanvas.mode != 10) {
                                requestState(STATE_PLAY);
                                GameCanvas.requestScene(GameCanvas.SCENE_SERIES);
                            } else {
                                requestState(STATE_PLAY);
                                GameCanvas.requestScene(GameCanvas.SCENE_TETRIS_LIST);
                            }
                            // In mode 12, going back also sends a composed request through the
                            // reporter; the break then falls through to the method's return.
                            if (GameCanvas.mode == 12) {
                                String request = BoardCodec.buildTypedEntry("", "", 16);
                                GameCanvas.network.sendText(request);
                                System.out.println(request + "=str");
                                break;
                            }
                            return;
                        case 2:
                            {
                                // leaveGame runs before the music and scene changes, so scene 19
                                // is requested only after the current game has been left.
                                leaveGame();
                                Device.playMusic(GameCanvas.coverSound);
                                requestState(STATE_PLAY);
                                GameCanvas.requestScene(GameCanvas.SCENE_LEVELS);
                                if (GameCanvas.mode == 12) {
                                    String request = BoardCodec.buildTypedEntry("", "", 16);
                                    GameCanvas.network.sendText(request);
                                    System.out.println(request + "=str");
                                    break;
                                }
                                return;
                            }
                        case 6:
                            requestState(STATE_PLAY);
                            GameCanvas.requestScene(GameCanvas.SCENE_SERIES);
                            return;
                        default:
                            return;
                    }
                    break;
                // Key codes -4 and -3 are consumed with no effect on a plain confirmation.
                case -4:
                case -3:
                    return;
                default:
                    break;
            }
            return;
        }
        int textTop;
        // From tip step 3 onward, tips use a compact two-line panel anchored to the bottom corners;
        // earlier steps use the full centred badge with six lines.
        if (hud.tipStep >= 3) {
            if (GameCanvas.mode == 10) {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(4), 240, 320, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawImage(GameCanvas.tipSprite.setFrame(1), 240, 264, Graphics.RIGHT | Graphics.BOTTOM);
                textTop = 254;
            } else {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(3), 320, 240, Graphics.RIGHT | Graphics.BOTTOM);
                graphics.drawImage(GameCanvas.tipSprite.setFrame(0), 0, 240, Graphics.LEFT | Graphics.BOTTOM);
                textTop = 174;
            }
            Image img = GameCanvas.tipSprite.setFrame(8);
            Image arrow = GameCanvas.tipSprite.setFrame(9);
            // Blinking "next" arrow in the corner of the tip panel
            if (GameCanvas.mode == 10) {
                // The arrow image holds two frames side by side: width>>1 is one frame, and
                // animFrame>3 selects the right half as the source x, so each half shows for four
                // frames.
                Device.drawImageClipped(arrow, 235 - (arrow.getWidth() >> 1) - 3, 315 - arrow.getHeight() - 3,
                        (animFrame > 3 ? 1 : 0) * (arrow.getWidth() >> 1), 0, arrow.getWidth() >> 1, arrow.getHeight());
                Device.graphics.drawImage(img, 235 - (arrow.getWidth() >> 1),
                        315 - arrow.getHeight() - 3 + (animFrame > 3 ? 2 : 0), Graphics.LEFT | Graphics.TOP);
                graphics.setClip(0, 0, 240, 320);
            } else {
                Device.drawImageClipped(arrow, 315 - (arrow.getWidth() >> 1) - 3, 235 - arrow.getHeight() - 3,
                        (animFrame > 3 ? 1 : 0) * (arrow.getWidth() >> 1), 0, arrow.getWidth() >> 1, arrow.getHeight());
                Device.drawImageClipped(img, 315 - (arrow.getWidth() >> 1), 235 - arrow.getHeight() - 3 + (animFrame > 3 ? 2 : 0), 0, 0,
                        img.getWidth(), img.getHeight());
                graphics.setClip(0, 0, 320, 240);
            }
            // Masking with 7 keeps animFrame in 0..7, so the arrow blink cycle is eight frames
            // long.
            animFrame++;
            animFrame &= 7;
            int lineY = textTop + 19;
            int lineX = GameCanvas.mode == 10 ? 24 : 85;
            // Only the two lines from textScroll onward are drawn, and drawing stops early at
            // textLength.
            for (int lineIndex = hud.textScroll; lineIndex < hud.textScroll + 2 && lineIndex < hud.textLength; lineIndex++) {
                graphics.setColor(11501077);
                graphics.drawString(hud.textPanel.line(lineIndex), lineX, lineY - 2, Graphics.LEFT | Graphics.TOP);
                lineY += 20;
            }
        } else {
            // Before tip step 3, the tip text is shown in the large badge with a progress bar that
            // reflects textScroll against textLength. Only the last argument differs between mode
            // 10 and the other modes.
            hud.drawBadge(graphics, areaWidth / 2, areaHeight / 2 - 85, true, 1);
            textTop = areaHeight / 2 - 85;
            int lineY = textTop + 19 + 4;
            if (GameCanvas.mode == 10) {
                hud.drawProgressBar(graphics, areaWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 6, false);
            } else {
                hud.drawProgressBar(graphics, areaWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 6, true);
            }
            // For a 240-wide area: (240-144)/2 = 48, minus 20 plus 18 gives 46, minus 10 gives a
            // text x of 36.
            int lineX = (areaWidth - 144) / 2 - 20 + 18;
            lineX -= 10;
            for (int lineIndex = hud.textScroll; lineIndex < hud.textScroll + 6 && lineIndex < hud.textLength; lineIndex++) {
                graphics.setColor(11501077);
                graphics.drawString(hud.textPanel.line(lineIndex), lineX, lineY + 30 - 19 - 2, Graphics.LEFT | Graphics.TOP);
                lineY += 20;
            }
        }
        // In the tip branch animFrame is incremented twice per frame, so the menu image, which is
        // hidden when animFrame % 4 == 1, blinks at that rate.
        GameCanvas.menuSprite.setFrame(4);
        animFrame++;
        if (animFrame % 4 != 1) {
            graphics.drawImage(GameCanvas.menuSprite.image, areaWidth / 2, textTop + 170 - 9, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Accept keys drive tip progression. The -4/-1/KEY_NUM2/KEY_NUM6 group and the
        // -3/-2/KEY_NUM4/KEY_NUM8 group scroll the six-line text up or down, but only before tip
        // step 3.
        switch (Device.savedKey) {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (commandCode) {
                    case 3:
                        // Page through the current tip, or move on to the next one
                        if (hud.tipStep > 2) {
                            // Pages in steps of two lines. For example, with textLength 5, scrolls
                            // 0 and 2 still have unseen lines, so the page moves; at scroll 4, 4+2
                            // >= 5, so the next press tries to advance tipStep instead.
                            if (hud.textScroll + 2 < hud.textLength) {
                                GameCanvas.playSound(GameCanvas.clickSound, false);
                                hud.textScroll = Device.nextIndex(hud.textScroll, hud.textLength, false);
                                hud.textScroll = Device.nextIndex(hud.textScroll, hud.textLength, false);
                                acceptBoardInput = false;
                            } else if ((canAdvance || hud.tipStep < 5) && (hud.tipStep != 5 & hud.tipStep != 8) && hud.tipStep != 9
                                    && hud.tipStep != 10 && hud.tipStep != 11) {
                                hud.tipStep++;
                                hud.textScroll = 0;
                            }
                        } else {
                            hud.tipStep++;
                            hud.textScroll = 0;
                        }
                        System.out.println(" !!  " + hud.textScroll + "  @@ " + hud.textLength
                                + "   gs.playsmID == " + hud.tipStep);
                        // Every step of 3 or more triggers the checks below. Step 5 also enters
                        // level 0 of stage 0 before its text is loaded.
                        if (hud.tipStep >= 3) {
                            if (hud.tipStep == 5) {
                                enterLevel(0, 0);
                            }
                            // Going past step 17 ends the tip sequence: playCount is incremented,
                            // intro and hints stay enabled only for the first two plays, and the
                            // session is reset.
                            if (hud.tipStep > 17) {
                                hud.tipStep = 0;
                                GameCanvas.showIntro = ++GameCanvas.playCount < 3;
                                GameCanvas.showHints = GameCanvas.playCount < 3;
                                resetSession();
                                requestState(STATE_PLAY);
                                frameCounter = 0;
                                return;
                            }
                            // When the intro flag is set, reaching step 13 cuts the sequence
                            // short, restarting the session at level index 0 with the tip step
                            // reset.
                            if (hud.tipStep == 13 && GameCanvas.showIntro) {
                                GameCanvas.showIntro = false;
                                resetSession();
                                hud.tipStep = 0;
                                hud.levelNumber = 0;
                                initBoard(false);
                                requestState(STATE_PLAY);
                                GameCanvas.tipDelay = 99;
                                return;
                            }
                            // Tip texts are indexed from step 3, so step 3 loads tutorialLines[0].
                            // Texts from step 13 onward wrap at 190 pixels instead of 210, with
                            // '/' as the break character.
                            hud.textPanel.setText(hud.tutorialLines[hud.tipStep - 3]);
                            hud.textPanel.rewrap(hud.tipStep >= 13 ? 190 : 210, '/');
                            hud.textLength = hud.textPanel.lineCount;
                            // Only steps 5, 8, 9, 10 and 11 set tipDelay to 99, and they clear
                            // canAdvance when all their text fits on the first page.
                            if (hud.tipStep != 5 && hud.tipStep != 8 && hud.tipStep != 9 && hud.tipStep != 10 && hud.tipStep != 11) {
                                return;
                            }
                            GameCanvas.tipDelay = 99;
                            if (hud.textScroll + 2 >= hud.textLength) {
                                acceptBoardInput = true;
                                canAdvance = false;
                                return;
                            }
                            return;
                        }
                        // Steps 0 to 2 hand off to hud.showTip with an offset of 8, so step 1
                        // shows tip 9, and then allow advancing again.
                        hud.loadText(8 + hud.tipStep);
                        canAdvance = true;
                        return;
                    // Command 4 resumes play and clicks the cell under the cursor, anchorX and
                    // anchorY.
                    case 4:
                        requestState(STATE_PLAY);
                        enterLevel(anchorX, anchorY);
                        return;
                    default:
                        return;
                }
            case -4:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM6:
                if (hud.tipStep < 3) {
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    if (hud.textScroll > 0) {
                        hud.textScroll = Device.prevIndex(hud.textScroll, hud.textLength, false);
                        return;
                    }
                }
                break;
            case -3:
            case -2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM8:
                if (hud.tipStep < 3) {
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    // Because this branch only runs below step 3, the ternary always picks 6,
                    // matching the six lines drawn per page.
                    if (hud.textScroll + (hud.tipStep > 2 ? 2 : 6) < hud.textLength) {
                        hud.textScroll = Device.nextIndex(hud.textScroll, hud.textLength, false);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Renders the panel selected by state and handles its keys in the same call. It can
     * switch state, scene or mode and restart the background music.
     */
    private void drawResultPanel(Graphics graphics) {
        int left = 0;
        int top = 0;
        int dlgWidth;
        int dlgHeight;
        // The panel uses the fixed 240x320 frame unless paused is set, in which case it fills the
        // actual screen.
        if (!paused) {
            dlgWidth = 240;
            dlgHeight = 320;
        } else {
            dlgWidth = screenWidth;
            dlgHeight = screenHeight;
        }
        // Shows a single centred tip image instead of the text panel (anchor 3 is
        // HCENTER|VCENTER). With coin_cnt 1, the frame index is 7 when altFrames is set and 5
        // otherwise.
        if (state == 20 && (GameCanvas.smsSentCount == 0 || GameCanvas.coin_cnt == 2)) {
            GameCanvas.tipSprite.setFrame(hud.altFrames ? 8 - GameCanvas.coin_cnt : 5 + GameCanvas.coin_cnt - 1);
            graphics.drawImage(GameCanvas.tipSprite.image, dlgWidth / 2, dlgHeight / 2, 3);
        } else {
            hud.drawBadge(graphics, dlgWidth / 2, dlgHeight / 2 - 85, true, 3);
            // State 25 adds the bottom-right corner image and a progress bar for its five-line
            // text.
            if (state == 25) {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(1), 240, 320, 40);
            }
            int textTop = dlgHeight / 2 - 85 - 15;
            Device.font.getHeight();
            int lineY = textTop + 19 + 4;
            if (state == 25) {
                if (!paused) {
                    hud.drawProgressBar(graphics, dlgWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 5, false);
                } else {
                    hud.drawProgressBar(graphics, dlgWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 5, true);
                }
            }
            int textLeft = (dlgWidth - 144) / 2 - 20 + 18;
            textLeft -= 10;
            if (state == 21) {
                // Animated dots while the request is being sent
                String sending = "\u53d1\u9001\u4e2d";
                // Appends one dot for every two frames of dotCounter, so values 0..10 produce 0 to
                // 5 dots.
                for (int dot = 0; dot < dotCounter / 2; dot++) {
                    sending = sending + ".";
                }
                graphics.setColor(11501077);
                graphics.drawString(sending, textLeft + 50, lineY + 30, 20);
                dotCounter++;
                if (dotCounter > 10) {
                    dotCounter = 0;
                }
            } else {
                for (int lineIndex = hud.textScroll; lineIndex < hud.textScroll + 5 && lineIndex < hud.textLength; lineIndex++) {
                    graphics.setColor(11501077);
                    graphics.drawString(hud.textPanel.line(lineIndex), textLeft, lineY + 30 - 19 - 2, 20);
                    lineY += 20;
                }
            }
            // The left choice reads differently in state 24. State 23 shows no right-side label;
            // it is right-anchored 150 pixels in (anchor 24 is TOP|RIGHT).
            if (state == 20 || state == 22 || state == 23 || state == 25 || state == 24) {
                graphics.drawString(state == 24 ? "\u91cd\u8bd5" : "\u786e\u5b9a", textLeft, dlgHeight / 2 - 85 + 130, 20);
                if (state != 23) {
                    graphics.drawString("\u8fd4\u56de", textLeft + 150, dlgHeight / 2 - 85 + 130, 24);
                }
            }
        }
        // Key code -7 handles states 20, 22, 24 and 25. Both soft-key branches end by restarting
        // music: the cover track in scene 19, otherwise the track named "bg" plus hud.bgIndex.
        switch (Device.savedKey) {
            case -7:
                switch (state) {
                    case 20:
                    case 22:
                    case 24:
                    case 25:
                        Device.setSoundOn(true);
                        // In scene 6 with coin_cnt 1, the first press moves to state 25. Later
                        // presses switch the scene and force mode 9, and any other coin count
                        // requests state 50.
                        if (active3 && GameCanvas.currentScene == 6 && GameCanvas.coin_cnt == 1) {
                            requestState(25);
                            active3 = false;
                            break;
                        }
                        if (GameCanvas.coin_cnt == 1) {
                            GameCanvas.requestScene(GameCanvas.mode == 10 ? 2 : 19);
                            state = 50;
                            GameCanvas.mode = 9;
                            break;
                        }
                        requestState(50);
                        break;
                    default:
                        break;
                }
                if (GameCanvas.currentScene == 19) {
                    Device.playMusic(GameCanvas.coverSound);
                    return;
                }
                // Any exception while creating or playing the background track is ignored, so the
                // key handling above still takes effect.
                try {
                    String title = "bg" + hud.bgIndex;
                    Device.playMusic(new SoundPlayer(title));
                    return;
                } catch (Exception ex) {
                    return;
                }
            case -6:
                Device.setSoundOn(true);
                hud.transitioning = false;
                switch (state) {
                    case 20:
                    case 22:
                    case 24:
                        // When sdkReady is set, the panel requests state 32 and sets paused
                        // for non-10 modes in scene 6. Otherwise it enters state 21, the sending
                        // display, and calls hud.handlePayment.
                        if (GameCanvas.sdkReady) {
                            requestState(32);
                            paused = GameCanvas.mode != 10 && GameCanvas.currentScene == 6;
                            break;
                        }
                        requestState(21);
                        hud.handlePayment();
                        break;
                    case 23:
                        // State 23 with coin_cnt 1 goes to scene 19 and sets state to -1,
                        // which matches none of the states this panel draws.
                        if (GameCanvas.coin_cnt == 1) {
                            GameCanvas.requestScene(19);
                            state = -1;
                            Device.setSoundOn(true);
                            break;
                        }
                        requestState(50);
                        break;
                    // Key code -6 in state 25 returns to state 20.
                    case 25:
                        requestState(20);
                        break;
                    default:
                        break;
                }
                if (GameCanvas.currentScene == 19) {
                    Device.playMusic(GameCanvas.coverSound);
                    return;
                }
                try {
                    String title = "bg" + hud.bgIndex;
                    Device.playMusic(new SoundPlayer(title));
                    return;
                } catch (Exception ex1) {
                    return;
                }
            case -4:
            case -1:
            case 50:
            case 54:
                // The click sound plays on every scroll key press, even when textScroll is already
                // 0.
                GameCanvas.playSound(GameCanvas.clickSound, false);
                if (hud.textScroll > 0) {
                    hud.textScroll = Device.prevIndex(hud.textScroll, hud.textLength, false);
                }
                break;
            case -3:
            case -2:
            case 52:
            case 56:
                GameCanvas.playSound(GameCanvas.clickSound, false);
                // The panel shows five lines per page, so it scrolls down only while lines remain
                // below the current page.
                if (hud.textScroll + 5 < hud.textLength) {
                    hud.textScroll = Device.nextIndex(hud.textScroll, hud.textLength, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a non-negative integer with 8x11 digit glyphs from otherSprite frame 34, where x is
     * the left edge of the last digit. A value of 0 draws one zero glyph, and a negative value
     * draws nothing.
     */
    private void drawSmallNumber(Graphics graphics, int value, int x, int y) {
        GameCanvas.otherSprite.setFrame(34);
        if (value == 0) {
            GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, 0, 0, 8, 11, Graphics.LEFT | Graphics.TOP);
        } else {
            // Digits are drawn right to left
            while (value > 0) {
                // The source x is (value % 10) * 8, since % binds tighter than <<. For 305, the
                // digit 5 is drawn from x offset 40 at x, 0 at x-8, and 3 at x-16.
                GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, (value % 10 << 3), 0, 8, 11, Graphics.LEFT | Graphics.TOP);
                // The clip is reset to the full layout after every glyph, so any clip left by the
                // glyph draw does not cut off the next digit or later drawing.
                if (GameCanvas.mode == 10)
                    graphics.setClip(0, 0, 240, 320);
                else
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                value /= 10;
                x -= 8;
            }
        }

        if (GameCanvas.mode == 10)
            graphics.setClip(0, 0, 240, 320);
        else
            graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Same right-to-left scheme as drawSmallNumber, using 19x22 glyphs prepared from frame 33. The
     * anchor parameter is not used; glyphs are always placed TOP|LEFT.
     */
    private void drawLargeNumber(Graphics graphics, int value, int x, int y, int anchor) {
        GameCanvas.otherSprite.prepareFrame(33, (byte) -1, 100);
        if (value == 0) {
            GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, 0, 0, 19, 22, Graphics.LEFT | Graphics.TOP);
        } else {
            // Digits are drawn right to left
            while (value > 0) {
                // For 42, the digit 2 comes from source x 38 and is drawn at x, and the digit 4
                // comes from source x 76 and is drawn at x-19.
                GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, (value % 10 * 19), 0, 19, 22, Graphics.LEFT | Graphics.TOP);
                if (GameCanvas.mode == 10)
                    graphics.setClip(0, 0, 240, 320);
                else
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                value /= 10;
                x -= 19;
            }
        }

        if (GameCanvas.mode == 10)
            graphics.setClip(0, 0, 240, 320);
        else
            graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /*
     * Runs one screen of a tile-matching board game. paintScreen reads the saved key or touch code,
     * moves or activates the pop-up menu, and draws that menu over the current mode's board.
     * updateGame runs after a move. It decides win or loss, updates records, unlocks levels and
     * series, writes save data and requests the next state. updateBoard lays out and draws the board
     * each frame. In mode 10 it also grows the board by rows, and in mode 21 it walks the AI cursor.
     * Board size, the previous grid and the level index are static, so every instance shares them.
     */

    /**
     * Key handling is skipped in state 10, but drawing always runs. isVertical picks a fixed
     * 240x320 layout; otherwise the menu gets a width of screenWidth-48 and is centred in it.
     */
    private void paintScreen(Graphics graphics, boolean isVertical) {
        if (this.state != 10) {
            // Only the confirm branch clears Device.savedKey. The touch check below therefore
            // still sees the value left by the other keys.
            switch (Device.savedKey) {
                case -7:
                    GameCanvas.playSound(GameCanvas.linkSound, false);
                    this.requestState(STATE_PLAY);
                    break;

                case -6:
                case -5: // OK
                case Canvas.KEY_NUM5:
                    GameCanvas.playSound(GameCanvas.linkSound, false);
                    // returnTo selects which menu is showing. Menus 0, 1 and 3 share five actions.
                    // Menu 1 also saves tables and resets otherSprite before leaving. Menu 3 adds
                    // a sixth item that sends commandCode 0.
                    switch (GameCanvas.returnTo) {
                        case 0:
                            switch (this.menuCursor) {
                                case 0:
                                    this.hud.transitioning = true;
                                    this.textPage = 8;
                                    break;
                                case 1:
                                    this.hud.transitioning = true;
                                    this.textPage = 3;
                                    break;
                                case 2:
                                    this.commandCode = 2;
                                    this.requestState(10);
                                    break;
                                case 3:
                                    this.hud.platform.showPortal(1);
                                    break;
                                case 4:
                                    this.hud.platform.showBilling(1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (this.menuCursor) {
                                case 0:
                                    this.hud.transitioning = true;
                                    this.textPage = 8;
                                    break;
                                case 1:
                                    this.hud.transitioning = true;
                                    this.textPage = 3;
                                    break;
                                case 2:
                                    this.saveTables();
                                    this.commandCode = 2;
                                    this.requestState(10);
                                    GameCanvas.otherSprite.reset();
                                    break;
                                case 3:
                                    this.hud.platform.showPortal(1);
                                    break;
                                case 4:
                                    this.hud.platform.showBilling(1);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (this.menuCursor) {
                                case 0:
                                    this.requestState(STATE_PLAY);
                                    break;
                                case 1:
                                    this.commandCode = 2;
                                    this.requestState(10);
                                    break;
                                case 2:
                                    this.commandCode = 1;
                                    this.requestState(10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (this.menuCursor) {
                                case 0:
                                    this.hud.transitioning = true;
                                    this.textPage = 8;
                                    break;
                                case 1:
                                    this.hud.transitioning = true;
                                    this.textPage = 3;
                                    break;
                                case 2:
                                    this.commandCode = 2;
                                    this.requestState(10);
                                    GameCanvas.otherSprite.reset();
                                    break;
                                case 3:
                                    this.hud.platform.showPortal(1);
                                    break;
                                case 4:
                                    this.hud.platform.showBilling(1);
                                    break;
                                case 5:
                                    this.commandCode = 0;
                                    this.requestState(10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Cleared so the confirm action does not run again on the next paint while the
                    // value persists.
                    Device.savedKey = 0;
                    break;

                case -4:
                case Canvas.KEY_NUM6:
                    this.hud.dropCount = 0;
                    if (GameCanvas.mode != 10) {
                        GameCanvas.playSound(GameCanvas.clickSound, false);
                        if (GameCanvas.mode != 12) {
                            // The mode-12 menu has three rows, while the others use
                            // ScreenLayout.rowCount. Mode 10 ignores left and right entirely.
                            this.menuCursor = Device.prevIndex(this.menuCursor, ScreenLayout.rowCount, true);
                        } else {
                            this.menuCursor = Device.prevIndex(this.menuCursor, 3, true);
                        }
                    }
                    break;

                case -3:
                case Canvas.KEY_NUM4:
                    this.hud.dropCount = 0;
                    if (GameCanvas.mode != 10) {
                        if (GameCanvas.mode != 12) {
                            this.menuCursor = Device.nextIndex(this.menuCursor, ScreenLayout.rowCount, true);
                        } else {
                            this.menuCursor = Device.nextIndex(this.menuCursor, 3, true);
                        }
                        GameCanvas.playSound(GameCanvas.clickSound, false);
                    }
                    break;

                case -2:
                case Canvas.KEY_NUM8:
                    this.hud.dropCount = 0;
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    // Up and down move the cursor only in mode 10, though the click sound plays in
                    // every mode.
                    if (GameCanvas.mode == 10) {
                        this.menuCursor = Device.nextIndex(this.menuCursor, ScreenLayout.rowCount, true);
                    }
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    this.hud.dropCount = 0;
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    if (GameCanvas.mode == 10) {
                        this.menuCursor = Device.prevIndex(this.menuCursor, ScreenLayout.rowCount, true);
                    }
                    break;

                default:
                    break;
            }

            // 触屏点选菜单项
            if (Device.savedKey >= 4096 && Device.savedKey <= 4352) {
                int previous = this.menuCursor;
                this.menuCursor = Device.savedKey - 4096;
                if (previous == this.menuCursor) {
                    GameCanvas.playSound(GameCanvas.linkSound, false);
                } else {
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                }
            }
        }

        int wid;
        int hei;
        int menuListY;
        if (isVertical) {
            this.paintAnimatedBackground(graphics);
            wid = 240;
            hei = 320;
            GameCanvas.fillTiled(0, 0, 240, 320, 0, 70);
            this.hud.drawAnimalWalk(graphics, 120, 45);
            graphics.setClip(0, 0, 240, 320);
            menuListY = 80;
            this.drawTitle(graphics, 0, 320);
            this.drawButton(graphics, 240, 320);
            graphics.drawImage(GameCanvas.tipSprite.setFrame(16), 235, 10, Graphics.RIGHT | Graphics.TOP);
            // animFrame cycles through three phases: image 12 on phase 0, nothing on phase 1 and
            // image 13 on phase 2, so the overlay blinks.
            animFrame++;
            if (animFrame % 3 == 0) {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(12), 240, 0, Graphics.RIGHT | Graphics.TOP);
            } else if (animFrame % 3 == 2) {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(13), 240, 0, Graphics.RIGHT | Graphics.TOP);
            }
            this.drawScore(graphics, GameCanvas.keyCount, 215, 40);
        } else {
            // The board is redrawn under the menu for modes 9, 12 and 21.
            switch (GameCanvas.mode) {
                case 9:
                    this.paintBackground(graphics);
                    break;
                case 12:
                    this.paintVersusBackground(graphics);
                    break;
                case 21:
                    this.paintVersusBackground(graphics);
                    break;
                default:
                    break;
            }
            wid = screenWidth - 48;
            hei = screenHeight;
            GameCanvas.fillTiled(0, 0, screenWidth, screenHeight, 0, 70);
            graphics.setClip(0, 0, wid + 48, hei);
            menuListY = 40;
            this.hud.drawAnimalWalk(graphics, wid / 2 + 75 + 30, 120);
            this.drawTitle(graphics, screenWidth - 48, screenHeight);
            this.drawButton(graphics, screenWidth, 20);

            // Mode 12 shows no tip image and no time display.
            if (GameCanvas.mode != 12) {
                graphics.drawImage(GameCanvas.tipSprite.setFrame(16), 1, 233, Graphics.LEFT | Graphics.BOTTOM);
                animFrame++;

                if (animFrame % 3 == 0) {
                    graphics.drawImage(GameCanvas.tipSprite.setFrame(12), 0, 240, Graphics.LEFT | Graphics.BOTTOM);
                } else if (animFrame % 3 == 2) {
                    graphics.drawImage(GameCanvas.tipSprite.setFrame(13), 0, 240, Graphics.LEFT | Graphics.BOTTOM);
                }

                this.drawScore(graphics, GameCanvas.keyCount, 42, 220);
            }
        }

        if (GameCanvas.mode != 12) {
            // Item i gets the byte i-1, except item 5, which gets -1. Items 0 to 5 therefore get
            // -1, 0, 1, 2, 3, -1.
            for (int i = 0; i < ScreenLayout.rowCount; i++) {
                hud.drawMenuItem(graphics, i, wid / 2, menuListY + i * 40,
                        i == this.menuCursor, (byte) (i == 5 ? -1 : i - 1), GameCanvas.modeBattle);
            }
        } else {
            menuListY = 80;
            // The mode-12 menu always has three items at y = 80, 120 and 160, with bytes -1, 0 and
            // 1.
            for (int i = 0; i < 3; i++) {
                hud.drawMenuItem(graphics, i, wid / 2, 80 + i * 40,
                        i == this.menuCursor, (byte) (i == 3 ? -1 : i - 1), GameCanvas.modeOther);
            }
        }
        this.hud.drawHopper(graphics, this.menuCursor, wid, menuListY);
        // The clip is restored to the full menu area after drawHopper.
        graphics.setClip(0, 0, wid + 48, hei);
    }

    /**
     * Modes 9, 12 and 21 end when the board is empty and are lost when the timer runs out;
     * otherwise play continues. In mode 10, a locked board requests state 4, fresh matches add a
     * pending drop and request state 51, and otherwise play resumes in state 50.
     */
    private void updateGame() {
        if (this.promptPending) {
            this.hasSelection = true;
        }

        if (GameCanvas.mode != 9 && GameCanvas.mode != 12 && GameCanvas.mode != 21) {
            if (GameCanvas.mode == 10) {
                if (this.inputLocked) {
                    this.requestState(4);
                } else if (this.findMatches()) {
                    this.pendingDrops++;
                    this.requestState(51);
                } else {
                    this.resetPendingState();
                    this.requestState(STATE_PLAY);
                }
            }
        } else if (this.isBoardCleared()) {
            // Mode 21 counts as a win only when playerScore is strictly greater than aiScore, so a
            // tie loses. A win adds levelIndex+1 to endlessScore. A loss subtracts it and clamps
            // at 0; for example, 1 - 3 becomes 0.
            if (GameCanvas.mode == 21) {
                if (this.playerScore - this.aiScore > 0) {
                    this.loadImages();
                    GameCanvas.endlessScore += levelIndex + 1;
                    this.saveTables();
                    //游戏列表解锁------------------------------
                    if (GameCanvas.endlessBest[GameCanvas.score] == this.hud.selectedLevel
                            && this.hud.selectedStage == GameCanvas.score) {
                        GameCanvas.endlessBest[GameCanvas.score]++;
                        GameCanvas.bestRows[this.hud.selectedStage]++;
                        this.focusIndex3 = 1;
                    }
                    //系列解锁-----------------------------------
                    if (GameCanvas.endlessBest[GameCanvas.score] > 4) {
                        System.out.println("passBG");

                        GameCanvas.endlessBest[GameCanvas.score] = 4;
                        GameCanvas.score++;

                        GameCanvas.maxUnlocked++;

                        this.focusIndex3 = 2;

                        if (GameCanvas.score > 7) {
                            GameCanvas.score = 7;
                        } else {
                            GameCanvas.endlessBest[GameCanvas.score] = 0;
                        }
                    }
                    this.requestState(4);
                    //记录当前系列+进度
                    Device.setSaveByte((byte) GameCanvas.bestStage, 13489);
                    Device.setSaveByte((byte) GameCanvas.score, 13505);

                    System.out.println(Device.getSaveByte(13489) + "=bgsel");
                    System.out.println(Device.getSaveByte(13505));

                    for (int i = 0; i < 8; i++) {
                        Device.setSaveBits(GameCanvas.classicBest[GameCanvas.bestStage], 13521, i);
                    }

                    for (int i = 0; i < 8; i++) {
                        Device.setSaveBits(GameCanvas.endlessBest[GameCanvas.score], 13649, i);
                    }

                    Device.saveRecords();
                } else {
                    if ((GameCanvas.endlessScore -= levelIndex + 1) < 0) {
                        GameCanvas.endlessScore = 0;
                    }

                    this.saveTables();
                    this.requestState(5);
                }
            } else if (GameCanvas.mode == 9) {
                this.loadImages();
                // Mode 9 keeps the highest points per levelIndex and selectedLevel.
                if (GameCanvas.classicRecords[levelIndex][this.hud.selectedLevel] < this.score) {
                    GameCanvas.classicRecords[levelIndex][this.hud.selectedLevel] = this.score;
                }

                this.saveTables();
                this.requestState(4);

                // 最后一个系列的最后一关
                if (this.hud.selectedStage == 7 && this.hud.selectedLevel == 4) {
                    GameCanvas.maxUnlocked = 7;
                    this.focusIndex3 = 2;
                    GameCanvas.bestStage = 8;
                    return;
                }

                // In mode 9, a level unlocks only when fullUnlocked is set.
                if (GameCanvas.classicBest[GameCanvas.bestStage] == this.hud.selectedLevel
                        && this.hud.selectedStage == GameCanvas.bestStage
                        && GameCanvas.fullUnlocked) {
                    GameCanvas.classicBest[GameCanvas.bestStage]++;
                    GameCanvas.bestRows[this.hud.selectedStage]++;
                    this.focusIndex3 = 1;
                }
                //系列解锁
                if (GameCanvas.classicBest[GameCanvas.bestStage] > 4) {

                    GameCanvas.bestStage++;

                    if (GameCanvas.maxUnlocked < 7) {
                        GameCanvas.maxUnlocked++;
                        //选关卡界面-锁-----
                        if (3 - this.hud.scrollTop < GameCanvas.maxUnlocked) {
                            this.hud.cursorRow++;
                            if (this.hud.cursorRow > 3) {
                                this.hud.cursorRow = 2;
                                this.hud.scrollTop--;
                            } else {
                                this.hud.selectedStage++;
                            }
                        }
                    }
                    if (this.hud.selectedStage == GameCanvas.bestStage - 1
                            || GameCanvas.bestStage == 8 && this.hud.selectedStage == 7) {
                        this.focusIndex3 = 2;
                    }

                    // The new series' counter is zeroed only while bestStage still names a real
                    // series, 0 to 7.
                    if (GameCanvas.bestStage <= 7) {
                        GameCanvas.classicBest[GameCanvas.bestStage] = 0;
                    }
                }
            }

            this.saveSettings();

        } else if (-this.slideOffset >= 142) {
            this.requestState(5);
        } else {
            if (GameCanvas.mode != 10 && this.filledCells % 2 == 1) {
                System.out.println("单数");
                if (!GameCanvas.trialFree) {
                    this.rebalanceTiles();
                }
            }

            // With no connectable pair left, the board refills from its grid. In mode 21 the AI
            // target is reset, because its cells may have been cleared.
            if (this.board.findConnectablePair() == -1) {
                this.board.refillFromGrid();
                if (GameCanvas.mode == 21) {
                    this.resetTargets();
                }
            }

            // Guide steps 5 and 8 to 11 advance the tutorial and open state 10. Every other step
            // resumes play in state 50.
            if (this.hud.tipStep != 5 && this.hud.tipStep != 8 && this.hud.tipStep != 9
                    && this.hud.tipStep != 10 && this.hud.tipStep != 11) {
                this.requestState(STATE_PLAY);
            } else {
                this.hud.tipStep++;
                this.acceptBoardInput = false;
                this.canAdvance = true;
                this.requestState(10);
            }
        }

        if (!this.rivalLinked) {
            this.resetPendingState();
        } else {
            this.clearMatchState();
        }

        // A pending link is applied only when the requested state is neither 4 nor 5, the states
        // requested above after a win or a loss.
        if (this.autoMatchPending && this.pendingState != 4 && this.pendingState != 5) {
            this.autoMatch(true);
            this.autoMatchPending = false;
        }
    }

    /**
     * Cells are 25 by 30 pixels. Modes 9, 12 and 21 centre the board; for example, a 240-wide
     * screen with 8 columns gives boardX = (240-200)/2 = 20. Mode 10 pins the board at x = 12 with
     * its bottom edge at y = 304, so 6 rows gives boardY = 124.
     */
    private void updateBoard(Graphics graphics) {
        switch (GameCanvas.mode) {
            case 9:
                boardX = (screenWidth - 25 * rows) / 2;
                boardY = (screenHeight - 30 * boardRows) / 2 + 5;
                this.paintBackground(graphics);
                return;
            case 10:
                boardX = 12;
                boardY = 304 - 30 * boardRows;
                this.paintAnimatedBackground(graphics);
                if (this.state == STATE_PLAY) {
                    // Nine rows ends mode 10. Without fullUnlocked, the trial ends in state 20.
                    // Otherwise input locks, the score is ranked, the board is cleared and state
                    // 51 is requested.
                    if (boardRows >= 9) {
                        if (!GameCanvas.fullUnlocked) {
                            this.requestState(20);
                            GameCanvas.coin_cnt = 1;
                            System.out.println("连连俄罗斯试玩结束，弹出计费点！！！");
                            paused = false;
                            return;
                        }
                        this.inputLocked = true;
                        // 插入排行榜
                        this.recordRank = -1;
                        // Finds the first entry lower than points, so a tie keeps the older score
                        // ahead. For example, 900, 700, 500, 300, 100 with 600 gives rank 2: 500
                        // and 300 shift down, and 100 drops out.
                        int rank = 0;
                        while (true) {
                            if (rank >= 5) {
                                this.saveTables();
                                break;
                            }
                            if (tetrisRecords[levelIndex][rank] >= this.score) {
                                rank++;
                                continue;
                            }
                            this.recordRank = rank;
                            for (int j = 4; j > rank; j--) {
                                tetrisRecords[levelIndex][j] = tetrisRecords[levelIndex][j - 1];
                            }
                            tetrisRecords[levelIndex][rank] = this.score;
                            break;
                        }
                        this.saveTables();
                        this.finishGame();
                        for (int col = 0; col < rows; col++) {
                            for (int row = 0; row < boardRows; row++) {
                                this.board.grid[col + 1][row + 1] = 0;
                            }
                        }
                        this.requestState(51);
                        return;
                    }
                    this.growTick++;
                    // 每隔一段时间棋盘增长一行
                    if (this.growTick % this.fallDelay == 1 && this.growTick != 1) {
                        // busy stays true while the board and all its per-cell arrays are rebuilt.
                        this.busy = true;
                        prevColumns = rows;
                        prevRows = boardRows;
                        // Below the maximum height the board gains growStep rows. At the maximum
                        // height the row count stays the same and anchorY drops instead.
                        if ((prevGrid = this.board.grid) != null) {
                            if (this.isLeftColumnEmpty()) {
                                if (--anchorY < 0) {
                                    anchorY = 0;
                                }
                            } else {
                                boardRows += this.growStep;
                            }
                        }
                        this.itemGrid = new int[rows + 2][boardRows + 2];
                        this.specialChance = GameCanvas.randomInt(0, this.specialRange);
                        this.itemKinds = 10;
                        if (this.specialChance > 0) {
                            this.specialTile = 0;
                        } else {
                            // specialCol is a 1-based grid column, and specialRow is the bottom
                            // playable row of the new size.
                            this.specialCol = GameCanvas.randomInt(1, rows + 1);
                            this.specialRow = boardRows;
                            this.specialTile = this.itemCodes[GameCanvas.randomInt(0, 9)];
                        }
                        this.cellShiftX = new int[rows + 2][boardRows + 2];
                        this.cellShiftY = new int[rows + 2][boardRows + 2];
                        this.cellX = new int[rows + 2][boardRows + 2];
                        this.cellY = new int[rows + 2][boardRows + 2];
                        // The new board is generated full with nine tile kinds. Old cells are then
                        // copied over its upper rows, so only the bottom rows keep freshly
                        // generated tiles.
                        this.board = new FlowBoard(rows, boardRows);
                        this.board.filledCount = this.board.rows * this.board.cols;
                        this.board.randomColorLayout(this.tileKinds);
                        this.board.level = 9;
                        this.board.fillLevel();
                        // For example, 8 columns gives left = 12 + (92-92)/2 = 12. Each cell's x
                        // is left + col*25 - 15, and its y is top + row*30 - 17.
                        int left = 12 + (92 - 23 * rows / 2) / 2;
                        int top = 304 - 30 * boardRows;
                        for (int col = 0; col < rows + 2; col++) {
                            for (int row = 0; row < boardRows + 2; row++) {
                                this.cellX[col][row] = left + col * 25 - 25 - 2 + 12;
                                this.cellY[col][row] = top + row * 30 - 30 - 2 + 15;
                                this.cellShiftX[col][row] = 0;
                                this.cellShiftY[col][row] = 0;
                            }
                        }
                        if (prevGrid != null) {
                            if (this.isLeftColumnEmpty()) {
                                // 顶行移出，其余上移一行
                                for (int col = 0; col < prevColumns; col++) {
                                    for (int row = 0; row < prevRows - 1; row++) {
                                        this.board.grid[col + 1][row + 1] = prevGrid[col + 1][row + 2];
                                    }
                                }
                                // The selected cell moves up with the board, so its row is
                                // decremented and firstCode is re-packed.
                                if (this.firstRow != -1 && this.firstCol != -1) {
                                    this.firstCol--;
                                    this.firstCode = this.firstRow | this.firstCol << 7;
                                }
                            } else {
                                for (int col = 0; col < prevColumns; col++) {
                                    for (int row = 0; row < prevRows; row++) {
                                        this.board.grid[col + 1][row + 1] = prevGrid[col + 1][row + 1];
                                    }
                                }
                            }
                        }
                        if (this.specialTile < 0) {
                            this.board.grid[this.specialCol][boardRows] = this.specialTile;
                        }
                        this.visited = new boolean[rows + 2][boardRows + 2];
                        // gridCopy takes a snapshot of the new grid, border included.
                        this.gridCopy = new int[rows + 2][boardRows + 2];
                        for (int col = 0; col < rows + 2; col++) {
                            for (int row = 0; row < boardRows + 2; row++) {
                                this.gridCopy[col][row] = this.board.grid[col][row];
                            }
                        }
                        this.busy = false;
                        return;
                    }
                }
                break;
            case 12:
                boardX = (screenWidth - 25 * rows) / 2;
                boardY = (screenHeight - 30 * boardRows) / 2 + 5;
                this.paintVersusBackground(graphics);
                // In mode 12, the board reshuffles when no pair remains but tiles are still left.
                if (this.board.findConnectablePair() == -1 && !this.isBoardCleared()) {
                    this.board.refillFromGrid();
                    return;
                }
                break;
            case 21:
                boardX = (screenWidth - 25 * rows) / 2;
                boardY = (screenHeight - 30 * boardRows) / 2 + 5;
                this.paintVersusBackground(graphics);
                // The AI runs only in states 50, 73 and 52.
                if (this.state != STATE_PLAY && this.state != STATE_RIVAL_EFFECT && this.state != STATE_LINK_EFFECT) {
                    break;
                }
                this.aiTick++;
                // One AI action per period. After the first pick, the cursor steps one cell per
                // action toward the alt cell, along x first and then y, and selects it on arrival.
                // From (2,5) to (4,3) takes four moves, and the selection follows on the fifth
                // action.
                if (this.aiTick % this.aiPeriod == 0) {
                    if (this.board.grid[this.aiTargetX + 1][this.aiTargetY + 1] == 0
                            || this.board.grid[this.aiAltX + 1][this.aiAltY + 1] == 0) {
                        this.resetTargets();
                    }
                    if (this.aiFirstRow == -1 && this.aiFirstCol == -1) {
                        this.stepAiCursor();
                        return;
                    }
                    // AI光标逐格移向目标
                    if (this.aiFirstRow != -1 && this.aiFirstCol != -1
                            && this.aiSecondRow == -1 && this.aiSecondCol == -1) {
                        if (this.aiCurX - this.aiAltX > 0) {
                            this.aiCurX--;
                            return;
                        }
                        if (this.aiCurX - this.aiAltX < 0) {
                            this.aiCurX++;
                            return;
                        }
                        if (this.aiCurX - this.aiAltX == 0) {
                            if (this.aiCurY - this.aiAltY > 0) {
                                this.aiCurY--;
                                return;
                            }
                            if (this.aiCurY - this.aiAltY < 0) {
                                this.aiCurY++;
                                return;
                            }
                            if (this.aiCurY - this.aiAltY == 0) {
                                this.aiSelectCell(this.aiCurX, this.aiCurY);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 连连看游戏界面：绘制选中效果，处理玩家点击与AI自动消除。
     */

    /**
     * Note the argument order: cellY comes before cellX. The center is cellX*25+originX+12, so
     * cellX=2 with originX=10 gives 72.
     */
    private void drawSelectionEffect(Graphics g, int cellY, int cellX, int originX, int originY) {
        int centerX = cellX * 25 + originX + 12;
        int centerY = cellY * 30 + originY + 15;

        // Frames 0..2 use tip frame 5, or 4 when mirrored. Frames 3..5 use 7 or 6. A prop cell
        // (negative grid value) draws prop frames instead.
        if (this.highlightFrame >= 0 && this.highlightFrame <= 2) {
            if (!this.animMirror) {
                GameCanvas.tipSprite.setFrame(5);
            } else {
                GameCanvas.tipSprite.setFrame(4);
            }

            if (cellX > -1 && cellY > -1 && this.board.grid[cellX + 1][cellY + 1] < 0) {
                g.drawImage(GameCanvas.propSprite.setFrame(16), centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(GameCanvas.propSprite.setFrame(13), centerX - 1, centerY + 7, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        if (this.highlightFrame >= 3 && this.highlightFrame <= 5) {
            if (!this.animMirror) {
                GameCanvas.tipSprite.setFrame(7);
            } else {
                GameCanvas.tipSprite.setFrame(6);
            }

            if (this.board.grid[cellX + 1][cellY + 1] < 0) {
                g.drawImage(GameCanvas.propSprite.setFrame(16), centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(GameCanvas.propSprite.setFrame(12), centerX - 1, centerY + 7, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
            }

            // Wraps the cycle after frame 5, though the timer branch below may change animFrame
            // again in the same draw.
            if (this.highlightFrame == 5) {
                this.highlightFrame = 0;
            }
        }

        // While the countdown runs, the frame is held at 4 and mirroring flips every draw. The
        // countdown drops only when animSpeed%10==1, so ten steps take roughly a hundred draws.
        if (this.effectTimer != 0) {
            // One-shot prompt: clearing promptPending and hasSelection makes it fire at most once
            // in modes 9 and 10.
            if (this.promptPending && (GameCanvas.mode == 9 || GameCanvas.mode == 10) && this.hasSelection && !GameCanvas.promptDisabled) {
                this.requestState(10);
                this.commandCode = 4;
                this.promptPending = false;
                this.hasSelection = false;
                this.updateCommands();
            }
            this.highlightFrame = 4;
            this.animSpeed++;

            if (this.animSpeed % 10 == 1) {
                this.effectTimer--;
            }

            this.animMirror = !this.animMirror;
        } else {
            this.combo = 0;
            this.highlightFrame++;
            this.animMirror = false;
        }

        // Final overlay for this draw. On prop cells, tempAnimFrame%3 shows frame 12, then
        // nothing, then 13, which gives a blink.
        if (this.board.grid[cellX + 1][cellY + 1] < 0) {
            g.drawImage(GameCanvas.propSprite.setFrame(16), centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
            this.tempAnimFrame++;

            if (this.tempAnimFrame % 3 == 0) {
                g.drawImage(GameCanvas.propSprite.setFrame(12), centerX - 1, centerY + 7, Graphics.LEFT | Graphics.BOTTOM);
            } else if (this.tempAnimFrame % 3 == 2) {
                g.drawImage(GameCanvas.propSprite.setFrame(13), centerX - 1, centerY + 7, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else {
            g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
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
                GameCanvas.tipSprite.setFrame(1);
            } else {
                GameCanvas.tipSprite.setFrame(0);
            }

            g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
        }

        if (this.aiAnimState >= 3 && this.aiAnimState <= 5) {
            if (!this.aiFlip) {
                GameCanvas.tipSprite.setFrame(3);
            } else {
                GameCanvas.tipSprite.setFrame(2);
            }

            g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);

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

        g.drawImage(GameCanvas.tipSprite.image, centerX, centerY, Graphics.LEFT | Graphics.BOTTOM);
    }

    // Picks the next pair for the AI cursor, preferring the nearer end first
    private void resetTargets() {
        // Cleared before findConnectablePair so that the values read below are the ones it writes.
        FlowBoard.firstRow = -1;
        FlowBoard.firstCol = -1;
        FlowBoard.secondRow = -1;
        FlowBoard.secondCol = -1;

        this.board.findConnectablePair();
        this.aiFirstRow = -1;
        this.aiFirstCol = -1;
        this.aiSecondRow = -1;
        this.aiSecondCol = -1;

        // If the board's first end equals the player's current first pick, the computer aims
        // elsewhere: at the second end, or at the board's conflict cells when these are set.
        if (FlowBoard.firstRow == this.firstRow && FlowBoard.firstCol == this.firstCol) {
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
     * Sends one pick position to the peer: mark 0, 1 or 2 selects entry type 2, 12 or 13. Any
     * other mark leaves the entry unchanged.
     */
    private void sendPick(int x, int y, int mark) {
        String[] entries = { "", "" };
        String[] posEntry = { BoardCodec.pairToString(x, y) };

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

        GameCanvas.network.sendText(entries[0]);
    }

    /**
     * x and y are screen cell coordinates and are stored plus one.
     */
    private void onCellClick(int x, int y) {
        if (this.state != STATE_PLAY && this.state != 10) {
            return;
        }

        if (this.firstRow == -1 && this.firstCol == -1) {
            // A tap on the cell the computer holds as its first pick is ignored.
            if (x + 1 != this.aiFirstRow || y + 1 != this.aiFirstCol) {
                this.firstRow = x + 1;
                this.firstCol = y + 1;
                this.blinking = true;

                // Tapping an empty cell (0) cancels the first pick.
                if (this.board.grid[this.firstRow][this.firstCol] == 0) {
                    this.firstRow = -1;
                    this.firstCol = -1;
                } else {
                    GameCanvas.playSound(GameCanvas.clickSound, false);

                    // A prop cell acts at once through applyItem and returns without trying a
                    // link.
                    if (this.board.grid[this.firstRow][this.firstCol] < 0) {
                        this.itemUsed = true;
                        GameCanvas.playSound(GameCanvas.daojuSound, false);
                        this.applyItem(this.board.grid[this.firstRow][this.firstCol], this.firstRow, this.firstCol, false);
                        return;
                    }
                }
            }
        } else if (this.firstRow != -1 && this.firstCol != -1 && this.secondRow == -1 && this.secondCol == -1) {
            // An empty second tap leaves the second pick unset. tryLink then packs secondCode as
            // -1 | -1<<7 = -1 and returns early.
            if (this.board.grid[x + 1][y + 1] == 0) {
                this.secondRow = -1;
                this.secondCol = -1;
            } else if (this.board.grid[x + 1][y + 1] < 0) {
                this.firstRow = x + 1;
                this.firstCol = y + 1;
                this.itemUsed = true;
                GameCanvas.playSound(GameCanvas.daojuSound, false);
                this.applyItem(this.board.grid[this.firstRow][this.firstCol], this.firstRow, this.firstCol, false);
                this.secondRow = -1;
                this.secondCol = -1;
                return;
            } else {
                this.secondRow = x + 1;
                this.secondCol = y + 1;
                GameCanvas.playSound(GameCanvas.clickSound, false);
            }
        }

        // In mode 12, only the host's taps link; the guest's only select cells.
        if (GameCanvas.mode != 12) {
            this.tryLink();
            return;
        }

        if (this.isHost) {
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
            GameCanvas.playSound(GameCanvas.clickSound, false);
            return;
        }

        // Cell coordinates are packed as x | y << 7
        if ((this.firstCode == -1 && this.firstRow != -1 && this.firstCol != -1)
                || (this.secondCode == -1 && this.secondRow != -1 && this.secondCol != -1)) {
            // Example: row 3, col 5 packs to 3 | 640 = 643, and it decodes back as 643&127=3 and
            // 643>>7&127=5. Coordinates must stay below 128.
            this.firstCode = this.firstRow | this.firstCol << 7;
            this.secondCode = this.secondRow | this.secondCol << 7;
        }

        if (this.firstCode == -1 || this.secondCode == -1) {
            return;
        }

        this.linkType = this.board.findMove(
                this.firstCode & 127,
                this.firstCode >> 7 & 127,
                this.secondCode & 127,
                this.secondCode >> 7 & 127);

        // On failure, the second pick becomes the new blinking first pick. The cant-link sound
        // plays only when both cells hold the same tile value.
        if (this.linkType == -1) {
            if (this.board.grid[this.firstRow][this.firstCol] == this.board.grid[this.secondRow][this.secondCol]) {
                GameCanvas.playSound(GameCanvas.cantLinkSound, false);
            }

            this.firstRow = this.secondRow;
            this.firstCol = this.secondCol;
            this.blinking = true;
            this.secondRow = -1;
            this.secondCol = -1;
            this.secondCode = -1;
            this.firstCode = -1;
            return;
        }

        this.clearOffsets();

        if (GameCanvas.mode != 12 || this.isHost) {
            this.requestState(51);
        }

        this.blinking = false;
        GameCanvas.playSound(GameCanvas.linkSound, false);

        // slideOffset is clamped so it never goes above zero.
        this.slideOffset += 4;
        this.dropOffset -= 4;

        if (this.slideOffset > 0) {
            this.slideOffset = 0;
        }

        // Modes 21 and 12 start no highlight countdown.
        if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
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
        int boardHeight = GameCanvas.mode == 10 ? 320 : screenHeight;

        // Example: with a height of 320, popupY 300 fails the test (333 >= 320) and becomes 257.
        if (this.popupY + 33 >= boardHeight) {
            this.popupY = boardHeight - 33 - 30;
        }
    }

    private void aiSelectCell(int x, int y) {
        if (this.state != STATE_PLAY) {
            return;
        }

        // Zeroes flagGrid rows 1..x and columns 1..y. Nothing is cleared when x or y is 0.
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < y; j++) {
                this.flagGrid[i + 1][j + 1] = 0;
            }
        }

        if (this.aiFirstRow == -1 && this.aiFirstCol == -1) {
            // Landing on the player's first pick sends the cursor to the board's conflict cells
            // and drops any packed codes.
            if (x + 1 == this.firstRow && y + 1 == this.firstCol) {
                this.aiTargetX = this.board.conflictRow - 1;
                this.aiTargetY = this.board.conflictCol - 1;
                this.aiAltX = this.board.conflictPairRow - 1;
                this.aiAltY = this.board.conflictPairCol - 1;
                this.aiFirstCode = -1;
                this.aiSecondCode = -1;
            } else {
                this.aiPicked = true;
                this.aiFirstRow = x + 1;
                this.aiFirstCol = y + 1;

                if (this.board.grid[this.aiFirstRow][this.aiFirstCol] == 0) {
                    this.aiFirstRow = -1;
                    this.aiFirstCol = -1;
                    this.aiFirstCode = -1;
                    this.aiSecondCode = -1;

                    this.resetTargets();
                    this.stepAiCursor();
                } else {
                    // Any exception from applyItem drops the pick and retargets instead of
                    // propagating.
                    try {
                        if (this.board.grid[this.aiFirstRow][this.aiFirstCol] < 0) {
                            this.itemUsed = true;
                            this.applyItem(this.board.grid[this.aiFirstRow][this.aiFirstCol], this.aiFirstRow,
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
            this.aiSecondRow = x + 1;
            this.aiSecondCol = y + 1;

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
            this.aiLinkType = this.board.findMove(
                    this.aiFirstCode & 127,
                    this.aiFirstCode >> 7 & 127,
                    this.aiSecondCode & 127,
                    this.aiSecondCode >> 7 & 127);

            // On failure, mode 12 keeps the second pick as the new first pick. Other modes drop
            // the second pick and choose a new pair.
            if (this.aiLinkType == -1) {
                if (GameCanvas.mode == 12) {
                    if (this.board.grid[this.aiFirstRow][this.aiFirstCol] == this.board.grid[this.aiSecondRow][this.aiSecondCol]) {
                        GameCanvas.playSound(GameCanvas.cantLinkSound, false);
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

                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    this.aiTimer = 10;
                }

                this.rivalLinked = true;

                if (GameCanvas.mode == 12 && this.isHost) {
                    String[] entries = { "", "" };
                    entries[0] = BoardCodec.buildTypedEntry(entries[0], BoardCodec.intToString(0), 3);
                    GameCanvas.network.sendText(entries[0]);
                }

                // State 74 follows a computer link, so further calls return at the state check
                // until the state changes.
                this.requestState(STATE_RIVAL_LINK);
            }
        }

        // On the host in mode 12, both picks are shown with marks 1 and 2, and -1,-1 stands
        // in for an unset pick.
        if (GameCanvas.mode == 12 && this.isHost) {
            if (this.aiFirstRow != -1 && this.aiFirstCol != -1) {
                this.sendPick(this.aiFirstRow, this.aiFirstCol, 1);
            } else {
                this.sendPick(-1, -1, 1);
            }

            if (this.aiSecondRow != -1 && this.aiSecondCol != -1) {
                this.sendPick(this.aiSecondRow, this.aiSecondCol, 2);
            } else {
                this.sendPick(-1, -1, 2);
            }
        }
    }

    /*
     * Runs the explosion sequence shown after a move on the board, one frame per paint, and settles
     * the turn once that sequence ends. The fields explosionPhase and explosionFrame form a small
     * state machine: while explosionPhase is 0, explosionFrame counts frames 0 to 7, and
     * explosionPhase then switches to 1 so the next call settles the turn. Frame 0 is the only
     * frame that changes board.grid: it removes matched cells and then compacts the board in a
     * direction chosen by GameCanvas.mode, state and gravityMode. Later frames only draw sprites,
     * particles and score numbers, and they widen the particle spread through spreadX and spreadY.
     * Settling copies the map and then either calls updateGame or, in mode 12, decides the round's
     * outcome and requests the next state.
     */

    // Plays the explosion animation one frame per call; once it has run, settles the turn.
    private void drawEffect(Graphics g, int hoverX, int hoverY, int targetX, int targetY) {
        // The value -400 keeps the effect off screen when no cell is known, that is, when itemUsed
        // is false and the hover point is unset at -1.
        int ex = -400, ey = -400;
        // Chooses the anchor cell: when not itemUsed, the target cell, but only if a hover point
        // exists; when itemUsed, the hover cell. Example: targetX 3, targetY 2, boardX 10 and
        // boardY 40 give ex = 75 + 10 - 12 = 73 and ey = 60 + 40 - 15 = 85.
        if (!itemUsed) {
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

        if (explosionPhase == 0) {
            // Frame 0 is the only frame that edits the board, so matched cells vanish at the
            // moment the first explosion sprite appears.
            if (explosionFrame == 0) {
                if (GameCanvas.mode == 10) {
                    // Empties every flagged cell and resets its flag so a later pass starts with
                    // clean flags; the +1 skips index 0 in both dimensions of both arrays.
                    if (matchFound) {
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
                    // the value of gravityMode.
                    applyMatches(false);
                    shiftColumnsDown();
                } else if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    // States 52 and 73 differ only in the flag passed to applyMatches; any other
                    // state leaves the board untouched in this frame.
                    if (state == STATE_LINK_EFFECT) {
                        applyMatches(false);
                        // gravityMode picks the compaction direction; a value outside 1 to 4 leaves
                        // the gaps in place.
                        switch (gravityMode) {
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
                    } else if (state == STATE_RIVAL_EFFECT) {
                        applyMatches(true);
                        switch (gravityMode) {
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

                // Modes 21 and 12 never show the gain number. Its y is baseY - explosionFrame - 38,
                // so it rises one pixel per frame, starting 38 px above the anchor in frame 0.
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12)
                    drawLargeNumber(g, lastGain, baseX, baseY - explosionFrame - 33 - 5, 100);

                // Draws sprite frame 9 and then blended frame 10 over it at the same anchor; later
                // frames swap in frames 13, 12 and 11.
                GameCanvas.otherSprite.setFrame(9);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.prepareFrame(10, (byte) -1, 70);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);

                // Raising the counter before returning means each paint shows exactly one frame of
                // the sequence.
                explosionFrame++;
                return;
            }

            // Frame 1 draws particle bursts around each chained cell, then the flash, the clamped
            // gain number and the score overlay.
            if (explosionFrame == 1) {
                // Each chained cell gets sprite frames 20 to 23 and three small coloured squares,
                // placed around the cell by the spreadX and spreadY offsets.
                for (int i = 0; i < removedCount; i++) {
                    int nx = removedX[i] * 25 + boardX - 12;
                    int ny = removedY[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 12, ny +
                            spreadY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + spreadX + 12, ny + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX + 10, ny +
                            spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + spreadX + 10, ny + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX, ny + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - spreadX - 15, ny + spreadY + 15, 3, 3);
                    g.fillRect(nx - spreadX - 20, ny + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 10, ny + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }

                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - explosionFrame, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.prepareFrame(10, (byte) -1, 70);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);

                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    // Clamps the number horizontally, treating each digit as 19 px. Example:
                    // lastGain 350 has 3 digits, which is 57 px; with baseX 30, 30 - 57 < 0, so x
                    // becomes 57. When both tests hold, the right-edge test wins because it runs
                    // second.
                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }

                // Draws the same particle set a second time in this frame, using the same offsets.
                for (int i = 0; i < removedCount; i++) {
                    int nx = removedX[i] * 25 + boardX - 12;
                    int ny = removedY[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 12, ny +
                            spreadY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + spreadX + 12, ny + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX + 10, ny +
                            spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + spreadX + 10, ny + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX, ny + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - spreadX - 15, ny + spreadY + 15, 3, 3);
                    g.fillRect(nx - spreadX - 20, ny + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 10, ny + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }

                // The score overlay follows popupX and popupY, with popupY shifted by a
                // per-frame amount: 0, 20, 10, 20, 15, 20 and 20 in frames 1 to 7.
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY);

                explosionFrame++;
                return;
            }
            // Frame 2 uses the same layout as frame 1, but with 50 instead of 70 in the blend
            // call, and it draws the particles only once.
            if (explosionFrame == 2) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.prepareFrame(10, (byte) -1, 50);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }

                for (int i = 0; i < removedCount; i++) {
                    int nx = removedX[i] * 25 + boardX - 12;
                    int ny = removedY[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 12, ny +
                            spreadY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + spreadX + 12, ny + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX + 10, ny +
                            spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + spreadX + 10, ny + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX, ny + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - spreadX - 15, ny + spreadY + 15, 3, 3);
                    g.fillRect(nx - spreadX - 20, ny + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 10, ny + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 20);

                explosionFrame++;
                return;
            }
            // Frame 3 draws the frame 13 sprite 10 px above the anchor and uses blended frame 11.
            if (explosionFrame == 3) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.prepareFrame(11, (byte) -1, 50);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }

                // spreadX grows before the loop, so this frame already uses the wider spread,
                // and the new value carries into frames 4 to 6.
                spreadX = spreadX + 5;
                for (int i = 0; i < removedCount; i++) {
                    int nx = removedX[i] * 25 + boardX - 12;
                    int ny = removedY[i] * 30 + boardY - 15;
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 12, ny +
                            spreadY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(nx + spreadX + 12, ny + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX + 10, ny +
                            spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(nx + spreadX + 10, ny + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, nx + spreadX, ny + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(nx - spreadX - 15, ny + spreadY + 15, 3, 3);
                    g.fillRect(nx - spreadX - 20, ny + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, nx - spreadX - 10, ny + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 10);

                explosionFrame++;
                return;
            }
            // Frame 4 replaces the blended sprite with two plain frames, drawing frame 12 10 px
            // above the anchor.
            if (explosionFrame == 4) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }
                spreadX = spreadX + 5;
                // From this frame on, particles are placed from the fixed -400 origin rather than
                // from each chained cell, so while the offsets stay small they fall outside the
                // visible area; the loop still runs removedCount times.
                for (int i = 0; i < removedCount; i++) {
                    GameCanvas.anotherSprite.setFrame(20);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - spreadX - 12, -400 + spreadY + 5, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + spreadX + 12, -400 + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX + 10, -400 + spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + spreadX + 10, -400 + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX, -400 + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - spreadX - 15, -400 + spreadY + 15, 3, 3);
                    g.fillRect(-400 - spreadX - 20, -400 + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - spreadX - 10, -400 + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 20);

                explosionFrame++;
                return;
            }
            // Frame 5 starts growing spreadY as well and stops drawing sprite frame 20, leaving
            // frames 21 to 23 and the three squares.
            if (explosionFrame == 5) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 20, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {
                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }

                spreadX = spreadX + 5;
                spreadY = spreadY + 5;
                for (int i = 0; i < removedCount; i++) {

                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + spreadX + 12, -400 + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX + 10, -400 + spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + spreadX + 10, -400 + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX, -400 + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - spreadX - 15, -400 + spreadY + 15, 3, 3);
                    g.fillRect(-400 - spreadX - 20, -400 + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - spreadX - 10, -400 + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 15);
                explosionFrame++;
                return;
            }
            // Frame 6 draws frame 13 30 px below the anchor, while frame 12 sits 10 px above it.
            if (explosionFrame == 6) {
                GameCanvas.otherSprite.setFrame(13);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY + 30, Graphics.VCENTER | Graphics.HCENTER);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY - 10, Graphics.VCENTER | Graphics.HCENTER);
                if (GameCanvas.mode != 21 && GameCanvas.mode != 12) {

                    String gain = new StringBuffer().append(lastGain).toString();
                    int numberX = baseX;
                    if ((baseX - gain.length() * 19) < 0) {
                        numberX = gain.length() * 19;
                    }
                    if ((baseX + gain.length() * 19) > screenWidth) {
                        numberX = screenWidth - gain.length() * 19;
                    }
                    drawLargeNumber(g, lastGain, numberX, baseY - explosionFrame - 33 - 5, 100);
                }

                spreadX = spreadX + 5;
                spreadY = spreadY + 5;
                for (int i = 0; i < removedCount; i++) {

                    g.setColor(0xFFFF18);
                    g.fillRect(-400 + spreadX + 12, -400 + spreadY - 5, 3, 3);

                    GameCanvas.anotherSprite.setFrame(21);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX + 10, -400 + spreadY + 15, Graphics.VCENTER | Graphics.HCENTER);
                    g.setColor(0x4AFF08);
                    g.fillRect(-400 + spreadX + 10, -400 + spreadY - 15, 3, 3);

                    GameCanvas.anotherSprite.setFrame(22);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 + spreadX, -400 + spreadY, Graphics.VCENTER | Graphics.LEFT);
                    g.setColor(0x29BEFF);
                    g.fillRect(-400 - spreadX - 15, -400 + spreadY + 15, 3, 3);
                    g.fillRect(-400 - spreadX - 20, -400 + spreadY - 10, 3, 3);

                    GameCanvas.anotherSprite.setFrame(23);
                    g.drawImage(GameCanvas.anotherSprite.image, -400 - spreadX - 10, -400 + spreadY - 10, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 20);
                explosionFrame++;
                return;
            }
            // Frame 7 is the last drawing frame: it shows only the score overlay and sprite frame
            // 12, then switches to phase 1 without raising explosionFrame, so the counter stays
            // at 7.
            if (explosionFrame == 7) {
                if (GameCanvas.mode != 21 && !inputLocked && GameCanvas.mode != 12)
                    drawBigScore(g, combo, popupX, popupY + 20);
                GameCanvas.otherSprite.setFrame(12);
                g.drawImage(GameCanvas.otherSprite.image, baseX, baseY + 30, Graphics.VCENTER | Graphics.HCENTER);
                explosionPhase = 1;
                return;
            }

        } else if (explosionPhase == 1) {
            // Phase 1 runs on the call after frame 7; the map copy happens before any mode check,
            // so every mode gets it.
            copyMap();
            // Every mode except 12 ends the turn in updateGame and returns without requesting a
            // state here.
            if (GameCanvas.mode != 12) {
                updateGame();
                return;
            }
            // On the host in mode 12, an empty board ends the round by comparing playerScore
            // with aiScore; in every other case state 50 is requested.
            if (isHost) {
                if (isBoardCleared()) {
                    // The three tests cover every outcome: a positive difference loads images and
                    // requests state 4 with the "w" entry, a negative one requests state 5 with
                    // the "l" entry, and a tie shows the "l" entry but requests state 4.
                    if (playerScore - aiScore > 0) {
                        loadImages();
                        String msg = BoardCodec.buildTypedEntry("", "w", 15);
                        GameCanvas.network.sendText(msg);
                        requestState(4);
                    } else if (playerScore - aiScore < 0) {
                        String msg = BoardCodec.buildTypedEntry("", "l", 15);
                        GameCanvas.network.sendText(msg);
                        requestState(5);
                    } else if (playerScore == aiScore) {
                        String msg = BoardCodec.buildTypedEntry("", "l", 15);
                        GameCanvas.network.sendText(msg);
                        requestState(4);
                    }
                } else {
                    requestState(STATE_PLAY);
                }
            } else {
                requestState(STATE_PLAY);
            }
            // Runs only in mode 12, after the state request: if rivalLinked is false the pending
            // state is reset, otherwise the match state is cleared.
            if (!rivalLinked) {
                resetPendingState();
                return;
            }
            clearMatchState();
        }
    }

    /*
     * Draws one board screen per frame and turns removed cells into moves, scores and board shifts.
     * The paint methods run a background, a countdown bar and a particle layer driven by per-frame
     * counters. The versus header shows two scores, and the animated backdrop adds scrolling strips.
     * applyMatches compares board.grid with gridCopy to find newly emptied cells, stores them in
     * removedX/removedY with removedCount as the count, and updates scores. findMatches and
     * shiftColumnsDown then work from that same list, and clearMatchState or resetPendingState set
     * removedCount back to 0. In mode 12 the board and scores are also encoded and sent through
     * GameCanvas.network.
     */

    /**
     * Clears the player's selection only if its first cell is one of the removed cells, then always
     * clears the AI selection and all move bookkeeping. The loop must run before removedCount is
     * zeroed, because it reads the removed-cell list.
     */
    private void clearMatchState() {
        for (int ai = 0; ai < removedCount; ai++) {
            if (firstRow == removedX[ai] && firstCol == removedY[ai]) {
                System.out.println("AI重复");
                firstRow = -1;
                firstCol = -1;
                secondRow = -1;
                secondCol = -1;
                firstCode = -1;
                secondCode = -1;
            }
        }
        aiFirstRow = -1;
        aiFirstCol = -1;
        aiSecondRow = -1;
        aiSecondCol = -1;
        aiFirstCode = -1;
        aiSecondCode = -1;
        aiLinkType = -1;
        rivalLinked = false;
        explosionPhase = 0;
        removedCount = 0;
        spreadX = 0;
        spreadY = 0;
        explosionFrame = 0;
        itemUsed = false;
        resetTargets();
        clearOffsets();
        filledCells = 0;
    }

    /**
     * Mirror of clearMatchState: it clears the AI selection only when it lies on a removed cell,
     * and always clears the player's selection. It also runs the loop before zeroing removedCount.
     */
    private void resetPendingState() {
        for (int ai = 0; ai < removedCount; ai++) {
            if (aiFirstRow == removedX[ai] && aiFirstCol == removedY[ai]) {
                System.out.println("重复 ");
                aiFirstRow = -1;
                aiFirstCol = -1;
                aiSecondRow = -1;
                aiSecondCol = -1;
                aiFirstCode = -1;
                aiSecondCode = -1;
                resetTargets();
            }
        }
        removedCount = 0;
        spreadX = 0;
        spreadY = 0;
        explosionFrame = 0;
        explosionPhase = 0;
        firstRow = -1;
        firstCol = -1;
        secondRow = -1;
        secondCol = -1;
        firstCode = -1;
        secondCode = -1;
        itemUsed = false;
        clearOffsets();
        filledCells = 0;
    }

    private void loadImages() {
        // Frame 13 is given alpha level 30 for use as a translucent cell overlay.
        cellImage = ImageAlpha.applyAlpha(GameCanvas.anotherSprite.setFrame(13), 30);
        highlightImage = GameCanvas.anotherSprite.setFrame(0);
        frameImage = Sprites.effects.prepareFrame(107, (byte) -1, 20);
    }

    /**
     * Seeds every particle slot with a random position. Modes 9 and 12 spread x over 0..480 and y
     * over 0..240; the other modes swap the two ranges.
     */
    private void initParticles() {
        for (int pi = 0; pi < 80; pi++) {
            for (int pj = 0; pj < 4; pj++) {
                if (GameCanvas.mode == 9 || GameCanvas.mode == 12) {
                    particleX[pi][pj] = Device.randomInt(0, 480);
                    particleY[pi][pj] = Device.randomInt(0, 240);
                } else {
                    particleX[pi][pj] = Device.randomInt(0, 240);
                    particleY[pi][pj] = Device.randomInt(0, 480);
                }
                // The jitter bound is itself random plus 5, so particles in the same row get
                // different spreads.
                particleJitter[pi][pj] = Device.randomInt(0, Device.randomInt(0, 30) + 5);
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
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(backgroundImage, 3, 18, Graphics.LEFT | Graphics.TOP);
        GameCanvas.fillTiled(0, 0, screenWidth, screenHeight, bgColor, 170);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Orange frame strips: 18 px on top, 7 px at the bottom and 3 px on each side, painted
        // over the tiled fill.
        g.setColor(0xFFBE5A);
        g.fillRect(0, 0, screenWidth, 18);
        g.fillRect(0, screenHeight - 7, screenWidth, 7);
        g.fillRect(0, 0, 3, screenHeight);
        g.fillRect(screenWidth - 3, 0, 3, screenHeight);
        // While the marker is dropping in, markerFrame is forced to 6, so the frame chosen below is
        // 39+3=42; the increment then overflows past 4 and resets it. For example, from -10 the
        // drop takes five frames.
        if (dropOffset < 0) {
            dropOffset += 2;
            markerFrame = 6;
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
        g.drawImage(GameCanvas.otherSprite.image, 8, 9, Graphics.LEFT | Graphics.VCENTER);
        GameCanvas.otherSprite.setFrame(16);
        g.drawImage(GameCanvas.otherSprite.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The countdown advances only in state 50. countdownTick counts frames, and slideOffset
        // drops by one whenever countdownTick % frameInterval equals 1. With frameInterval 20 that
        // happens on frames 1, 21, 41 and so on. frameInterval must be nonzero or the modulo
        // throws.
        if (state == STATE_PLAY) {
            if (!frozen) {
                countdownTick++;
                if (countdownTick % frameInterval == 1) {
                    // while still locked, the countdown stops here and the rest of the frame is skipped
                    if (!GameCanvas.fullUnlocked && GameCanvas.freeLives >= 3 && -slideOffset >= 100) {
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
        GameCanvas.otherSprite.setFrame(39 + markerFrame / 2);
        markerFrame++;
        if (markerFrame > 4) {
            markerFrame = 0;
        }
        // Past 120, the offset is pinned to -214, which puts the marker at x 175-214 = -39.
        if (-slideOffset > 120) {
            slideOffset = -214;
        }
        g.drawImage(GameCanvas.otherSprite.image, 175 + slideOffset, dropOffset, Graphics.RIGHT | Graphics.TOP);
        if (state != 6) {
            GameCanvas.otherSprite.setFrame(17);
            g.drawImage(GameCanvas.otherSprite.image, 0, 239, Graphics.LEFT | Graphics.BOTTOM);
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
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 119, screenHeight - 9, (levelIndex + 1) * 8, 0, 8, 11, Graphics.RIGHT | Graphics.VCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 119 + 10, screenHeight - 9, 80, 0, 8, 11, Graphics.RIGHT | Graphics.VCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, 129 + 10, screenHeight - 9, gravityMode * 8, 0, 8, 11, Graphics.RIGHT | Graphics.VCENTER);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws a non-negative number from the 8x11 digit strip in frame 34. Each digit's source x is
     * digit*8, and the drawing position moves 9 px left per digit. For 305 at x=89, 5 goes at 89,
     * 0 at 80 and 3 at 71. Zero draws a single 0, and negative values draw nothing.
     */
    private void drawScore(Graphics g, int value, int x, int y) {
        GameCanvas.otherSprite.setFrame(34);
        if (value == 0) {
            GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, x, y, 0, 0, 8, 11, Graphics.LEFT | Graphics.TOP);
        } else {
            // digits are drawn right to left
            while (value > 0) {
                GameCanvas.drawAligned(g, GameCanvas.otherSprite.image, x, y, (value % 10) << 3, 0, 8, 11, Graphics.LEFT | Graphics.TOP);
                value /= 10;
                x -= 9;
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws 21x36 digits from frame 7, right to left with a 21 px step, and then draws frame 12
     * right-anchored just left of the number. Nothing is drawn while rivalLinked is set or when the
     * value is 0.
     */
    private void drawBigScore(Graphics g, int value, int x, int y) {
        if (!rivalLinked) {
            if (value != 0) {
                for (; value > 0; x -= 21) {
                    GameCanvas.anotherSprite.setFrame(7);
                    GameCanvas.drawAligned(Device.graphics, GameCanvas.anotherSprite.image, x, y, (value % 10) * 21, 0, 21, 36, Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    value /= 10;
                }
                if (GameCanvas.mode == 10) {
                    g.setClip(0, 0, 240, 320);
                } else if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                GameCanvas.anotherSprite.setFrame(12);
                g.drawImage(GameCanvas.anotherSprite.image, x + 10, y, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    // marks runs of three equal cells next to the removed cells and spreads the marks to equal neighbours
    private boolean findMatches() {
        matchFound = false;
        for (int mi = 1; mi < rows + 1; mi++) {
            for (int mj = 1; mj < boardRows + 1; mj++) {
                for (int mk = 0; mk < removedCount; mk++) {
                    // Vertical run along the first index: three equal positive cells at mi-1, mi
                    // and mi+1. It counts only when the column is at most one past a removed
                    // cell's column. For example, 5 at [2][3], [3][3] and [4][3] with
                    // removedY[k]=3 is marked at mi=3, because 3 <= 4.
                    if (board.grid[mi][mj] == board.grid[mi + 1][mj] && board.grid[mi - 1][mj] == board.grid[mi][mj] && board.grid[mi][mj] > 0 && mj <= removedY[mk] + 1) {
                        visited[mi - 1][mj] = true;
                        visited[mi + 1][mj] = true;
                        visited[mi][mj] = true;
                        matchFound = true;
                    }
                    // A marked cell extends its mark to equal neighbours along the second index.
                    if (visited[mi][mj]) {
                        if (board.grid[mi][mj + 1] == board.grid[mi][mj]) {
                            visited[mi][mj + 1] = true;
                        }
                        if (board.grid[mi][mj] == board.grid[mi][mj - 1]) {
                            visited[mi][mj - 1] = true;
                        }
                    }
                    // Horizontal run along the second index. It counts only on a row that holds a
                    // removed cell, mi == removedX[k].
                    if (board.grid[mi][mj] == board.grid[mi][mj + 1] && board.grid[mi][mj - 1] == board.grid[mi][mj] && board.grid[mi][mj] > 0 && mi == removedX[mk]) {
                        visited[mi][mj - 1] = true;
                        visited[mi][mj + 1] = true;
                        visited[mi][mj] = true;
                        matchFound = true;
                    }
                    // A marked cell also extends its mark to equal neighbours along the first
                    // index. The neighbour reads at ±1 rely on the border ring around the playable
                    // cells.
                    if (visited[mi][mj]) {
                        if (board.grid[mi + 1][mj] == board.grid[mi][mj]) {
                            visited[mi + 1][mj] = true;
                        }
                        if (board.grid[mi - 1][mj] == board.grid[mi][mj]) {
                            visited[mi - 1][mj] = true;
                        }
                    }
                }
            }
        }
        // True when at least one three-cell run was found during this sweep; when removedCount is 0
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
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(backgroundImage, 3, 18, Graphics.LEFT | Graphics.TOP);
        GameCanvas.fillTiled(0, 0, screenWidth, screenHeight, bgColor, 170);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFBE5A);
        g.fillRect(0, 0, screenWidth, 18);
        g.fillRect(0, screenHeight - 7, screenWidth, 7);
        g.fillRect(0, 0, 3, screenHeight);
        g.fillRect(screenWidth - 3, 0, 3, screenHeight);
        // In mode 12 the panel frames swap sides with isHost, and the scores below swap sides
        // the same way, so each device shows its own side consistently.
        if (GameCanvas.mode == 12) {
            if (isHost) {
                GameCanvas.anotherSprite.setFrame(11);
                g.drawImage(GameCanvas.anotherSprite.image, 0, 0, Graphics.LEFT | Graphics.TOP);
                GameCanvas.anotherSprite.setFrame(10);
                g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            } else {
                GameCanvas.anotherSprite.setFrame(10);
                g.drawImage(GameCanvas.anotherSprite.image, 0, 0, Graphics.LEFT | Graphics.TOP);
                GameCanvas.anotherSprite.setFrame(11);
                g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
            }
        } else {
            GameCanvas.anotherSprite.setFrame(11);
            g.drawImage(GameCanvas.anotherSprite.image, 0, 0, Graphics.LEFT | Graphics.TOP);
            GameCanvas.anotherSprite.setFrame(9);
            g.drawImage(GameCanvas.anotherSprite.image, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
        }
        GameCanvas.anotherSprite.setFrame(39);
        g.drawImage(GameCanvas.anotherSprite.image, screenWidth / 2, 16, Graphics.HCENTER | Graphics.BOTTOM);
        if (GameCanvas.mode == 12 && !isHost) {
            // The two scores are drawn 50 px to either side of the screen centre.
            drawSmallNumber(g, aiScore, screenWidth / 2 - 42 - 8, 2);
            drawSmallNumber(g, playerScore, screenWidth / 2 + 42 + 8, 2);
        } else {
            drawSmallNumber(g, playerScore, screenWidth / 2 - 42 - 8, 2);
            drawSmallNumber(g, aiScore, screenWidth / 2 + 42 + 8, 2);
        }
        hud.drawBottomLayer(screenWidth, screenHeight - 20);
        hud.drawTopLayer(screenWidth, 0);
    }

    private void paintAnimatedBackground(Graphics g) {
        GameCanvas.otherSprite.setFrame(23);
        g.drawImage(GameCanvas.otherSprite.image, 0, 0, Graphics.LEFT | Graphics.TOP);
        // In this view the countdown runs at a fixed pace of one step every 20 frames.
        if (state == STATE_PLAY) {
            countdownTick++;
            if (countdownTick % 20 == 1) {
                slideOffset--;
            }
        }
        GameCanvas.anotherSprite.setFrame(1);
        g.drawImage(GameCanvas.anotherSprite.image, 213, 43, Graphics.HCENTER | Graphics.VCENTER);
        // sparkleTick cycles through 0..11. Sparkle frames 2..4 show for ticks 0..8 and nothing
        // shows for ticks 9..11. pathIndex flips at ticks 1 and 7, and the strips scroll 2 px left
        // per frame.
        if (state == STATE_PLAY) {
            sparkleTick++;
            if (sparkleTick / 3 > 3) {
                sparkleTick = 0;
            }
            if (sparkleTick / 3 < 3) {
                GameCanvas.anotherSprite.setFrame(2 + sparkleTick / 3);
                g.drawImage(GameCanvas.anotherSprite.image, 212, 41, Graphics.HCENTER | Graphics.VCENTER);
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
        g.drawImage(GameCanvas.anotherSprite.image, 227, 116, Graphics.HCENTER | Graphics.VCENTER);
        for (int ai = 0; ai < 3; ai++) {
            GameCanvas.anotherSprite.setFrame(8);
            // The strip offset wraps to 0 once it reaches -432, that is, two 216 px tiles.
            if (scrollOffset + 216 + 216 <= 0) {
                scrollOffset = 0;
            }
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 216 * ai, 320, Graphics.LEFT | Graphics.BOTTOM);
            GameCanvas.anotherSprite.setFrame(5);
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 180 * ai, 225, Graphics.RIGHT | Graphics.BOTTOM);
            GameCanvas.anotherSprite.setFrame(6);
            g.drawImage(GameCanvas.anotherSprite.image, scrollOffset + 160 * ai, 254, Graphics.RIGHT | Graphics.TOP);
        }
        // Particles are clipped to the 184x274 black panel at (12,30).
        g.setClip(12, 30, 184, 274);
        g.setColor(0);
        g.fillRect(12, 30, 184, 274);
        for (int ai = 0; ai < 40; ai++) {
            GameCanvas.otherSprite.setFrame(35);
            g.drawImage(GameCanvas.otherSprite.image, particleX[ai][0], particleY[ai][0], Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.otherSprite.setFrame(36);
            g.drawImage(GameCanvas.otherSprite.image, particleX[ai][1] + particleJitter[ai][1], particleY[ai][1] + particleJitter[ai][1], Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.otherSprite.setFrame(37);
            g.drawImage(GameCanvas.otherSprite.image, particleX[ai][2] + particleJitter[ai][2], particleY[ai][2] + particleJitter[ai][2], Graphics.HCENTER | Graphics.VCENTER);
            GameCanvas.otherSprite.setFrame(38);
            g.drawImage(GameCanvas.otherSprite.image, particleX[ai][3] + particleJitter[ai][3], particleY[ai][3] + particleJitter[ai][3], Graphics.HCENTER | Graphics.VCENTER);
            // Each particle moves 1 px left and 1 px down per frame. When it leaves the panel, x
            // is drawn again from 0..480 and y drops by 320, so for example y 321 becomes 1.
            for (int aj = 0; aj < 4; aj++) {
                particleX[ai][aj]--;
                particleY[ai][aj]++;
                if (particleX[ai][aj] < 0 || particleY[ai][aj] > 320) {
                    particleX[ai][aj] = Device.randomInt(0, 480);
                    particleY[ai][aj] -= 320;
                }
            }
        }
        g.setClip(0, 0, 240, 320);
        GameCanvas.otherSprite.setFrame(22);
        g.drawImage(GameCanvas.otherSprite.image, 21, 29, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.otherSprite.setFrame(16);
        g.drawImage(GameCanvas.otherSprite.image, 30, 25, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.otherSprite.setFrame(32);
        g.drawImage(GameCanvas.otherSprite.image, 50, 29 - GameCanvas.otherSprite.setFrame(22).getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
        drawSmallNumber(g, score, 173, 11);
        for (int li = 0; li < 6; li++) {
            GameCanvas.otherSprite.setFrame(15);
            g.drawImage(GameCanvas.otherSprite.image, li * 58 - this.animOffsetX, 320 + this.animOffsetY, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Wave cycle of 15 frames. Steps 0..8 move y down 9, steps 9..14 move it up 6, and x
        // advances 4 px every step. animLoops reaches 3 on the third case-4 frame, which resets
        // everything to 0.
        if (this.state == STATE_PLAY) {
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
     * Compares the board with gridCopy to find cells emptied by the last move, clearing whichever
     * selection (player or AI, chosen by byRival) sits on one. Most emptied cells go into
     * removedX/removedY; cells with a nonzero itemGrid value are refilled in modes other than 12
     * and left out of the list. index counts every emptied cell, and it is what the score uses.
     */
    private void applyMatches(boolean byRival) {
        if (GameCanvas.mode != 12 || GameCanvas.mode == 12 && isHost) {
            // Both arrays are sized to the whole bordered grid, so removedCount cannot exceed their
            // length.
            removedX = new int[(rows + 2) * (boardRows + 2)];
            removedY = new int[(rows + 2) * (boardRows + 2)];
            int index = 0;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < boardRows; j++) {
                    if (board.grid[i + 1][j + 1] == 0 && board.grid[i + 1][j + 1] != gridCopy[i + 1][j + 1]) {
                        if (byRival) {
                            if (firstRow == i + 1 && firstCol == j + 1 || secondRow == i + 1 && secondCol == j + 1) {
                                firstRow = -1;
                                firstCol = -1;
                                secondRow = -1;
                                secondCol = -1;
                                firstCode = -1;
                                secondCode = -1;
                            }
                        } else if (aiFirstRow == i + 1 && aiFirstCol == j + 1 || aiSecondRow == i + 1 && aiSecondCol == j + 1) {
                            aiFirstRow = -1;
                            aiFirstCol = -1;
                            aiSecondRow = -1;
                            aiSecondCol = -1;
                            aiFirstCode = -1;
                            aiSecondCode = -1;
                        }
                        if (itemGrid[i + 1][j + 1] != 0) {
                            if (GameCanvas.mode == 12) {
                                if (itemGrid[i + 1][j + 1] != -9 && itemGrid[i + 1][j + 1] != -10) {
                                }
                            } else {
                                board.grid[i + 1][j + 1] = itemGrid[i + 1][j + 1];
                            }
                        } else {
                            removedX[removedCount] = i + 1;
                            removedY[removedCount] = j + 1;
                            ++removedCount;
                        }
                        ++index;
                    }
                    System.out.println("num ==" + removedCount + "(" + removedX[removedCount] + "," + removedY[removedCount]);
                    // filledCells counts the positive cells after any refill from itemGrid.
                    if (board.grid[i + 1][j + 1] > 0) {
                        ++filledCells;
                    }
                }
            }
            // Versus modes add the removed-cell count to the matching player's total. The second
            // player's branch also sets score to 300 per cell instead of adding to it.
            if (GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                if (byRival) {
                    aiScore += index;
                } else {
                    playerScore += index;
                    lastGain = 300 * index;
                    score = lastGain;
                }
            } else if (GameCanvas.mode == 9 || GameCanvas.mode == 10) {
                if (!inputLocked) {
                    // A running combo pays 300*(comboCount+1) after the increment, so comboCount 1
                    // becomes 2 and pays 900. Otherwise the combo resets and each cell pays 300,
                    // so 4 cells pay 1200.
                    if (effectTimer > 0) {
                        ++combo;
                        lastGain = 300 * (combo + 1);
                        score += lastGain;
                    } else {
                        combo = 0;
                        animSpeed = 0;
                        lastGain = 300 * index;
                        score += lastGain;
                    }
                }
            }
        }
        // In mode 12 a message is always sent. Only on the host does it carry the grid (type 1),
        // the two scores (types 10 and 14) and the removed-cell list (type 4); otherwise it stays
        // empty.
        if (GameCanvas.mode == 12) {
            String text = "";
            if (isHost) {
                text = BoardCodec.buildTypedEntry(text, BoardCodec.gridToString(board.grid), 1);
                text = BoardCodec.buildTypedEntry(text, BoardCodec.intToKey(playerScore), 10);
                text = BoardCodec.buildTypedEntry(text, BoardCodec.intToKey(aiScore), 14);
                text = BoardCodec.buildTypedEntry(text, BoardCodec.bombsToString(removedCount, removedX, removedY), 4);
            }
            GameCanvas.network.sendText(text);
        }
    }

    // cells above each removed cell fall down by one
    private void shiftColumnsDown() {
        // For each removed cell, values move up the second index one step, with index 0 feeding
        // index 1. r runs downward so that each copy reads a neighbour that has not yet been
        // overwritten. For column 3: [3]←[2], [2]←[1], [1]←[0].
        for (int k = 0; k < removedCount; k++) {
            for (int r = removedY[k]; r > 0; r--) {
                board.grid[removedX[k]][r] = board.grid[removedX[k]][r - 1];
                // itemGrid shifts with the board in modes 9, 21 and 12, keeping refill values
                // aligned with their cells; in mode 10 it stays in place.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    itemGrid[removedX[k]][r] = itemGrid[removedX[k]][r - 1];
                }
            }
        }
    }

    /*
     * Manages and paints a grid of tile values surrounded by a one-cell border. resetLevel clears
     * per-round state, picks timing from the play mode, and loads the "animal" resources and then the
     * skin images. initBoardLayout sizes a FlowBoard and precomputes each cell's pixel centre for the
     * current GameCanvas.mode and level, and placeSpecialTiles scatters negative tile values into a
     * separate itemGrid. The shift methods close gaps along the path held in removedX and removedY,
     * moving board.grid and, in some modes, itemGrid in step. paintBoard runs every frame: it
     * animates the selection and the path through per-cell offset arrays, draws each cell, and turns a
     * pending cell key into a click, so resetLevel and initBoardLayout must run before painting or
     * shifting.
     */

    /**
     * For each path entry, taken from last to first, every cell in row removedX[i-1] from column
     * removedY[i-1] onward takes the value of its right neighbour. The last copy reads index
     * boardRows+1, the border cell, which is why arrays have two spare columns. Example with
     * boardRows 6 and removedY entry 2: columns 2..6 receive the values from columns 3..7.
     */
    private void shiftRowsLeft() {
        for (int i = removedCount; i > 0; i--) {
            for (int j = removedY[i - 1]; j < boardRows + 1; j++) {
                board.grid[removedX[i - 1]][j] = board.grid[removedX[i - 1]][j + 1];
                // Modes 9, 21 and 12 keep itemGrid aligned with board.grid so special tiles
                // travel with the tile they sit under.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    itemGrid[removedX[i - 1]][j] = itemGrid[removedX[i - 1]][j + 1];
                }
            }
        }
    }

    /**
     * Same as shiftRowsLeft but along the first index: in column removedY[i-1], every cell from
     * removedX[i-1] up to rows takes the value at the next index. The final read is the border
     * cell at rows+1. Path entries are again processed from last to first.
     */
    private void shiftColumnsUp() {
        for (int i = removedCount; i > 0; i--) {
            for (int j = removedX[i - 1]; j < rows + 1; j++) {
                board.grid[j][removedY[i - 1]] = board.grid[j + 1][removedY[i - 1]];
                // itemGrid follows in modes 9, 21 and 12, as in the other shift methods.
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    itemGrid[j][removedY[i - 1]] = itemGrid[j + 1][removedY[i - 1]];
                }
            }
        }
    }

    /**
     * Walks the path front to back; in column removedY[i] each cell from removedX[i] down to index
     * 1 takes the value from the index below it. Index 1 ends up with the border value at index 0.
     * Example: removedX entry 3 copies [2] into [3], then [1] into [2], then [0] into [1], an
     * order that prevents a value from being copied twice.
     */
    private void shiftCellsDown() {
        for (int i = 0; i < removedCount; i++) {
            for (int j = removedX[i]; j > 0; j--) {
                board.grid[j][removedY[i]] = board.grid[j - 1][removedY[i]];
                if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
                    itemGrid[j][removedY[i]] = itemGrid[j - 1][removedY[i]];
                }
            }
        }
    }

    /**
     * Starts a round. Timers, drop counters, offsets and the selection are cleared, and
     * hud.roundOver is reset. It then creates and loads the tile loader before
     * loadSkinImages, which reads images from it.
     */
    private void resetLevel() {

        startTime = 0;
        lastTime = 0;
        // The Link-Tetris trial counts the frames of each round from 0.
        frameCounter = 0;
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
        growTick = 0;
        dropCount = 0;
        effectTimer = 0;
        combo = 0;
        slideOffset = 0;
        levelIndex = hud.levelNumber;

        // gravityMode is gravity plus one for gravity 0..4 and picks the jitter pattern in
        // paintBoard; any other gravity keeps the previous gravityMode.
        switch (hud.gravity) {
            case 0:
                gravityMode = 1;
                break;
            case 1:
                gravityMode = 2;
                break;
            case 2:
                gravityMode = 3;
                break;
            case 3:
                gravityMode = 4;
                break;
            case 4:
                gravityMode = 5;
                break;
        }

        firstCol = -1;
        secondCol = -1;
        firstRow = -1;
        secondRow = -1;

        // The catch only prints the trace, so the load call below still runs on whatever
        // tileLoader held before.
        try {
            tileLoader = new ResourceLoader("animal", 11, 2);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        tileLoader.load();
        loadSkinImages();
    }

    /**
     * Picks the tile sheet, the per-cell background and a colour for hud.skinIndex. tileWidth
     * and tileHeight are the width and height of one tile in the sheet, which paintBoard uses to
     * cut tiles from a grid nine tiles wide. Example for skin 3 and tile value 11: source x is
     * (11 % 9) * 23 = 46 and y is (11 / 9) * 28 = 28. A skinIndex outside 0..4 keeps the images
     * already set.
     */
    public final void loadSkinImages() {
        skinIndex = this.hud.skinIndex;
        switch (skinIndex) {
            case 0:
                tileWidth = 21;
                this.tileHeight = 21;
                this.tileSheet = tileLoader.loadImage(2);
                this.background = tileLoader.loadImage(0);
                this.bgColor = 9223668;
                break;
            case 1:
                tileWidth = 21;
                this.tileHeight = 21;
                this.tileSheet = tileLoader.loadImage(7);
                this.background = tileLoader.loadImage(8);
                this.bgColor = 16038961;
                break;
            case 2:
                tileWidth = 21;
                this.tileHeight = 21;
                this.tileSheet = tileLoader.loadImage(3);
                this.background = tileLoader.loadImage(4);
                this.bgColor = 16615832;
                break;
            case 3:
                tileWidth = 23;
                this.tileHeight = 28;
                this.tileSheet = tileLoader.loadImage(9);
                this.background = tileLoader.loadImage(10);
                this.bgColor = 7782082;
                break;
            case 4:
                tileWidth = 22;
                this.tileHeight = 28;
                this.tileSheet = tileLoader.loadImage(5);
                this.background = tileLoader.loadImage(6);
                this.bgColor = 13800471;
                break;
        }
    }

    /**
     * Sets the grid size and pacing for levelIndex, allocates the bordered per-cell arrays and
     * fills a new FlowBoard. It also computes each cell's pixel centre. Only modes 9, 21, 12 and
     * 10 build a board here; other modes keep the previous board and arrays.
     */
    private void initBoardLayout() {
        if ((GameCanvas.mode == 9) ||

                (GameCanvas.mode == 21) || (GameCanvas.mode == 12)) {
            // Every level here is a 12 by 6 grid. Levels differ in tileKinds and aiPeriod, and in
            // mode 9 frameInterval shrinks by 2 per level from 20 to 6. itemKinds is 12 in mode 9
            // and 10 in modes 21 and 12, which limits how many special tile kinds
            // placeSpecialTiles uses.
            switch (levelIndex) {
                case 0:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 20;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 12;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 20;
                    }
                    break;
                case 1:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 25;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 11;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 18;
                    }
                    break;
                case 2:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 30;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 10;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 16;
                    }
                    break;
                case 3:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 30;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 9;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 14;
                    }
                    break;
                case 4:
                    boardRows = 6;

                    rows = 12;

                    tileKinds = 25;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 8;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 12;
                    }
                    break;
                case 5:
                    boardRows = 6;
                    rows = 12;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    tileKinds = 30;
                    aiPeriod = 7;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 10;
                    }
                    break;
                case 6:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 30;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 6;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 8;
                    }
                    break;
                case 7:
                    boardRows = 6;
                    rows = 12;
                    tileKinds = 36;
                    if (GameCanvas.mode != 9) {
                        itemKinds = 10;
                    } else {
                        itemKinds = 12;
                    }
                    aiPeriod = 5;
                    if (GameCanvas.mode == 9) {
                        frameInterval = 6;
                    }
                    break;
            }
            // Each array gets one border cell on every side: for a 12 by 6 grid, 14 by 8 entries,
            // with indexes 1..12 and 1..6 holding real cells.
            cellShiftX = new int[rows + 2][boardRows + 2];
            cellShiftY = new int[rows + 2][boardRows + 2];
            cellX = new int[rows + 2][boardRows + 2];
            cellY = new int[rows + 2][boardRows + 2];
            flagGrid = new int[rows + 2][boardRows + 2];
            board = new FlowBoard(rows, boardRows);
            board.filledCount = board.rows * board.cols;
            board.pairedColorLayout(tileKinds);

            board.level = (levelIndex + 1);

            // Centres the grid on screen, with 25 pixels per step of the first index and 30 per
            // step of the second. Example: screenWidth 360 gives boardX (360 - 300) / 2 = 30.
            boardX = (screenWidth - 25 * rows) / 2;
            boardY = (screenHeight - 30 * boardRows) / 2 + 5;
            for (int i = 0; i < this.rows + 2; i++) {
                for (int j = 0; j < this.boardRows + 2; j++) {
                    // Cell centres suit the HCENTER | VCENTER anchor used when drawing. With boardX
                    // 30, cell 1 has its left edge at 30 and its centre at 30 + 25 - 25 + 12 = 42;
                    // border index 0 lies one cell width outside the grid.
                    cellX[i][j] = (boardX + i * 25 - 25 + 12);
                    cellY[i][j] = (boardY + j * 30 - 30 + 15);

                    cellShiftX[i][j] = 0;
                    cellShiftY[i][j] = 0;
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
            gridCopy = new int[rows + 2][boardRows + 2];
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    gridCopy[i][j] = board.grid[i][j];
                }
            }

        } else if (GameCanvas.mode == 10) {
            // Mode 10 uses a single line of seven cells with a fixed board.level of 9. Each level
            // changes only tileKinds and fallDelay, which drops by 5 per level from 70 to 35.
            flashCount = -1;
            frameCount = -1;
            switch (levelIndex) {
                case 0:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 12;
                    fallDelay = 70;
                    break;
                case 1:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 12;
                    fallDelay = 65;
                    break;
                case 2:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 12;
                    fallDelay = 60;
                    break;
                case 3:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 17;
                    fallDelay = 55;
                    break;
                case 4:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 23;
                    fallDelay = 50;
                    break;
                case 5:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 27;
                    fallDelay = 45;
                    break;
                case 6:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 32;
                    fallDelay = 40;
                    break;
                case 7:
                    boardRows = 1;
                    rows = 7;
                    tileKinds = 36;
                    fallDelay = 35;
                    break;
            }
            cellShiftX = new int[rows + 2][boardRows + 2];
            cellShiftY = new int[rows + 2][boardRows + 2];
            cellX = new int[rows + 2][boardRows + 2];
            cellY = new int[rows + 2][boardRows + 2];
            int offsetX = 0;

            board = new FlowBoard(rows, boardRows);
            board.filledCount = board.rows * board.cols;
            board.randomColorLayout(tileKinds);

            board.level = 9;


            // Integer arithmetic with rows 7: 23 * 7 / 2 = 80, so offsetX = 12 + (92 - 80) / 2 =
            // 18. offsetY = 304 - 30 = 274, which puts cell 1 at centre (28, 287).
            offsetX = 12 + (92 - 23 * rows / 2) / 2;
            int offsetY = 304 - 30 * boardRows;
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    cellX[i][j] = (offsetX + i * 25 - 25 - 2 + 12);
                    cellY[i][j] = (offsetY + j * 30 - 30 - 2 + 15);
                    cellShiftX[i][j] = 0;
                    cellShiftY[i][j] = 0;
                }
            }
            // axisCol starts at the last interior index of the line, 6 for seven cells.
            axisCol = rows - 1;

            board.fillLevel();
            prevGrid = board.grid;
            visited = new boolean[rows + 2][boardRows + 2];
            for (int i = 0; i < rows + 2; i++) {
                for (int j = 0; j < boardRows + 2; j++) {
                    visited[i][j] = false;
                }
            }
        }
        // Runs for both branches, so gridCopy always matches the freshly filled grid including
        // its border.
        gridCopy = new int[rows + 2][boardRows + 2];
        for (int i = 0; i < rows + 2; i++) {
            for (int j = 0; j < boardRows + 2; j++) {
                gridCopy[i][j] = board.grid[i][j];
            }
        }
    }

    /**
     * Rebuilds itemGrid, then writes itemCopies[j] copies of -(j+1) for each of the first
     * itemKinds kinds at positions from GameCanvas.randomInt. Picks can repeat, and a later
     * kind written to the same cell replaces an earlier one. Must run after initBoardLayout, which
     * sets rows, boardRows and itemKinds. The randomly picked indexes are kept in itemX and
     * itemY.
     */
    private void placeSpecialTiles() {
        itemGrid = new int[rows + 2][boardRows + 2];
        int i, j, l;
        if (hud.playMode == 0) {
            for (i = 0; i < itemKinds; i++) {
                if ((i < 2) && (i > 6) && (i != 11) && (i != 10) && (i != 9)) {
                    itemCopies[i] = GameCanvas.randomInt(0, 2);
                }
            }
        }
        for (j = 0; j < itemKinds; j++) {
            for (l = 0; l < itemCopies[j]; l++) {
                itemX = GameCanvas.randomInt(0, rows);
                itemY = GameCanvas.randomInt(0, boardRows);
                itemGrid[itemX][itemY] = itemCodes[j];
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
                cellShiftY[i][j] = 0;
                cellShiftX[i][j] = 0;
            }
        }
    }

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
            cellShiftY[firstRow][firstCol] -= blinkDir;
            if (cellShiftY[firstRow][firstCol] < -4) blinkDir = -1 * blinkDir;
            if (cellShiftY[firstRow][firstCol] > 0) blinkDir = -1 * blinkDir;
        }

        // Every path cell gets the current jitterStep added. Because jitterStep changes sign each
        // frame, an unchanged path oscillates by one pixel: +1, then back to 0.
        if (GameCanvas.mode == 10) {
            for (int i = 0; i < removedCount; i++) {
                for (int j = removedY[i]; j > 0; j--) cellShiftY[removedX[i]][j] += jitterStep;
            }
        } else {
            // gravityMode picks the direction of the jitter. Cases 1 and 2 move cells vertically
            // along the second index, and cases 3 and 4 move them horizontally along the first
            // index.
            switch (gravityMode) {
                case 1:
                    for (int i = 0; i < removedCount; i++)
                        for (int j = removedY[i]; j > 0; j--)
                            cellShiftY[removedX[i]][j] += jitterStep;

                    break;
                case 2:
                    for (int i = removedCount; i > 0; i--)
                        for (int j = removedY[i - 1]; j < boardRows + 1; j++)
                            cellShiftY[removedX[i - 1]][j - 1] += jitterStep;
                    break;
                case 3:
                    for (int i = removedCount; i > 0; i--) {
                        for (int j = removedX[i - 1]; j < rows + 1; j++)
                            cellShiftX[j][removedY[i - 1]] += jitterStep;

                    }
                    break;
                case 4:
                    for (int i = 0; i < removedCount; i++) {
                        for (int j = removedX[i]; j > 0; j--) {
                            cellShiftX[j][removedY[i]] += jitterStep;
                        }
                    }
                    break;
            }
        }
        if (jitterStep == 1) jitterStep = -1;
        else jitterStep = 1;
        for (row = 0; row < rows; row++) {
            for (col = 0; col < boardRows; col++) {
                // Zero marks an empty cell and is never drawn; grid indexes are offset by one past
                // the border.
                if (board.grid[row + 1][col + 1] != 0) {
                    // Values -1 through -12 are the special tile kinds that placeSpecialTiles can
                    // produce; every other non-zero value is drawn from the skin sheet.
                    if ((board.grid[row + 1][col + 1] < 0) && (board.grid[row + 1][col + 1] > -13)) {
                        int type = board.grid[row + 1][col + 1];
                        int drawX = cellX[row + 1][col + 1] + cellShiftX[row + 1][col + 1];
                        int drawY = cellY[row + 1][col + 1] + cellShiftY[row + 1][col + 1];
                        // every special tile sits on frame 29, its own frame is drawn on top
                        GameCanvas.anotherSprite.setFrame(29);
                        g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                        // Set before the switch because some cases draw through
                        // Device.drawSprite, which takes no Graphics argument.
                        Device.graphics = g;
                        // Each of kinds 1 to 12 maps to a sprite frame. Some kinds share a frame
                        // and are told apart only by the last argument passed to
                        // Device.drawSprite.
                        switch (-type) {
                            case 1:
                                GameCanvas.anotherSprite.setFrame(30);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 2:
                                GameCanvas.anotherSprite.setFrame(31);
                                Device.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 5);
                                break;
                            case 5:
                                GameCanvas.anotherSprite.setFrame(32);
                                Device.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 5);
                                break;
                            case 3:
                                GameCanvas.anotherSprite.setFrame(31);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 6:
                                GameCanvas.anotherSprite.setFrame(32);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 8:
                                GameCanvas.anotherSprite.setFrame(33);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 11:
                                GameCanvas.anotherSprite.setFrame(34);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 9:
                                GameCanvas.anotherSprite.setFrame(35);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 10:
                                GameCanvas.anotherSprite.setFrame(36);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 12:
                                GameCanvas.anotherSprite.setFrame(37);
                                g.drawImage(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            case 4:
                                GameCanvas.anotherSprite.setFrame(32);
                                Device.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 6);
                                break;
                            case 7:
                                GameCanvas.anotherSprite.setFrame(32);
                                Device.drawSprite(GameCanvas.anotherSprite.image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER, 3);
                                break;
                        }
                    } else if (blinkState || !(((row + 1 == blinkFirstX) && (col + 1 == blinkFirstY)) || ((row + 1 == blinkSecondX) && (col + 1 == blinkSecondY)))) {
                        int drawX = cellX[row + 1][col + 1] + cellShiftX[row + 1][col + 1];
                        int drawY = cellY[row + 1][col + 1] + cellShiftY[row + 1][col + 1];
                        int type = board.grid[row + 1][col + 1];
                        g.drawImage(background, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                        // Cuts the tile for value type from a sheet nine tiles wide and places it
                        // with its top-left corner half a tile up and left of the centre. With
                        // skin 0, whose tiles are 21 by 21, the value 11 comes from x 42 and y 21.
                        GameCanvas.drawAligned(g, tileSheet, drawX - tileWidth / 2 - 1, drawY - tileHeight / 2, (type % 9) * tileWidth, (type / 9) * tileHeight, tileWidth, tileHeight, 0);
                        // Outside mode 10 the clip is reset to the whole screen after each tile,
                        // so the next tile and later drawing are not limited to the region that
                        // was just drawn.
                        if (GameCanvas.mode != 10) g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
        }

        // key codes from 20480 upward address a board cell
        if (Device.savedKey >= 20480 && Device.savedKey <= 20480 + rows * boardRows) {
            // Converts the key code into cell coordinates with boardRows as the row length.
            // Example with boardRows 6: key 20495 gives cell 15, so onCellClick(2, 3). Afterwards
            // every interior vertical offset is cleared, which stops the blink and vertical
            // jitter.
            int cell = Device.savedKey - 20480;
            onCellClick(cell / (boardRows), cell % (boardRows));
            for (int i = 0; i < this.rows; i++) {
                for (int j = 0; j < this.boardRows; j++) {
                    cellShiftY[i + 1][j + 1] = 0;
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

    /*
     * Runs one board of a tile-linking game. It applies item effects that clear a cross, a row, a
     * column, part of a line, a 3x3 block or a single cell. It finds and animates an automatic pair
     * match, draws the link between two cells before removing them, and sets up a new board. Grid
     * size, the tile grid and gravityMode are static and shared. The pair found by
     * findConnectablePair is passed back through FlowBoard's static coordinates. Keys and the
     * network link live in GameCanvas. In game mode 12 the host sends item use, auto matches and
     * the starting grid to its peer as BoardCodec entries.
     */

    /**
     * Uses an item on cell (row, col) and spends one key. Cells are cleared in board.grid and
     * itemGrid together. The round then ends if the board is empty; otherwise the board is
     * reshuffled and the state moves to 74 for manual use or 51 for other use.
     */
    private void applyItem(int itemCode, int row, int col, boolean manual) {
        // In mode 12 the host, and a use made for the peer, send the type 9 item entry; the
        // computer of mode 21 has no peer to tell. The send comes before the key check, so the
        // peer hears of the item even when no key is left.
        if ((isHost || manual) && GameCanvas.mode == 12) {
            // The payload reads "row,col,itemCode,", the order parseCoords takes on the peer.
            String message = BoardCodec.buildTypedEntry("",
                    BoardCodec.appendCoords(BoardCodec.intToString(row), col, itemCode), 9);
            GameCanvas.network.sendText(message);
        }
        effectTimer = 0;
        combo = -1;
        // item codes arrive negated
        int itemType = -itemCode;
        // The effect happens only if a key is left. With unlimited keys the count refills to 99
        // when it reaches zero, so 1 becomes 0 and then 99.
        if (GameCanvas.keyCount > 0) {
            GameCanvas.keyCount--;
            if (!GameCanvas.paymentEnabled && GameCanvas.keyCount == 0) {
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
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < boardRows; c++) {
                            board.grid[row][c + 1] = 0;
                            board.grid[r + 1][col] = 0;
                            itemGrid[row][c + 1] = 0;
                            itemGrid[r + 1][col] = 0;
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
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 2:
                    // Clears all of row `row`, columns 1..boardRows.
                    for (int c = 0; c < boardRows; c++) {
                        board.grid[row][c + 1] = 0;
                        itemGrid[row][c + 1] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 3:
                    // Clears all of column `col`, rows 1..rows.
                    for (int r = 0; r < rows; r++) {
                        board.grid[r + 1][col] = 0;
                        itemGrid[r + 1][col] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 4:
                    // Clears column `col` from `row` up to row 1 inclusive. For row 4 that is rows
                    // 4, 3, 2 and 1.
                    for (int r = row; r > 0; r--) {
                        board.grid[r][col] = 0;
                        itemGrid[r][col] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 5:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    // Clears column `col` from `row` down to rows inclusive.
                    for (int r = row; r < rows + 1; r++) {
                        board.grid[r][col] = 0;
                        itemGrid[r][col] = 0;
                    }
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 6:
                    // Clears row `row` from `col` left to column 1 inclusive.
                    for (int c = col; c > 0; c--) {
                        board.grid[row][c] = 0;
                        itemGrid[row][c] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 7:
                    // Clears row `row` from `col` right to boardRows inclusive.
                    for (int c = col; c < boardRows + 1; c++) {
                        board.grid[row][c] = 0;
                        itemGrid[row][c] = 0;
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 8:
                    // clears the 3x3 block around the cell
                    for (int r = row - 1; r < row + 2; r++) {
                        // Indices run from row-1 to row+1 and from col-1 to col+1. An edge cell
                        // therefore also writes index 0 or count+1, so both arrays need an index
                        // on each side of the cell.
                        for (int c = col - 1; c < col + 2; c++) {
                            board.grid[r][c] = 0;
                            itemGrid[r][c] = 0;
                        }
                    }
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    if (isBoardCleared()) {
                        onBoardCleared();
                        return;
                    }
                    rebalanceTiles();
                    if (manual) {
                        if (isHost && GameCanvas.mode == 12) {
                            String message = BoardCodec.buildTypedEntry("", BoardCodec.intToString(0), 3);
                            GameCanvas.network.sendText(message);
                        }
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 9:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    // Removes only the item tile, then autoMatch runs with fromItem true. No
                    // second key is charged, and autoMatch chooses the next state.
                    itemGrid[row][col] = 0;
                    board.grid[row][col] = 0;
                    autoMatch(true);
                    return;
                case 10:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    board.grid[row][col] = 0;
                    itemGrid[row][col] = 0;
                    autoMatch(true);
                    // Same as type 9, but also raises autoMatchPending.
                    autoMatchPending = true;
                    return;
                case 11:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    itemGrid[row][col] = 0;
                    board.grid[row][col] = 0;
                    // Removes the item tile and sets frozen. There is no board-cleared check
                    // and no reshuffle.
                    frozen = true;
                    if (manual) {
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    return;
                case 12:
                    GameCanvas.playSound(GameCanvas.eliminateSound, false);
                    itemGrid[row][col] = 0;
                    board.grid[row][col] = 0;
                    // Worked example: -30 becomes -6, while -10 becomes 14 and is then capped to
                    // 0.
                    slideOffset += 24;
                    if (slideOffset > 0) {
                        slideOffset = 0;
                    }
                    if (manual) {
                        requestState(STATE_RIVAL_LINK);
                        return;
                    }
                    requestState(51);
                    break;
                default:
                    break;
            }
            return;
        }
        // Reached when keyCount is 0 or below. With limited keys it shows dialog type 2 through
        // state 20. With unlimited keys nothing at all happens.
        if (GameCanvas.paymentEnabled) {
            System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
            GameCanvas.coin_cnt = 2;
            requestState(20);
            paused = GameCanvas.mode != 10;
        }
    }

    /**
     * Only in modes 9, 21 and 12 does this count occupied cells, record one empty cell, make the
     * tile count even and shuffle. Other modes leave the board as it is.
     */
    private void rebalanceTiles() {
        // Reallocated on every call. Java fills a new boolean array with false, so the loop that
        // follows sets nothing new.
        reachable = new boolean[rows + 2][boardRows + 2];
        for (int r = 1; r < rows + 1; r++) {
            for (int c = 1; c < boardRows + 1; c++) {
                reachable[r][c] = false;
            }
        }
        if (GameCanvas.mode == 9 || GameCanvas.mode == 21 || GameCanvas.mode == 12) {
            // The cases differ only in scan order, which decides which empty cell is recorded
            // last. Case 0 forward ends on the bottom-most row's right-most empty cell.
            // gravityMode 0 counts nothing, so tileCount stays 0 and the board is simply shuffled.
            switch (gravityMode - 1) {
                case 0:
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < boardRows; c++) {
                            if (board.grid[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.grid[r + 1][c + 1] == 0) {
                                emptyRow = r + 1;
                                emptyCol = c + 1;
                            }
                        }
                    }
                    break;
                case 1:
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < boardRows; c++) {
                            if (board.grid[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.grid[r + 1][c + 1] == 0) {
                                emptyRow = r + 1;
                                emptyCol = c + 1;
                            }
                        }
                    }
                    break;
                case 2:
                    // Scans by column from the bottom-right, so the recorded empty cell is the
                    // top-most one in the left-most column that has any.
                    for (int c = boardRows; c > 0; c--) {
                        for (int r = rows; r > 0; r--) {
                            if (board.grid[r][c] > 0) {
                                tileCount++;
                            } else if (board.grid[r][c] == 0) {
                                emptyRow = r;
                                emptyCol = c;
                            }
                        }
                    }
                    break;
                case 3:
                    // Scans by row from the bottom-right, so the recorded empty cell is the
                    // left-most one in the top-most row that has any.
                    for (int r = rows; r > 0; r--) {
                        for (int c = boardRows; c > 0; c--) {
                            if (board.grid[r][c] > 0) {
                                tileCount++;
                            } else if (board.grid[r][c] == 0) {
                                emptyRow = r;
                                emptyCol = c;
                            }
                        }
                    }
                    break;
                case 4:
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < boardRows; c++) {
                            if (board.grid[r + 1][c + 1] > 0) {
                                tileCount++;
                            } else if (board.grid[r + 1][c + 1] == 0) {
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
                board.refillFromGrid();
                tileCount = 0;
            } else {
                // For example, 9 tiles left is odd, so the recorded empty cell gets tile value 1,
                // making 10 tiles before the shuffle.
                board.grid[emptyRow][emptyCol] = 1;
                board.refillFromGrid();
                tileCount = 0;
            }
        }
        // Builds a type 1 entry from the reshuffled grid.
        if (GameCanvas.mode == 12) {
            BoardCodec.buildTypedEntry("", BoardCodec.gridToString(board.grid), 1);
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
        if (board.findConnectablePair() == -1) {
            if (fromItem) {
                requestState(51);
                return;
            }
            requestState(STATE_PLAY);
            return;
        }
        if (!fromItem) {
            GameCanvas.keyCount--;
            if (!GameCanvas.paymentEnabled && GameCanvas.keyCount == 0) {
                GameCanvas.keyCount = 99;
            }
            saveProgress();
        }
        // findConnectablePair leaves the pair in FlowBoard's static fields, and they are copied
        // here before being reset.
        firstRow = FlowBoard.firstRow;
        firstCol = FlowBoard.firstCol;
        secondRow = FlowBoard.secondRow;
        secondCol = FlowBoard.secondCol;
        // cells are packed as x | y << 7
        firstCode = firstRow | firstCol << 7;
        secondCode = secondRow | secondCol << 7;
        // An unset x keeps the packed value at -1, because -1 | y << 7 is -1 for any y.
        if (firstCode != -1 && secondCode != -1) {
            // Unpacking needs x and y in 0..127. For example, x 3 and y 5 pack to 643; 643 & 0x7f
            // gives 3 and 643 >> 7 gives 5.
            linkType = board.findMove(firstCode & 0x7f, firstCode >> 7 & 0x7f, secondCode & 0x7f,
                    secondCode >> 7 & 0x7f);
            // With no path, both the static and the local copies are cleared, so neither keeps the
            // pair. The state is not changed.
            if (linkType == -1) {
                FlowBoard.firstRow = -1;
                FlowBoard.firstCol = -1;
                FlowBoard.secondRow = -1;
                FlowBoard.secondCol = -1;
                firstRow = -1;
                firstCol = -1;
                secondRow = -1;
                secondCol = -1;
                firstCode = -1;
                secondCode = -1;
                return;
            }
            // The static coordinates are reset even on success. The local fields keep the pair for
            // the popup and the animation.
            FlowBoard.firstRow = -1;
            FlowBoard.firstCol = -1;
            FlowBoard.secondRow = -1;
            FlowBoard.secondCol = -1;
            effectTimer = 0;
            combo = -1;
            dropOffset -= 4;
            // A cell is 25 by 30 pixels. With secondRow 2 and boardX 10, popupX is 50 + 10 -
            // 12 = 48; 48 - 70 is below 0, so it becomes 75.
            popupX = secondRow * 25 + boardX - 12;
            popupY = secondCol * 30 + boardY - 15;
            if (popupX - 70 < 0) {
                popupX = 75;
            }
            int height;
            // Mode 10 clamps against a fixed height of 320, and other modes against the buffer
            // height.
            if (GameCanvas.mode == 10) {
                height = 320;
            } else {
                height = screenHeight;
            }
            // With height 240, any popupY of 207 or more becomes 240 - 33 - 30 = 177.
            if (popupY + 33 >= height) {
                popupY = height - 33 - 30;
            }
            blinkFirstX = firstRow;
            blinkFirstY = firstCol;
            blinkSecondX = secondRow;
            blinkSecondY = secondCol;
            startLinkAnimation();
            // Nests three entries: type 12 for the first cell, type 13 for the second, then type 3
            // carrying 1.
            if (GameCanvas.mode == 12 && isHost) {
                String message = BoardCodec.buildTypedEntry(
                        BoardCodec.buildTypedEntry(
                                BoardCodec.buildTypedEntry("", BoardCodec.pairToString(firstRow, firstCol), 12),
                                BoardCodec.pairToString(secondRow, secondCol), 13),
                        BoardCodec.intToString(1), 3);
                GameCanvas.network.sendText(message);
            }
            requestState(STATE_HINT_BLINK);
        }
    }

    /**
     * Returns true when no playable cell holds a positive value, so zero and negative values count
     * as empty. The scan goes column by column and stops at the first tile.
     */
    private boolean isBoardCleared() {
        for (int c = 0; c < boardRows; c++) {
            for (int r = 0; r < rows; r++) {
                if (board.grid[r + 1][c + 1] > 0) {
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
            int originX = this.boardX;
            int originY = this.boardY;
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
        board.grid[x1][y1] = 0;
        board.grid[x2][y2] = 0;
        prevColumns = rows;
        prevRows = boardRows;
    }

    /**
     * Returns true when column 1 of prevGrid is empty in every row. Before that, it adds one to
     * emptyRowCount for each row that is fully empty.
     */
    private boolean isLeftColumnEmpty() {
        for (int r = 0; r < rows; r++) {
            emptyCellsInRow = 0;
            for (int c = 0; c < boardRows; c++) {
                if (prevGrid[r + 1][c + 1] == 0) {
                    emptyCellsInRow++;
                }
                // The counter reaches boardRows only at the last column of a fully empty row.
                // With 4 columns, a row of four zeros adds exactly 1.
                if (emptyCellsInRow == boardRows) {
                    emptyRowCount++;
                }
            }
        }
        for (int r = 0; r < rows; r++) {
            if (prevGrid[r + 1][1] != 0) {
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
        aiTargetX = -1;
        aiTargetY = -1;
        aiAltY = -1;
        aiAltX = -1;
        pathVisible = false;
        if (fullReset) {
            GameCanvas.effectPlayer.stop();
            // The buffer is made only on a full reset, and later calls reuse it.
            bufferImage = Image.createImage(320, 240);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(TextKit.font);
            screenWidth = bufferImage.getWidth();
            screenHeight = bufferImage.getHeight();
        }
        anchorX = 0;
        anchorY = 0;
        aiTick = 0;
        highlightFrame = 0;
        this.hud.frameTick = 0;
        // Every board type runs resetLevel, initBoardLayout and placeSpecialTiles in that order.
        switch (GameCanvas.boardType) {
            case 0:
                resetLevel();
                initBoardLayout();
                placeSpecialTiles();
                // Type 0 enters state 7 only on a full reset. Type 1 always does.
                if (fullReset) {
                    requestState(7);
                }
                break;
            case 1:
                resetLevel();
                initBoardLayout();
                placeSpecialTiles();
                requestState(7);
                break;
            case 2:
                resetLevel();
                initBoardLayout();
                placeSpecialTiles();
                gravityMode = 0;
                // The codec takes rows and boardRows as they stand after layout.
                codec = new BoardCodec(rows, boardRows);
                if (GameCanvas.mode == 12) {
                    // The host is player 0, sends the grid as a type 0 entry and starts. The guest
                    // becomes player 1 and does not change state here.
                    if (isHost) {
                        anchorY = 0;
                        anchorX = 0;
                        aiCurX = 0;
                        aiCurY = 1;
                        String message = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(board.grid), 0);
                        GameCanvas.network.sendText(message);
                        requestState(7);
                        break;
                    }
                    anchorY = 1;
                    anchorX = 0;
                    aiCurX = 0;
                    aiCurY = 0;
                }
                break;
            case 3:
                resetLevel();
                initBoardLayout();
                placeSpecialTiles();
                // The tutorial starts with the cursor on the last row.
                aiCurX = rows - 1;
                startTutorial();
                requestState(7);
                break;
            default:
                break;
        }
        // Pause state 5 resumes the game and 0 prepares text. Any other value does neither.
        if (this.hud.pauseState == 5) {
            this.hud.resumeGame();
            return;
        }
        if (this.hud.pauseState == 0) {
            TextKit.prepare(0, 3);
        }
    }

    public final void loadTables() {
        int i2 = 0;
        while (i2 < 40) {
            BoardScreen.tetrisRecords[i2 / 5][i2 % 5] = Device.getSaveBits(8372, i2);
            ++i2;
        }
        int i4 = 0;
        while (i4 < 5) {
            GameCanvas.classicRecords[0][i4] = Device.getSaveBits(10932, i4);
            ++i4;
        }
        int i6 = 0;
        while (i6 < 5) {
            GameCanvas.classicRecords[1][i6] = Device.getSaveBits(11252, i6);
            ++i6;
        }
        int i8 = 0;
        while (i8 < 5) {
            GameCanvas.classicRecords[2][i8] = Device.getSaveBits(11572, i8);
            ++i8;
        }
        int i10 = 0;
        while (i10 < 5) {
            GameCanvas.classicRecords[3][i10] = Device.getSaveBits(11892, i10);
            ++i10;
        }
        int i12 = 0;
        while (i12 < 5) {
            GameCanvas.classicRecords[4][i12] = Device.getSaveBits(12212, i12);
            ++i12;
        }
        int i14 = 0;
        while (i14 < 5) {
            GameCanvas.classicRecords[5][i14] = Device.getSaveBits(12532, i14);
            ++i14;
        }
        int i16 = 0;
        while (i16 < 5) {
            GameCanvas.classicRecords[6][i16] = Device.getSaveBits(12852, i16);
            ++i16;
        }
        int i18 = 0;
        while (i18 < 5) {
            GameCanvas.classicRecords[7][i18] = Device.getSaveBits(13172, i18);
            ++i18;
        }
        GameCanvas.endlessScore = Device.getSaveByte(14417);
    }

    public final void loadConfig() {
        GameCanvas.bestStage = Device.getSaveByte(13489);
        GameCanvas.score = Device.getSaveByte(13505);
        int i = 0;
        while (i < 8) {
            GameCanvas.classicBest[i] = Device.getSaveBits(13521, i);
            if (GameCanvas.classicBest[i] > 5) {
                GameCanvas.classicBest[i] = -1;
            }
            ++i;
        }
        int j = 0;
        while (j < 8) {
            GameCanvas.endlessBest[j] = Device.getSaveBits(13649, j);
            if (GameCanvas.endlessBest[j] > 5) {
                GameCanvas.endlessBest[j] = -1;
            }
            ++j;
        }
        this.firstRun = BoardScreen.toBoolean(Device.getSaveByte(14657));
        if (this.firstRun) {
            this.hud.init();
        }
    }

    // Stored flags: 0 means true, -1 (or anything else) means false.
    private static boolean toBoolean(int value) {
        boolean tmp = false;
        switch (value) {
            case -1: {
                tmp = false;
                break;
            }
            case 0: {
                tmp = true;
                break;
            }
            default: {
                break;
            }
        }
        return tmp;
    }

    public static void saveState() {
        Device.setSaveBits(GameCanvas.keyCount, 14676, 0);
        Device.setSaveBits(GameCanvas.freeLives, 14737, 0);
        Device.setSaveByte((byte)(GameCanvas.trialFree ? 0 : 1), 14753);
        Device.setSaveByte((byte)(GameCanvas.trialAllowed ? 0 : 1), 14769);
        Device.setSaveByte((byte)(GameCanvas.fullUnlocked ? 1 : 0), 14785);
        Device.setSaveByte(GameCanvas.payTries, 14801);
        System.out.println(new StringBuffer().append("Save GSPlay.iTryCount == ").append(GameCanvas.freeLives).toString());
        Device.saveRecords();
    }

    public static void loadState() {
        GameCanvas.keyCount = Device.getSaveBits(14676, 0);
        GameCanvas.freeLives = Device.getSaveBits(14737, 0);
        GameCanvas.trialFree = Device.getSaveByte(14753) <= 0;
        GameCanvas.trialAllowed = Device.getSaveByte(14769) <= 0;
        GameCanvas.fullUnlocked = Device.getSaveByte(14785) > 0;
        GameCanvas.payTries = Device.getSaveByte(14801);
        System.out.println(new StringBuffer().append("Load : GSPlay.iTryCount == ").append(GameCanvas.freeLives).toString());
    }

    public final void saveChannels() {
        boolean flag0;
        Device.setSaveByte((byte)((flag0 = GameCanvas.unlocked[0]) ? 0 : -1), 14561);
        boolean flag1;
        Device.setSaveByte((byte)((flag1 = GameCanvas.unlocked[1]) ? 0 : -1), 14577);
        boolean flag2;
        Device.setSaveByte((byte)((flag2 = GameCanvas.unlocked[2]) ? 0 : -1), 14593);
        boolean flag3;
        Device.setSaveByte((byte)((flag3 = GameCanvas.unlocked[3]) ? 0 : -1), 14609);
        System.out.println(new StringBuffer().append(GameCanvas.unlocked[3]).append("=channel").toString());
        boolean activeFlag;
        Device.setSaveByte((byte)((activeFlag = this.promptPending) ? 0 : -1), 14625);
        boolean visibleFlag;
        Device.setSaveByte((byte)((visibleFlag = this.introPending) ? 0 : -1), 14641);
        Device.saveRecords();
    }

    public final void saveCounters() {
        Device.setSaveByte((byte)this.hud.soundLevel, 14433);
        Device.setSaveByte((byte)this.hud.musicLevel, 14449);
        Device.saveRecords();
    }

    public final void loadChannels() {
        this.hud.soundLevel = Device.getSaveByte(14433);
        this.hud.musicLevel = Device.getSaveByte(14449);
        GameCanvas.unlocked[0] = BoardScreen.toBoolean(Device.getSaveByte(14561));
        GameCanvas.unlocked[1] = BoardScreen.toBoolean(Device.getSaveByte(14577));
        GameCanvas.unlocked[2] = BoardScreen.toBoolean(Device.getSaveByte(14593));
        GameCanvas.unlocked[3] = BoardScreen.toBoolean(Device.getSaveByte(14609));
        this.promptPending = BoardScreen.toBoolean(Device.getSaveByte(14625));
        this.introPending = BoardScreen.toBoolean(Device.getSaveByte(14641));
        if (this.firstRun) {
            this.hud.init();
            this.firstRun = false;
            boolean enabledFlag;
            Device.setSaveByte((byte)((enabledFlag = this.firstRun) ? 0 : -1), 14657);
            this.hud.soundLevel = 1;
            Device.setSaveByte((byte)this.hud.soundLevel, 14433);
        }
        if (this.hud.musicLevel == 0) {
            this.hud.musicLevel = 1;
        }
        Device.volume = this.hud.musicLevel * 30;
    }

    private void saveTables() {
        int i2 = 0;
        while (i2 < 40) {
            Device.setSaveBits(BoardScreen.tetrisRecords[i2 / 5][i2 % 5], 8372, i2);
            ++i2;
        }
        int i4 = 0;
        while (i4 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[0][i4], 10932, i4);
            ++i4;
        }
        int i6 = 0;
        while (i6 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[1][i6], 11252, i6);
            ++i6;
        }
        int i8 = 0;
        while (i8 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[2][i8], 11572, i8);
            ++i8;
        }
        int i10 = 0;
        while (i10 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[3][i10], 11892, i10);
            ++i10;
        }
        int i12 = 0;
        while (i12 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[4][i12], 12212, i12);
            ++i12;
        }
        int i14 = 0;
        while (i14 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[5][i14], 12532, i14);
            ++i14;
        }
        int i16 = 0;
        while (i16 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[6][i16], 12852, i16);
            ++i16;
        }
        int i18 = 0;
        while (i18 < 5) {
            Device.setSaveBits(GameCanvas.classicRecords[7][i18], 13172, i18);
            ++i18;
        }
        Device.setSaveByte((byte)GameCanvas.endlessScore, 14417);
        Device.setSaveByte((byte)this.hud.soundLevel, 14433);
        Device.setSaveByte((byte)this.hud.musicLevel, 14449);
        Device.saveRecords();
    }

    private void saveSettings() {
        Device.setSaveByte((byte)GameCanvas.bestStage, 13489);
        Device.setSaveByte((byte)GameCanvas.score, 13505);
        int i = 0;
        while (i < 8) {
            Device.setSaveBits(GameCanvas.classicBest[i], 13521, i);
            ++i;
        }
        int j = 0;
        while (j < 8) {
            Device.setSaveBits(GameCanvas.endlessBest[j], 13649, j);
            ++j;
        }
        Device.saveRecords();
    }

    void resetGame() {
        this.score = 0;
        this.playerScore = this.score;
        this.lastGain = this.score;
        this.aiScore = this.score;
        this.dropCount = this.score;
        this.introFrame = this.score;
        this.dropTimer = this.score;
        this.dropDelay = this.score;
        this.autoMatchPending = false;
        tileLoader.reset();
        GameCanvas.otherSprite.reset();
        GameCanvas.anotherSprite.reset();
        System.gc();
        Device.stopMusic();
        this.board.grid = null;
        this.cellX = null;
        this.cellY = null;
        prevGrid = null;
        this.gridCopy = null;
        this.itemGrid = null;
        this.blinking = false;
    }

    private void drawTitle(Graphics g, int x, int y) {
        GameCanvas.menuSprite.setFrame(31);
        g.drawImage(GameCanvas.menuSprite.image, x, y, Graphics.LEFT | Graphics.BOTTOM);
    }

    private void drawButton(Graphics g, int x, int y) {
        GameCanvas.menuSprite.setFrame(13);
        g.drawImage(GameCanvas.menuSprite.image, x, y, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawSelectionList(Graphics g) {
        this.updateBoard(g);
        GameCanvas.fillTiled(0, 0, 240, 320, 255, 70);
        GameCanvas.menuSprite.setFrame(45);
        this.hud.drawHeader(g, 120, 20, "", 0, 6);
        int titleFrame = 9;
        if (this.chosenSlot != -1) {
            titleFrame = 8;
        }
        int panelY = 104;
        this.hud.drawBadge(g, 120, panelY, false, 2);
        GameCanvas.menuSprite.setFrame(32);
        Image headerImage = GameCanvas.menuSprite.image;
        g.drawImage(GameCanvas.menuSprite.image, 120, panelY = 125, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.wordSprite.setFrame(4);
        GameCanvas.drawAligned(g, GameCanvas.wordSprite.image, 120, panelY + (headerImage.getHeight() / 2 - 12), 0, titleFrame * 24, 119, 24, Graphics.HCENTER | Graphics.TOP);
        GameCanvas.menuSprite.setFrame(8).getHeight();
        GameCanvas.menuSprite.setFrame(8).getHeight();
        int i = 0;
        while (i < 6) {
            GameCanvas.menuSprite.prepareFrame(8, (byte) -1, 17);
            g.drawImage(GameCanvas.menuSprite.image, 120, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 2, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.wordSprite.setFrame(5);
            g.drawImage(GameCanvas.wordSprite.image, 120, 126 + headerImage.getHeight() + 1, Graphics.HCENTER | Graphics.TOP);
            if (i > 0) {
                if (chosenSlot == i - 1) {
                    // Blink the highlighted row for a short while
                    if (rankBlinkTick % 2 == 1) {
                        GameCanvas.menuSprite.setFrame(8);
                    } else {
                        GameCanvas.menuSprite.prepareFrame(8, (byte) -1, 17);
                    }
                    if (rankBlinkTick > 20) {
                        GameCanvas.menuSprite.setFrame(8);
                    }
                    rankBlinkTick++;
                    g.drawImage(GameCanvas.menuSprite.image, 120, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 3, Graphics.HCENTER | Graphics.TOP);
                }
                hud.drawNumber(i, 75, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 2, -1);
                hud.drawNumber(BoardScreen.tetrisRecords[levelIndex][i - 1], 165, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.setFrame(8).getHeight() + 1) + 3, -1);
                g.setClip(0, 0, 240, 320);
            }
            ++i;
        }
        hud.layout(0, 320);
        switch (Device.savedKey) {
            case -6: 
            case -5: 
            case Canvas.KEY_NUM5: {
                Device.playMusic(GameCanvas.coverSound);
                this.hud.animPhase = 0;
                this.rankBlinkTick = 0;
                this.playerScore = 0;
                this.score = 0;
                this.aiScore = 0;
                this.lastGain = 0;
                GameCanvas.requestScene(GameCanvas.SCENE_TETRIS_END);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void loadBackground() {
        try {
            switch (this.trackIndex) {
                case 0: {
                    Device.playMusic(new SoundPlayer("bg1"));
                    break;
                }
                case 1: {
                    Device.playMusic(new SoundPlayer("bg2"));
                    break;
                }
                case 2: {
                    Device.playMusic(new SoundPlayer("bg3"));
                    break;
                }
                case 3: {
                    Device.playMusic(new SoundPlayer("bg4"));
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean inGrid(int row, int col) {
        int[][] grid = this.board.grid;
        return grid != null && row >= 0 && row < grid.length && grid[row] != null && col >= 0 && col < grid[row].length;
    }

    // Handles a message made of "key.value" entries.
    public final void processScript(String str) {
        System.out.println(new StringBuffer().append(str).append("=decompositionstr").toString());
        String[] entries = this.codec.splitEntries(str);
        int i = 0;
        while (i < entries.length) {
            String key = entries[i].substring(0, entries[i].indexOf("."));
            String value = entries[i].substring(entries[i].indexOf(".") + 1, entries[i].length());
            if (key.equals("a")) {
                System.out.println(new StringBuffer().append(this.hud.message).append("=shuju").toString());
                this.hud.dataReady = true;
            }
            if (key.equals("f")) {
                this.codec.parseGrid(value);
                this.board.grid = this.codec.grid;
                this.requestState(7);
                System.out.println(new StringBuffer().append(value).append("=ostrFFF").toString());
            } else if (key.equals("d")) {
                this.codec.parseGrid(value);
                this.board.grid = this.codec.grid;
            } else if (key.equals("p")) {
                this.codec.parseMark(value, 1);
                if (!this.inGrid(this.codec.markRow, this.codec.markCol)) {
                    // ignore marks that lie outside the board
                } else if (this.isHost) {
                    // The mark is the peer's cursor, one less on both indices than its grid cell.
                    if (this.board.grid[this.codec.markRow + 1][this.codec.markCol + 1] < 0) {
                        this.itemUsed = true;
                        this.applyItem(this.board.grid[this.codec.markRow + 1][this.codec.markCol + 1], this.codec.markRow + 1, this.codec.markCol + 1, true);
                    } else {
                        this.aiSelectCell(this.codec.markRow, this.codec.markCol);
                    }
                } else {
                    this.aiSelectCell(this.codec.markRow, this.codec.markCol);
                }
            } else if (key.equals("rp")) {
                this.codec.parseMark(value, 1);
                this.firstRow = this.codec.markRow;
                this.firstCol = this.codec.markCol;
                this.blinking = true;
            } else if (key.equals("rpc")) {
                this.codec.parseMark(value, 1);
                this.secondRow = this.codec.markRow;
                this.secondCol = this.codec.markCol;
                if (this.secondRow != -1 && this.secondCol != -1 && this.inGrid(this.secondRow, this.secondCol)) {
                    this.tryLink();
                }
            } else if (key.equals("b")) {
                this.codec.parseExtra(value);
                System.out.println(new StringBuffer().append(this.codec.extra).append("=sss").toString());
                switch (this.codec.extra) {
                    case 0: {
                        this.requestState(51);
                        break;
                    }
                    case 1: {
                        this.requestState(STATE_HINT_BLINK);
                        break;
                    }
                    case 2: {
                        this.requestState(51);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (key.equals("v")) {
                this.codec.parseBombs(value);
                this.removedCount = this.codec.bombCount;
                this.removedX = this.codec.bombRows;
                this.removedY = this.codec.bombCols;
            } else if (key.equals("m")) {
                this.codec.parseSize(value);
                this.aiCurX = this.codec.sizeX;
                this.aiCurY = this.codec.sizeY;
            } else if (key.equals("re")) {
                if (value.equals("w")) {
                    this.requestState(5);
                } else if (value.equals("l")) {
                    this.loadImages();
                    this.requestState(4);
                }
            } else if (key.equals("t")) {
                this.codec.parseCoords(value);
                this.applyItem(this.codec.cellValue, this.codec.cellRow, this.codec.cellCol, false);
                this.itemGrid = this.codec.grid;
            } else if (key.equals("s")) {
                this.codec.parseLevel(value);
                this.aiScore = this.codec.level;
                System.out.println(new StringBuffer().append(this.aiScore).append("=AIscore").toString());
            } else if (key.equals("cs")) {
                this.codec.parseLevel(value);
                this.playerScore = this.codec.level;
            } else if (key.equals("cl")) {
                this.commandCode = 6;
                this.requestState(10);
            } else if (key.equals("w")) {
                String temp = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(this.board.grid), 0);
                GameCanvas.network.sendText(temp);
                this.requestState(7);
            } else if (key.equals("pass")) {
                String temp = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(this.board.grid), 0);
                GameCanvas.network.sendText(temp);
            }
            ++i;
        }
    }

    /*
     * Start-up, tutorial and round bookkeeping.
     */

    /**
     * Loads the save data into the game: the score tables, the trial and purchase state, the
     * progress and the settings. A new record store takes the first-run path.
     */
    public final void start() {
        loadTables();
        loadState();
        loadConfig();
        loadChannels();
    }

    // An item emptied the board: the round ends through the removal effect, as after a link.
    private void onBoardCleared() {
        requestState(51);
    }

    // A gold key was spent: the count is saved with the trial and purchase state.
    private void saveProgress() {
        saveState();
    }

    // Starts the blink of the pair in blinkFirstX/Y and blinkSecondX/Y that state 62 shows before
    // the link is drawn.
    private void startLinkAnimation() {
        blinkCounter = 0;
        blinkState = false;
        rivalLinked = false;
    }

    // The tutorial board: its tips open in play, from the intro (step 0) while that is pending,
    // else from step 3; the guide moves the cursor, and the one-time prompt waits.
    private void startTutorial() {
        hud.tipStep = introPending ? 0 : 3;
        GameCanvas.tutorialRunning = true;
        GameCanvas.promptDisabled = true;
    }

    // Link-Tetris game over: the ranking list blinks the row the score entered.
    private void finishGame() {
        chosenSlot = recordRank;
        rankBlinkTick = 0;
    }

    // The one-time prompt has been shown: its flag is saved so that it stays off after a restart.
    private void updateCommands() {
        saveChannels();
    }

    // Leaving for the previous menu ends the game and any tutorial in progress.
    private void leaveGame() {
        resetGame();
        hud.tipStep = 0;
        GameCanvas.tutorialRunning = false;
        GameCanvas.promptDisabled = false;
    }

    // End of the tutorial: later boards are ordinary ones, without the guide.
    private void resetSession() {
        GameCanvas.trialFree = false;
        GameCanvas.tutorialRunning = false;
        GameCanvas.promptDisabled = false;
        GameCanvas.boardType = 0;
        saveState();
    }

    // Picks cell (x, y) as a click does: the tutorial picks (0, 0) before the player links its
    // partner.
    private void enterLevel(int x, int y) {
        onCellClick(x, y);
    }
}
