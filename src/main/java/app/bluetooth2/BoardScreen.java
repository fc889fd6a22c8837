/*
 * Holds the board screen's state machine and routes key presses for it. requestState only queues a
 * state number; processPendingState commits it on a later call and runs that state's entry
 * actions. Those actions play clips, release loaders, prepare text on the hud's text panel, or
 * queue a follow-up state. handleInput first filters keys by the current state, then moves the
 * static anchor cursor with wraparound. It sends fire and soft keys to cell clicks, gold-key
 * linking or the purchase state. In mode 12 every cursor move is sent to the peer; in mode 9
 * movement is ignored while waiting for the peer.
 */
package app.bluetooth2;

import java.util.Vector;

import app.engine.game.GameCore;
import app.game.SoundPlayer;
import app.game.TextLines;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.engine.resource.ResourceLoader;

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
    private static int comboCount = 0;
    private static int maxCombo = 0;
    public static ResourceLoader controller;
    private static int[][] levelTable = null;
    private static int levelIndex = 0;
    private static int stageIndex = 0;
    /**
     * When false, processPendingState still commits the queued state but skips its entry actions
     * and sets this back to true; requestState always sets it true.
     */
    private boolean active = true;
    private long startTime = 0L;
    private long lastTickTime = 0L;
    private int firstRow = -1;
    private int firstColumn = -1;
    private int secondRow = -1;
    private int secondColumn = -1;
    private int hintRow = -1;
    private int hintColumn = -1;
    private int lastClearedIndex = -1;
    private int score = 0;
    private int displayedScore = 0;
    private int bonusScore = 0;
    private int penaltyScore = 0;
    private int[][] linkPath = null;
    private boolean linkVisible = false;
    public int elapsedSeconds = 0;
    /**
     * A held key is read from GameCore.heldKey once GameCore.holdFrames exceeds this, so with 2 a
     * key held for 3 or more frames repeats each call.
     */
    private int keyRepeatThreshold = 2;
    public static boolean soundEnabled = true;
    private int timeLimit = 100;
    private int timeUsed = 0;
    private int speedLevel = 1;
    private boolean gameOver = false;
    private boolean timeUp = false;
    private long pauseStartTime = 0L;
    private long pausedDuration = 0L;
    public boolean showGrid = true;
    private boolean showCursor = true;
    private int dropIndex = -1;
    private int animFrame = 0;
    /**
     * Lets board keys through in state 10, and in modes 9, 21 and 12 lets the action keys work
     * outside state 50.
     */
    private boolean acceptBoardInput;
    boolean needsRepaint;
    private boolean firstFrame = true;
    /**
     * Set on the gold-key shortage path just before state 20 is queued, so the purchase can be
     * traced back to the board.
     */
    public static boolean purchasePending = false;
    private int blinkTimer;
    private int flashCount = 0;
    private boolean hintAllowed = true;
    private FlowBoard board = null;
    /**
     * Cursor coordinates: anchorX pairs with rows and anchorY with boardRows. Being static, the
     * cursor keeps its place across instances.
     */
    private static int anchorY = 0;
    private static int anchorX = 0;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private int shakeX = 0;
    private int shakeY = 0;
    private int dragRow = -1;
    private int dragColumn = -1;
    private boolean inputLocked = false;
    public int selectedItem = -1;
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
    private int pathLength = -1;
    private int scrollOffset = 0;
    private int scrollTarget = 0;
    private int scrollSpeed = 0;
    private Image cellImage = null;
    private Image cursorImage;
    private Image frameImage;
    private int[][] fallingCells = new int[80][4];
    private int[][] clearedCells = new int[80][4];
    private int clearedCount = 0;
    private int[][] sparkCells = new int[80][4];
    private int sparkCount = 0;
    private int fallingCount = 0;
    private int removeCount = 0;
    private boolean refillPending = false;
    private int refillTimer = 0;
    private int refillStep = 0;
    Image tileSheet = null;
    private int[] columnHeights = null;
    private int[] columnTargets = null;
    private boolean columnsDirty = false;
    private boolean[][] lockedCells = null;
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
    private int[][] savedGrid = null;
    private int[][] undoGrid = null;
    public Image backgroundImage2 = null;
    int lastIndex = -1;
    public BoardCodec boardState;
    private int[] itemCodes = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
    private int[][] itemPositions = null;
    private int itemKinds = 12;
    private int itemCount = 0;
    private int usedItems = 0;
    private int itemTimer = 0;
    private int[] itemLimits = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private int comboTimer = 0;
    private int comboBonus = 0;
    public int bestScore = 0;
    public int lastScore = 0;
    public Image titleImage;
    private int tutorialStep = 0;
    private boolean tutorialDone = false;
    private int roundNumber = 1;
    /**
     * Cleared with a one-cell offset, [row+1][column+1], after each fire press, so it must be at
     * least rows+1 by boardRows+1; index 0 is never reset here.
     */
    private int[][] highlightMarks;
    private int[][] visitMarks;
    private int lineWidth = 1;
    private boolean hintShown = false;
    private boolean hintBlink = false;
    private boolean autoHint = false;
    private int hintTimer = 0;
    private boolean matchFound = false;
    private int matchCount = 0;
    private int matchScore = 0;
    private int matchBonus = 0;
    private int lastTouchX = -1;
    private int lastTouchY = -1;
    private boolean[][] reachable;
    private int reachableCount = 0;
    private int peerRow = -1;
    private int peerColumn = -1;
    private int peerTargetRow = -1;
    private int peerTargetColumn = -1;
    private int peerScore = 0;
    private int peerCombo = 0;
    public static int[][] levelGoals;
    private int currentLevel;
    /**
     * Chooses what state 10 loads: 3 selects tutorial tips, 4 loads text 2, anything else loads
     * nothing.
     */
    public int commandCode;
    private int frameCounter;
    private int idleFrames;
    private int waitFrames;
    private int rewardCount;
    private int rewardTimer;
    private boolean musicOn;
    private int stageScore;
    /**
     * In gameMode 12 this makes entering state 50 encode the grid, and makes fire click the cell
     * instead of only printing the coordinates.
     */
    public boolean autoMode;
    public static int[] stageScores;
    private boolean remoteReady;

    static {
        int[] steps = {1, 2, 3, 4, 5};
        levelGoals = new int[8][5];
        int[] colors = {0, 14060125, 12484174, 14456935, 12484174};
        stageScores = new int[7];
    }

    public BoardScreen(GameCanvas hud) {
        int[] packedSizes = {983055, 1048593, 1048593, 327685};
        currentLevel = -1;
        commandCode = 0;
        frameCounter = 0;
        idleFrames = 0;
        waitFrames = 0;
        rewardCount = 0;
        rewardTimer = 0;
        musicOn = true;
        stageScore = 0;
        new Vector<>();
        remoteReady = false;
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
            case 2:
                return;
            case 3:
                return;
            case 4:
                // Win and timeout play their clip and then release every loader that exists,
                // dropping backgroundImage2 as well; a failing sound only prints its stack trace,
                // and the releases still run.
                try {
                    GameCore.playSound(new SoundPlayer("win"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (GameCanvas.primaryLoader != null) {
                    GameCanvas.primaryLoader.release();
                }
                if (GameCanvas.secondaryLoader != null) {
                    GameCanvas.secondaryLoader.release();
                }
                if (controller != null) {
                    controller.release();
                }
                if (GameCanvas.extraLoader != null) {
                    GameCanvas.extraLoader.release();
                }
                backgroundImage2 = null;
                return;
            case 5:
                try {
                    GameCore.playSound(new SoundPlayer("timeout"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (GameCanvas.primaryLoader != null) {
                    GameCanvas.primaryLoader.release();
                }
                if (GameCanvas.secondaryLoader != null) {
                    GameCanvas.secondaryLoader.release();
                }
                if (controller != null) {
                    controller.release();
                }
                if (GameCanvas.extraLoader != null) {
                    GameCanvas.extraLoader.release();
                }
                backgroundImage2 = null;
                return;
            case 6:
                return;
            case 7:
                // Start time is stamped before the clip, so a slow or failing sound does not shift
                // it.
                startTime = System.currentTimeMillis();
                try {
                    GameCore.playSound(new SoundPlayer("start"), false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // lastIndex is drawn with GameCore.randomInt(0, 3) each time state 7 is entered.
                lastIndex = GameCore.randomInt(0, 3);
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
                // With purchaseType 1 the text embeds smsSentCount and 2 minus it, so after one
                // sent message both numbers read 1. Any other type keeps the previous panel text
                // and only rewraps it.
                switch (GameCanvas.purchaseType) {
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
                // purchaseType 1 gets the first success text; every other type gets the second.
                message = GameCanvas.purchaseType == 1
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
            case 49:
                // 49 only forwards: it queues 50, so the next call enters 50 with prevState 49.
                requestState(50);
                return;
            case 50:
                // The grid is encoded only in auto mode with gameMode 12; board must be non-null
                // there or board.grid throws.
                if (autoMode && GameCanvas.gameMode == 12) {
                    String text = "";
                    BoardCodec.buildTypedEntry(text, BoardCodec.encodeGrid(board.grid), 1);
                }
                if (prevState == 49) {
                    return;
                }
                return;
            case 51:
                return;
            case 52:
                return;
            case 60:
                // 60 and 70 queue 61 and 71, which show screen 1 once committed, so leaving takes
                // two calls of this method.
                requestState(61);
                return;
            case 61:
                ScreenManager.show(1);
                return;
            case 62:
                return;
            case 70:
                requestState(71);
                return;
            case 71:
                ScreenManager.show(1);
                return;
            case 72:
                return;
            case 73:
                return;
            case 74:
                return;
            case 75:
                return;
            case 90:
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
            case 2:
                switch (GameCore.savedKey) {
                    case -5:
                    case 53:
                    case 36866:
                        // In state 2 the fire key, key 53 or code 36866 call hud.resumeGame.
                        hud.resumeGame();
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (GameCore.savedKey) {
                    case -6:
                    case -5:
                    case 53:
                        // In state 3 the left soft key, fire or 53 switch the canvas to 10.
                        GameCanvas.switchTo(10);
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
            case 50:
            case 52:
            case 62:
            case 73:
                break;
            default:
                return;
        }
        switch (GameCore.savedKey) {
            case -6:
                // The left soft key in state 50 queues 6 unless a mode-9 game with payment
                // disabled is still waiting for its peer. The later -6 case may queue 6 again,
                // which only rewrites the same pending value.
                if (!GameCanvas.paymentEnabled && GameCanvas.waitingForPeer && GameCanvas.gameMode == 9) {
                    return;
                }
                if (state == 50) {
                    requestState(6);
                }
                break;
            default:
                break;
        }
        // Modes 9, 21 and 12 share a rotated mapping: right and left move anchorY, down and up
        // move anchorX, each with wraparound.
        if (GameCanvas.gameMode == 9 || GameCanvas.gameMode == 21 || GameCanvas.gameMode == 12) {
            // a key held long enough repeats
            int key;
            if (GameCore.holdFrames > keyRepeatThreshold) {
                key = GameCore.heldKey;
            } else {
                key = GameCore.savedKey;
            }
            switch (key) {
                case -4:
                case 54:
                    // In mode 9 every move is dropped while waiting for the peer, and the action
                    // keys below are skipped too.
                    if (GameCanvas.gameMode == 9 && GameCanvas.waitingForPeer) {
                        return;
                    }
                    // Right decrements anchorY and wraps; with boardRows 8, anchorY 0 becomes 7.
                    if (--anchorY < 0) {
                        anchorY = boardRows - 1;
                    }
                    // In mode 12 each accepted move sends the new cursor through showHint, one
                    // message per step.
                    if (GameCanvas.gameMode == 12) {
                        showHint();
                    }
                    break;
                case -3:
                case 52:
                    if (GameCanvas.gameMode == 9 && GameCanvas.waitingForPeer) {
                        return;
                    }
                    if (++anchorY >= boardRows) {
                        anchorY = 0;
                    }
                    if (GameCanvas.gameMode == 12) {
                        showHint();
                    }
                    break;
                case -2:
                case 56:
                    if (GameCanvas.gameMode == 9 && GameCanvas.waitingForPeer) {
                        return;
                    }
                    if (++anchorX >= rows) {
                        anchorX = 0;
                    }
                    if (GameCanvas.gameMode == 12) {
                        showHint();
                    }
                    break;
                case -1:
                case 50:
                    if (GameCanvas.gameMode == 9 && GameCanvas.waitingForPeer) {
                        return;
                    }
                    if (--anchorX < 0) {
                        anchorX = rows - 1;
                    }
                    if (GameCanvas.gameMode == 12) {
                        showHint();
                    }
                    break;
                default:
                    break;
            }
            // Action keys apply in state 50, or in another permitted state while acceptBoardInput
            // is set.
            if (state == 50 || acceptBoardInput) {
                switch (GameCore.savedKey) {
                    case -7:
                        // Outside state 50 the right soft key works only at tip step 11.
                        if (state != 50 && hud.tipStep != 11) {
                            return;
                        }
                        // Mode 12 skips gold-key handling entirely. Elsewhere the key sound plays
                        // first, and while waiting for the peer nothing further happens unless tip
                        // step is 11.
                        if (GameCanvas.gameMode != 12) {
                            GameCanvas.playEffect(GameCanvas.keySound, false);
                            if (hud.tipStep != 11 && GameCanvas.waitingForPeer) {
                                break;
                            }
                            // With gold keys left this calls linkSelected(false). With none and
                            // payment enabled it starts the purchase: type 2, state 20 queued,
                            // purchasePending set. With none and payment off nothing happens.
                            if (GameCanvas.goldKeys > 0) {
                                linkSelected(false);
                                break;
                            }
                            if (GameCanvas.paymentEnabled) {
                                System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
                                GameCanvas.purchaseType = 2;
                                requestState(20);
                                purchasePending = true;
                                return;
                            }
                        }
                        break;
                    case -6:
                        if (state == 50) {
                            GameCanvas.playEffect(GameCanvas.keySound, false);
                            requestState(6);
                        }
                        break;
                    case -5:
                    case 53:
                        // In mode 12 fire always shows a message at the cursor; only auto mode
                        // also clicks the cell, and otherwise the coordinates are printed.
                        if (GameCanvas.gameMode == 12) {
                            if (autoMode) {
                                onCellClick(anchorX, anchorY);
                                showMessage(anchorX, anchorY, 0);
                            } else {
                                System.out.println(new StringBuffer().append(anchorX).append(",").append(anchorY).toString());
                                showMessage(anchorX, anchorY, 0);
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
                                highlightMarks[row + 1][column + 1] = 0;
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
        if (GameCanvas.gameMode == 10 && !inputLocked) {
            int key;
            if (GameCore.holdFrames > keyRepeatThreshold) {
                key = GameCore.heldKey;
            } else {
                key = GameCore.savedKey;
            }
            switch (key) {
                case -4:
                case 54:
                    // Wraparound example: with rows 10, anchorX 9 moves right to 0.
                    if (++anchorX >= rows) {
                        anchorX = 0;
                    }
                    break;
                case -3:
                case 52:
                    if (--anchorX < 0) {
                        anchorX = rows - 1;
                    }
                    break;
                case -2:
                case 56:
                    if (++anchorY >= boardRows) {
                        anchorY = 0;
                    }
                    break;
                case -1:
                case 50:
                    if (--anchorY < 0) {
                        anchorY = boardRows - 1;
                    }
                    break;
                default:
                    break;
            }
            switch (GameCore.savedKey) {
                case -7:
                    // Same gold-key choice as in the other modes, but with no key sound and no
                    // peer check.
                    if (state != 50 && hud.tipStep != 11) {
                        break;
                    }
                    if (GameCanvas.goldKeys > 0) {
                        linkSelected(false);
                        return;
                    }
                    if (GameCanvas.paymentEnabled) {
                        System.out.println("\u91d1\u94a5\u5319\u4e0d\u8db3\uff01\uff01\uff01\uff01");
                        GameCanvas.purchaseType = 2;
                        requestState(20);
                        purchasePending = GameCanvas.gameMode != 10;
                    }
                    break;
                case -5:
                case 53:
                    // Fire clicks with no tutorial filtering, then clears the highlights the same
                    // way and returns.
                    onCellClick(anchorX, anchorY);
                    for (int row = 0; row < rows; row++) {
                        for (int column = 0; column < boardRows; column++) {
                            highlightMarks[row + 1][column + 1] = 0;
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    // Sends the cursor position to the peer.
    private void showHint() {
        String text = "";
        // Builds a type-5 entry from BoardCodec.intPairKey(anchorX, anchorY) and sends it at once;
        // GameCanvas.connection must be non-null whenever mode 12 moves the cursor.
        String entry = BoardCodec.buildTypedEntry(text, BoardCodec.intPairKey(anchorX, anchorY), 5);
        GameCanvas.connection.send(entry);
    }
}
