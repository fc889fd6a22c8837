package app.bluetooth2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import app.billing.Billing;
import app.game.Device;
import app.game.SoundPlayer;
import app.game.TextLines;
import app.platform.GamePlatform;
import app.res.ResourceLoader;
import app.sprite.Sprites;

/**
 * The game's canvas. Each frame it takes the key state, commits a requested scene and draws that
 * scene into a 240x320 screen image: the loading scenes of LoadingScreen, the board, the menus,
 * the Bluetooth page and the ranking and payment pages. Landscape boards are drawn on the board's
 * 320x240 buffer and turned onto the screen. It also holds the game's shared state: mode, progress,
 * sprites, sounds and the peer link.
 */
public final class GameCanvas extends Device {
    // Scenes the code requests by number.
    static final int SCENE_SPLASH = 0;
    static final int SCENE_CRYSTAL = 1;
    static final int SCENE_TETRIS_LIST = 2;
    static final int SCENE_SOUND = 4;
    static final int SCENE_LOADING = 5;
    static final int SCENE_GAME = 6;
    static final int SCENE_TETRIS_END = 10;
    static final int SCENE_MAIN = 11;
    static final int SCENE_BLUETOOTH = 12;
    static final int SCENE_LEVELS = 19;
    static final int SCENE_SERIES = 20;
    static final int SCENE_RANK = 60000;
    static final int SCENE_UPLOAD = 60001;
    // Scenes of this class only.
    private static final int SCENE_LINK = 13;
    private static final int SCENE_PAY = 14;
    private static final int SCENE_PAY_RESULT = 15;
    private static final int SCENE_SHOP = 16;

    public static int animFrame = 0;
    public static int animStep = 0;
    public static int currentScene = SCENE_CRYSTAL;
    public static int previousScene = -1;
    private static int nextScene = -1;

    public static BoardScreen board;
    /** Game mode: 9 Classic, 10 Link-Tetris, 12 Bluetooth battle, 21 Challenge. */
    public static int mode = 9;
    /** 0 and 1 ordinary boards, 2 the Bluetooth board, 3 the tutorial board. */
    public static int boardType = 0;
    /** Menu a game came from, for the in-game menu: 0 Classic, 1 Challenge, 2 Bluetooth, 3 Link-Tetris. */
    public static int returnTo = 0;
    /** Label sets of the in-game menu. */
    public static int modeBattle = 0;
    public static int modeOther = 1;
    /** Scene the purchase panel shows over: 6 in a game, where the board stays drawn under it. */
    public static int screenType = SCENE_GAME;

    /** Purchase type of the offer: 1 unlocks all modes, 2 buys 300 gold keys. */
    public static int coin_cnt = 0;
    public static int smsSentCount = 0;
    public static boolean paymentEnabled = true;
    public static int keyCount = 0;
    public static boolean fullUnlocked = false;
    public static boolean trialFree = false;
    public static boolean trialAllowed = false;
    /** Classic rounds tried so far; from 3 on, a locked game stops its clock. */
    public static int freeLives = 0;
    public static byte payTries = 0;
    /** The game platform is there when the system property game.platform is set. */
    public static boolean sdkReady = System.getProperty("game.platform") != null;

    /** Set while the tutorial guides the board: the guide moves the cursor, not the keys. */
    public static boolean tutorialRunning = false;
    public static boolean promptDisabled = false;
    public static boolean showIntro = true;
    public static boolean showHints = true;
    public static int playCount = 0;
    public static int tipDelay = 0;

    public static int bestStage = 0;
    public static int score = 0;
    public static int maxUnlocked = 0;
    public static int endlessScore = 0;
    public static int[] bestRows = new int[8];
    public static int[] classicBest = new int[8];
    public static int[] endlessBest = new int[8];
    public static int[][] classicRecords = new int[8][5];
    public static boolean[] unlocked = new boolean[4];

    public static Sprites otherSprite;
    public static Sprites anotherSprite;
    public static Sprites tipSprite;
    public static Sprites menuSprite;
    public static Sprites wordSprite;
    public static Sprites propSprite;
    public static SoundPlayer coverSound;
    public static SoundPlayer clickSound;
    public static SoundPlayer linkSound;
    public static SoundPlayer keySound;
    public static SoundPlayer eliminateSound;
    public static SoundPlayer cantLinkSound;
    public static SoundPlayer daojuSound;
    public static ResourceLoader primaryLoader;
    public static ResourceLoader secondaryLoader;
    public static ResourceLoader extraLoader;
    /** The link to the peer of a Bluetooth battle. */
    public static BluetoothPage network;

    public Sprites animation;
    public GamePlatform platform;
    public TextLines textPanel = new TextLines();
    public String[] tutorialLines;
    public int textScroll;
    public int textLength;
    public int tipStep;
    public int selectedStage;
    public int selectedLevel;
    public int levelNumber;
    public int gravity;
    public int skinIndex;
    public int playMode;
    public int cursorRow;
    public int scrollTop;
    public int soundLevel;
    public int musicLevel;
    public int levelScore;
    /** Music track of the round, 1 to 4; 0 is the cover music. */
    public int bgIndex;
    public int dropCount;
    public int animPhase;
    public int frameTick;
    /** 5 while the game is paused, else 0. */
    public int pauseState;
    public boolean roundOver;
    public boolean transitioning;
    public boolean altFrames;
    public boolean dataReady;
    /** Text last received from the peer. */
    public String message = "";

    private final Image screen = Image.createImage(240, 320);
    private final LoadingScreen loading;
    private RankPayScreen rankPay;
    private String[] texts = new String[0];
    private final Vector received = new Vector();
    private BluetoothPage linkPage;
    private boolean linkHost;
    private int linkChoice = -1;
    private int menuCursor = 0;
    private int menuSize = 0;
    private boolean tutorialRequested;
    private boolean played;

    public GameCanvas(MIDlet owner) {
        super(owner);
        loading = new LoadingScreen(this);
    }

    /** Runs one frame; false once the game has quit. */
    public boolean frame() {
        if (quitting) {
            return false;
        }
        beginFrame();
        Graphics g = screen.getGraphics();
        graphics = g;
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        ScreenOrientation.landscape = false;
        if (pauseState == 5) {
            LoadingScreen.drawPaused();
            if (savedKey == -6) {
                resumeGame();
            }
        } else {
            commitScene();
            paintScene(g);
            if (currentScene != SCENE_SPLASH) {
                animFrame++;
            }
        }
        repaint();
        serviceRepaints();
        return true;
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** A tap becomes the key code the scene reads: a board cell, an item of a menu. */
    protected void pointerPressed(int x, int y) {
        if (currentScene == SCENE_GAME) {
            int code = mode == 10 ? board.touchCode(x, y) : board.touchCode(y, 239 - x);
            if (code != 0) {
                pressKey(code);
            }
        } else if (isMenu(currentScene)) {
            int offset = y - listTop(menuSize) + 2;
            if (offset >= 0) {
                pressKey(4096 + offset / 28);
            }
        }
    }

    protected void hideNotify() {
        pause();
    }

    /** Stops the game where it is; the pause screen stays until its left key. */
    public void pause() {
        if (pauseState != 5 && currentScene != SCENE_SPLASH && currentScene != SCENE_CRYSTAL) {
            pauseState = 5;
            stopMusic();
        }
    }

    public void resumeGame() {
        if (pauseState == 5) {
            pauseState = 0;
            playMusic(musicPlayer);
            return;
        }
        if (currentScene == SCENE_PAY || currentScene == SCENE_PAY_RESULT) {
            requestScene(SCENE_MAIN);
        }
    }

    public static void requestScene(int scene) {
        nextScene = scene;
    }

    public void switchScene(int scene) {
        requestScene(scene);
    }

    private void commitScene() {
        if (nextScene < 0) {
            return;
        }
        int scene = nextScene;
        nextScene = -1;
        // The lists of Classic and Challenge lead Link-Tetris and Bluetooth games to their own menus.
        if (scene == SCENE_SERIES || scene == SCENE_LEVELS) {
            if (mode == 10) {
                scene = SCENE_TETRIS_LIST;
            } else if (mode == 12) {
                scene = SCENE_BLUETOOTH;
            }
        }
        previousScene = currentScene;
        currentScene = scene;
        loading.release();
        loading.initSound();
        menuCursor = scene == SCENE_LEVELS ? selectedLevel : scene == SCENE_SERIES ? selectedStage : 0;
        if (scene == SCENE_RANK || scene == SCENE_UPLOAD) {
            rankPay.onCommand(scene);
        } else if (isMenu(scene) && musicPlayer != coverSound) {
            playMusic(coverSound);
        }
    }

    /** The scenes drawn as lists by paintMenu. */
    private static boolean isMenu(int scene) {
        return scene == SCENE_MAIN || scene == SCENE_SERIES || scene == SCENE_LEVELS || scene == SCENE_BLUETOOTH
                || scene == SCENE_TETRIS_LIST || scene == SCENE_TETRIS_END;
    }

    private void paintScene(Graphics g) {
        switch (currentScene) {
            case SCENE_SPLASH:
                LoadingScreen.drawSplash();
                break;
            case SCENE_CRYSTAL:
            case SCENE_SOUND:
            case SCENE_LOADING:
                loading.paint();
                break;
            case SCENE_GAME:
                paintGame(g);
                break;
            case SCENE_SHOP:
                clearScreen();
                board.processPendingState();
                board.handleInput();
                board.render(g);
                break;
            case SCENE_LINK:
                paintLink();
                break;
            case SCENE_RANK:
            case SCENE_UPLOAD:
                rankPay.paintRank(currentScene, g);
                break;
            case SCENE_PAY:
                rankPay.paintPayPage(g);
                break;
            case SCENE_PAY_RESULT:
                rankPay.paintPayResult(g);
                break;
            default:
                paintMenu();
                break;
        }
    }

    private void paintGame(Graphics g) {
        while (received.size() > 0) {
            message = (String) received.elementAt(0);
            received.removeElementAt(0);
            board.processScript(message);
        }
        frameTick++;
        board.processPendingState();
        board.handleInput();
        if (mode == 10) {
            board.render(g);
            return;
        }
        Graphics buffer = BoardScreen.bufferGraphics;
        buffer.setClip(0, 0, 320, 240);
        graphics = buffer;
        ScreenOrientation.landscape = true;
        board.render(buffer);
        graphics = g;
        ScreenOrientation.landscape = false;
        g.setClip(0, 0, 240, 320);
        g.drawRegion(BoardScreen.bufferImage, 0, 0, 320, 240, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Background step of the loading bar; code runs 4, 14, ... 114. */
    public void loadScene(int code) {
        try {
            switch (code) {
                case 4:
                    texts = readLines("/text.txt");
                    tutorialLines = readLines("/tips.txt");
                    break;
                case 14:
                    otherSprite = new Sprites("other");
                    anotherSprite = new Sprites("another");
                    break;
                case 24:
                    tipSprite = new Sprites("tip");
                    propSprite = new Sprites("prop");
                    break;
                case 34:
                    menuSprite = new Sprites("menu");
                    wordSprite = new Sprites("word");
                    break;
                case 44:
                    Sprites.effects = new Sprites("effects");
                    animation = new Sprites("anim");
                    break;
                case KEY_NUM6:
                    coverSound = new SoundPlayer("cover");
                    clickSound = new SoundPlayer("click");
                    linkSound = new SoundPlayer("link");
                    keySound = new SoundPlayer("key");
                    break;
                case 64:
                    eliminateSound = new SoundPlayer("eliminate");
                    cantLinkSound = new SoundPlayer("cantlink");
                    daojuSound = new SoundPlayer("daoju");
                    break;
                case 74:
                    board = new BoardScreen(this);
                    break;
                case 84:
                    rankPay = new RankPayScreen(midlet, Display.getDisplay(midlet), this, 0, 0, 0, 0, 0, 0, this);
                    if (sdkReady) {
                        platform = new GamePlatform(Display.getDisplay(midlet), this, new Runnable() {
                            public void run() {
                                platformClosed();
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String[] readLines(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0;) {
            out.write(c);
        }
        in.close();
        return TextLines.splitString(new String(out.toByteArray(), "UTF-8"), "\n");
    }

    /** First run of the game: the gold keys it starts with; the tutorial board is not set up yet. */
    public void init() {
        keyCount = 10;
        trialFree = false;
        BoardScreen.saveState();
    }

    /** Shows text n of the text resource in the text panel, from its first line. */
    public void loadText(int n) {
        textPanel.setText(n < texts.length ? texts[n] : "");
        textPanel.rewrap(150, '/');
        textLength = textPanel.lineCount;
        textScroll = 0;
    }

    // ---- menus ----

    private void paintMenu() {
        String title;
        String[] items;
        boolean[] locked;
        switch (currentScene) {
            case SCENE_MAIN:
                title = "\u8fde\u8fde\u770b";
                items = new String[] { "\u7ecf\u5178\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u8fde\u8fde\u4fc4\u7f57\u65af",
                        "\u84dd\u7259\u5bf9\u6218", "\u65b0\u624b\u6559\u7a0b", "\u79ef\u5206\u6392\u884c", "\u8d2d\u4e70",
                        "\u97f3\u4e50\u97f3\u91cf\uff1a" + musicLevel, "\u9000\u51fa\u6e38\u620f" };
                locked = new boolean[items.length];
                for (int i = 0; i < 4; i++) {
                    locked[i] = !unlocked[i];
                }
                break;
            case SCENE_SERIES: {
                int frontier = mode == 21 ? score : bestStage;
                title = mode == 21 ? "\u6311\u6218\u6a21\u5f0f" : "\u7ecf\u5178\u6a21\u5f0f";
                items = new String[mode == 21 ? 9 : 8];
                locked = new boolean[items.length];
                for (int i = 0; i < 8; i++) {
                    items[i] = "\u7cfb\u5217 " + (i + 1);
                    locked[i] = i > frontier;
                }
                if (mode == 21) {
                    items[8] = "\u4e0a\u4f20\u79ef\u5206\uff08" + endlessScore + "\uff09";
                }
                break;
            }
            case SCENE_LEVELS:
                title = "\u7cfb\u5217 " + (selectedStage + 1);
                items = new String[5];
                locked = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    items[i] = "\u7b2c" + (i + 1) + "\u5173";
                    if (mode == 9) {
                        items[i] += "  " + classicRecords[selectedStage][i];
                    }
                    locked[i] = !levelOpen(selectedStage, i);
                }
                break;
            case SCENE_BLUETOOTH:
                title = "\u84dd\u7259\u5bf9\u6218";
                items = new String[] { "\u521b\u5efa\u6e38\u620f", "\u52a0\u5165\u6e38\u620f" };
                locked = new boolean[2];
                break;
            default:
                title = "\u8fde\u8fde\u4fc4\u7f57\u65af";
                items = new String[8];
                locked = new boolean[8];
                for (int i = 0; i < 8; i++) {
                    items[i] = "\u7b2c" + (i + 1) + "\u5173  " + BoardScreen.tetrisRecords[i][0];
                }
                break;
        }
        int chosen = paintList(title, items, locked);
        if (chosen == -2) {
            playSound(keySound, false);
            requestScene(currentScene == SCENE_LEVELS ? SCENE_SERIES : SCENE_MAIN);
        } else if (chosen >= 0) {
            playSound(clickSound, false);
            menuChosen(chosen);
        }
    }

    private boolean levelOpen(int stage, int level) {
        int frontier = mode == 21 ? score : bestStage;
        int[] best = mode == 21 ? endlessBest : classicBest;
        return stage < frontier || stage == frontier && level <= best[stage];
    }

    /** Draws a list with a cursor; returns the item chosen this frame, -2 for Back, else -1. */
    private int paintList(String title, String[] items, boolean[] locked) {
        switch (directionKey(currentKey)) {
            case -1:
                menuCursor = prevIndex(menuCursor, items.length, true);
                break;
            case -2:
                menuCursor = nextIndex(menuCursor, items.length, true);
                break;
            default:
                break;
        }
        if (savedKey >= 4096 && savedKey < 4096 + items.length) {
            menuCursor = savedKey - 4096;
        }
        clearScreen();
        drawOutlinedText(title, 120, 12, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x2050A0);
        menuSize = items.length;
        int top = listTop(items.length);
        for (int i = 0; i < items.length; i++) {
            if (i == menuCursor) {
                fillTiled(20, top + i * 28 - 2, 200, 26, 0x3060C0, 200);
            }
            graphics.setColor(locked[i] ? 0x808080 : 0xFFFFFF);
            graphics.drawString(items[i] + (locked[i] ? " \uff08\u9501\uff09" : ""), 120, top + i * 28, Graphics.HCENTER | Graphics.TOP);
        }
        drawLabelLeft("\u786e\u5b9a", 0xFFFFFF);
        drawLabelRight("\u8fd4\u56de", 0xFFFFFF);
        switch (savedKey) {
            case -6:
            case -5:
            case KEY_NUM5:
                return locked[menuCursor] ? -1 : menuCursor;
            case -7:
                return currentScene == SCENE_MAIN ? -1 : -2;
            default:
                return savedKey >= 4096 && savedKey < 4096 + items.length && !locked[menuCursor] ? menuCursor : -1;
        }
    }

    private static int listTop(int count) {
        return 160 - count * 14;
    }

    private void menuChosen(int item) {
        switch (currentScene) {
            case SCENE_MAIN:
                switch (item) {
                    case 0:
                    case 1:
                        mode = item == 0 ? 9 : 21;
                        returnTo = item;
                        selectedStage = 0;
                        requestScene(SCENE_SERIES);
                        break;
                    case 2:
                        mode = 10;
                        returnTo = 3;
                        requestScene(SCENE_TETRIS_LIST);
                        break;
                    case 3:
                        requestScene(SCENE_BLUETOOTH);
                        break;
                    case 4:
                        mode = 9;
                        returnTo = 0;
                        trialFree = true;
                        tutorialRequested = true;
                        startLevel(0, 0);
                        break;
                    case 5:
                        rankPay.startRank(0);
                        break;
                    case 6:
                        requestScene(SCENE_PAY);
                        break;
                    case 7:
                        musicLevel = musicLevel % 3 + 1;
                        volume = musicLevel * 30;
                        board.saveCounters();
                        playMusic(musicPlayer);
                        break;
                    default:
                        quit();
                        break;
                }
                break;
            case SCENE_SERIES:
                if (item == 8) {
                    rankPay.startUpload(endlessScore);
                    break;
                }
                selectedStage = item;
                selectedLevel = 0;
                requestScene(SCENE_LEVELS);
                break;
            case SCENE_LEVELS:
                startLevel(selectedStage, item);
                break;
            case SCENE_BLUETOOTH:
                linkHost = item == 0;
                linkChoice = -1;
                received.removeAllElements();
                linkPage = new BluetoothPage(linkHost ? -1 : -2, this, 0, this);
                requestScene(SCENE_LINK);
                break;
            default:
                mode = 10;
                startLevel(item, 0);
                break;
        }
    }

    /** Starts level (stage, level) of the current mode on a new board. */
    private void startLevel(int stage, int level) {
        selectedStage = stage;
        selectedLevel = level;
        levelNumber = stage;
        gravity = level;
        skinIndex = stage % 5;
        playMode = 0;
        tipStep = 0;
        // A first Classic game, whose intro is still pending, is the tutorial.
        if (mode == 9 && board.introPending) {
            tutorialRequested = true;
            trialFree = true;
        }
        if (mode == 12) {
            boardType = 2;
        } else {
            boardType = tutorialRequested ? 3 : 0;
        }
        tutorialRequested = false;
        if (mode == 9) {
            freeLives++;
            BoardScreen.saveState();
        }
        screenType = SCENE_GAME;
        BoardScreen.portrait = mode == 10;
        // Some ways out of a game keep its scores; a new game starts from zero.
        if (played) {
            board.resetGame();
        }
        played = true;
        board.initBoard(true);
        requestScene(SCENE_GAME);
    }

    // ---- Bluetooth ----

    private void paintLink() {
        clearScreen();
        linkPage.commitState();
        linkPage.render(graphics);
        drawLabelRight("\u8fd4\u56de", 0xFFFFFF);
        if (linkChoice == 1) {
            linkChoice = -1;
            network = linkPage;
            mode = 12;
            returnTo = 2;
            board.isHost = linkHost;
            startLevel(0, 0);
        }
    }

    /** Called by the Bluetooth page: 1 when the link is made, 0 when it drops. */
    public void onChoice(int choice) {
        linkChoice = choice;
        if (choice == 0 && currentScene == SCENE_GAME && mode == 12) {
            requestScene(SCENE_LINK);
        }
    }

    /** Text from the peer, handed to the board on the game's own thread. */
    public void setMessage(String text) {
        received.addElement(text);
    }

    public void showMessage(String text) {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, 120, 150, Graphics.HCENTER | Graphics.TOP);
    }

    public void showOptions(String title, String[] names, int selected) {
        drawOutlinedText(title, 120, 12, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x2050A0);
        for (int i = 0; names != null && i < names.length; i++) {
            if (i == selected) {
                fillTiled(10, 48 + i * 24, 220, 22, 0x3060C0, 200);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString(names[i], 120, 50 + i * 24, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void showBanner(String text) {
        fillTiled(0, 270, 240, 26, 0x000000, 200);
        graphics.setColor(0xFFFF00);
        graphics.drawString(text, 120, 274, Graphics.HCENTER | Graphics.TOP);
    }

    /** Key codes of the number pad become the matching direction and fire codes. */
    public static int directionKey(int key) {
        switch (key) {
            case KEY_NUM2:
                return -1;
            case KEY_NUM8:
                return -2;
            case KEY_NUM4:
                return -3;
            case KEY_NUM6:
                return -4;
            default:
                return key;
        }
    }

    // ---- ranking and payment pages ----

    /** A platform page closed: its records state ends in play, a submitted result leaves for the list. */
    private void platformClosed() {
        if (board.state == 31 || board.state == 32) {
            board.requestState(50);
        } else if (board.state == 4 || board.state == 5) {
            requestScene(SCENE_SERIES);
        }
    }

    public void goMain() {
        requestScene(SCENE_MAIN);
    }

    public void goGame() {
        mode = 21;
        requestScene(SCENE_SERIES);
    }

    public void enterPlayScene() {
        requestScene(SCENE_SERIES);
    }

    public void continueGame() {
        requestScene(previousScene);
    }

    public void setMute(boolean mute) {
        setSoundOn(!mute);
    }

    /** The choice of the pay-method page: 0 pays by SMS through the offer, 1 by Q coins. */
    public void onPayResult(int payMode) {
        coin_cnt = 1;
        if (payMode == 0) {
            screenType = SCENE_SHOP;
            BoardScreen.paused = false;
            board.requestState(20);
            requestScene(SCENE_SHOP);
            return;
        }
        if (Billing.payQcoin(2)) {
            purchaseDone();
        }
        requestScene(SCENE_PAY_RESULT);
    }

    /** Sends the purchase SMS of the offer; the board shows the outcome in state 22, 23 or 24. */
    public void handlePayment() {
        setSoundOn(false);
        new Thread(new Runnable() {
            public void run() {
                // The panel shows "sending" (state 21) while the message goes out.
                for (int i = 0; i < 20 && board.state != 21; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                String text = ServiceConfig.channelCode + ServiceConfig.regionCode + ServiceConfig.modelCode + coin_cnt;
                if (!Billing.sendSms(ServiceConfig.serviceNumber, text)) {
                    board.requestState(24);
                    return;
                }
                smsSentCount++;
                if (coin_cnt == 1 && smsSentCount < 2) {
                    board.requestState(22);
                    return;
                }
                purchaseDone();
                board.requestState(23);
            }
        }).start();
    }

    private static void purchaseDone() {
        if (coin_cnt == 1) {
            fullUnlocked = true;
            for (int i = 0; i < unlocked.length; i++) {
                unlocked[i] = true;
            }
        } else {
            keyCount += 300;
        }
        smsSentCount = 0;
        BoardScreen.saveState();
    }

    // ---- drawing helpers ----

    public void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 320);
    }

    /** Fills a rectangle with an rgb colour of the given alpha, 0 to 255. */
    public static void fillTiled(int x, int y, int w, int h, int rgb, int alpha) {
        int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        x = Math.max(x, graphics.getClipX());
        y = Math.max(y, graphics.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int rows = Math.min(h, 16);
        int[] tile = new int[w * rows];
        int argb = (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
        for (int i = 0; i < tile.length; i++) {
            tile[i] = argb;
        }
        Image strip = Image.createRGBImage(tile, w, rows, true);
        for (int j = 0; j < h; j += rows) {
            if (h - j < rows) {
                strip = Image.createRGBImage(tile, w, h - j, true);
            }
            graphics.drawImage(strip, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the w x h part of img at (srcX, srcY), placed at (x, y) by anchor; the clip is left on it. */
    public static void drawAligned(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /** Text with a one-pixel outline around it. */
    public static void drawOutlinedText(String text, int x, int y, int anchor, int color, int outline) {
        graphics.setColor(outline);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /** Label of the left soft key, in the bottom-left corner. */
    public static void drawLabelLeft(String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 3, screenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawLabelRight(String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, screenWidth() - 3, screenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static int screenWidth() {
        return ScreenOrientation.landscape ? 320 : 240;
    }

    private static int screenHeight() {
        return ScreenOrientation.landscape ? 240 : 320;
    }

    public void drawLeftText(String text) {
        drawLabelLeft(text, 0xFFFFFF);
    }

    public void drawRightText(String text) {
        drawLabelRight(text, 0xFFFFFF);
    }

    /** Frame of a dialog whose top edge is centred on (x, y); large frames are taller. */
    public void drawBadge(Graphics g, int x, int y, boolean large, int kind) {
        int h = large ? 180 : 130;
        g.setColor(0xFFF3C8);
        g.fillRoundRect(x - 105, y, 210, h, 16, 16);
        g.setColor(kind == 1 ? 0xC06020 : kind == 2 ? 0x2070C0 : 0x208040);
        g.drawRoundRect(x - 105, y, 210, h, 16, 16);
        g.drawRoundRect(x - 104, y + 1, 208, h - 2, 14, 14);
    }

    /** Scroll bar beside a text of length lines, perPage of which show from scroll on. */
    public void drawProgressBar(Graphics g, int x, int y, int scroll, int length, int top, int perPage, boolean framed) {
        int h = perPage * 20;
        if (framed) {
            g.setColor(0xB0A080);
            g.drawRect(x - 1, top - 1, 4, h + 1);
        }
        if (length > perPage) {
            g.setColor(0xC06020);
            g.fillRect(x, top + scroll * h / length, 3, perPage * h / length);
        }
    }

    /** Item i of the in-game menu; modeOther picks the Bluetooth menu's labels. */
    public void drawMenuItem(Graphics g, int i, int x, int y, boolean selected, byte icon, int labels) {
        String[] names = labels == modeOther
                ? new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u4e0a\u4e00\u7ea7\u83dc\u5355", "\u4e3b\u83dc\u5355" }
                : new String[] { "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u4e0a\u4e00\u7ea7\u83dc\u5355",
                        "\u6e38\u620f\u4e2d\u5fc3", "\u8d2d\u4e70\u9053\u5177", "\u9000\u51fa\u6e38\u620f" };
        g.setColor(selected ? 0xFFE060 : 0xFFFFFF);
        g.drawString(names[i], x, y, Graphics.HCENTER | Graphics.TOP);
    }

    /** The hopping marker beside the selected item of the in-game menu. */
    public void drawHopper(Graphics g, int cursor, int width, int listY) {
        dropCount++;
        int hop = (dropCount / 2) % 4 < 2 ? 0 : 3;
        int x = width / 2 - 70;
        int y = listY + cursor * 40 + 2 - hop;
        g.setColor(0xFFE060);
        g.fillTriangle(x, y, x, y + 12, x + 10, y + 6);
    }

    /** Title of the in-game menu, bobbing as it walks. */
    public void drawAnimalWalk(Graphics g, int x, int y) {
        animPhase++;
        g.setColor(0xFFFFFF);
        g.drawString("\u6e38\u620f\u6682\u505c", x, y - 8 + (animPhase / 4) % 2 * 2, Graphics.HCENTER | Graphics.TOP);
    }

    /** Link-Tetris: the level number at the bottom left. */
    public void drawStarTop(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.drawString("L" + (levelNumber + 1), x, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Link-Tetris: the gold keys left, at the bottom right. */
    public void drawHintIcon(int x, int y) {
        graphics.setColor(0xFFE060);
        graphics.drawString("\u91d1\u94a5\u5319 " + keyCount, x - 4, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawTitle(String text, Graphics g) {
        fillTiled(0, 0, 320, 24, 0x000000, 180);
        g.setColor(0xFFFFFF);
        g.drawString(text, 160, 4, Graphics.HCENTER | Graphics.TOP);
    }

    /** While a menu page is open over the game, shows text number page as its content. */
    public void drawFrame(Graphics g, int page) {
        if (!transitioning) {
            return;
        }
        int w = mode == 10 ? 240 : 320;
        int h = mode == 10 ? 320 : 240;
        g.setClip(0, 0, w, h);
        fillTiled(0, 0, w, h, 0x000000, 220);
        TextLines lines = new TextLines();
        lines.setText(page >= 0 && page < texts.length ? texts[page] : "");
        lines.rewrap(w - 20, '/');
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.lineCount; i++) {
            g.drawString(lines.line(i), 10, 10 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("\u8fd4\u56de", w - 3, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (savedKey == -7 || savedKey == -6 || savedKey == -5) {
            transitioning = false;
        }
    }

    /** Band under the bottom bar of a board. */
    public void drawBottomLayer(int width, int y) {
        fillTiled(0, y, width, 20, 0x000000, 40);
    }

    /** Band over the top bar of a board. */
    public void drawTopLayer(int width, int y) {
        fillTiled(0, y, width, 18, 0xFFFFFF, 30);
    }

    /** Header of a list: the selected menu frame with a title below its top edge. */
    public void drawHeader(Graphics g, int x, int y, String text, int color, int offset) {
        g.drawImage(menuSprite.image, x, y, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(text, x, y + offset, Graphics.TOP | Graphics.HCENTER);
    }

    /** A number centred on (x, y); an anchor of -1 means centred. */
    public void drawNumber(int value, int x, int y, int anchor) {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(String.valueOf(value), x, y, anchor == -1 ? Graphics.TOP | Graphics.HCENTER : anchor);
    }

    /** Soft key label of a list, its corner at (x, y). */
    public void layout(int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u786e\u5b9a", x + 3, y - 2, Graphics.BOTTOM | Graphics.LEFT);
    }
}
