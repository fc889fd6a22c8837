package app.bluetooth2;

import app.game.Device;
import app.game.SoundPlayer;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.resource.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
    public int             state;
    private GameCanvas        hud;
    public static ResourceLoader controller;
    private static int[][] boardSnapshot = null;
    private static int      levelIndex = 0;
    private boolean         active = true;
    private long            startTime = 0L;
    private long            lastTime = 0L;
    private int             firstRow = -1;
    private int             firstCol = -1;
    private int             secondRow = -1;
    private int             secondCol = -1;
    private int[][]         frameData = null;
    private boolean         dirty = false;
    public boolean          visible = true;
    private boolean         active2 = true;
    public static boolean   paused = false;
    private boolean         enabled = true;
    private FlowBoard      board = null;
    public static Image     bgImage;
    public static Graphics  screenGraphics;
    public static int       screenWidth = 0;
    public static int       screenHeight = 0;
    private int             animTicks = 0;
    private int             aiScore = 0;
    private int             aiCurX = 0;
    private int             aiCurY = 0;
    private int             lastGain = 0;
    private int[]           moveRows = null;
    private int[]           colCache = null;
    private int             chainStep = 0;
    private int             pathLength2 = 0;
    private int[][]         cellX = null;
    private int[][]         cellY = null;
    int                     lastIndex = -1;
    public BoardCodec             boardState;
    private int[][]         backupGrid = null;
    public int              levelIndex2 = 0;
    public int              originY = 0;
    private boolean         blinking = false;
    private boolean         boardVisible = false;
    public static int[][] fullBoard;
    private int chosenSlot;
    public int              commandCode;
    private int             dropCount;
    private int dropDelay;
    private int dropTimer;
    private int             introFrame;
    private int             animTick2;
    public boolean          autoMode;

    public final void loadTables() {
        int i2 = 0;
        while (i2 < 40) {
            BoardScreen.fullBoard[i2 / 5][i2 % 5] = Device.getSaveBits(8372, i2);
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
        this.enabled = BoardScreen.toBoolean(Device.getSaveByte(14657));
        if (this.enabled) {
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
        Device.setSaveBits(GameCanvas.timeLimit, 14676, 0);
        Device.setSaveBits(GameCanvas.freeLives, 14737, 0);
        Device.setSaveByte((byte)(GameCanvas.trialFree ? 0 : 1), 14753);
        Device.setSaveByte((byte)(GameCanvas.trialAllowed ? 0 : 1), 14769);
        Device.setSaveByte((byte)(GameCanvas.fullUnlocked ? 1 : 0), 14785);
        Device.setSaveByte(GameCanvas.payTries, 14801);
        System.out.println(new StringBuffer().append("Save GSPlay.iTryCount == ").append(GameCanvas.freeLives).toString());
        Device.saveRecords();
    }

    public static void loadState() {
        GameCanvas.timeLimit = Device.getSaveBits(14676, 0);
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
        Device.setSaveByte((byte)((activeFlag = this.active2) ? 0 : -1), 14625);
        boolean visibleFlag;
        Device.setSaveByte((byte)((visibleFlag = this.visible) ? 0 : -1), 14641);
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
        this.active2 = BoardScreen.toBoolean(Device.getSaveByte(14625));
        this.visible = BoardScreen.toBoolean(Device.getSaveByte(14641));
        if (this.enabled) {
            this.hud.init();
            this.enabled = false;
            boolean enabledFlag;
            Device.setSaveByte((byte)((enabledFlag = this.enabled) ? 0 : -1), 14657);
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
            Device.setSaveBits(BoardScreen.fullBoard[i2 / 5][i2 % 5], 8372, i2);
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

    private void resetGame() {
        this.animTicks = 0;
        this.chainStep = this.animTicks;
        this.lastGain = this.animTicks;
        this.aiScore = this.animTicks;
        this.dropCount = this.animTicks;
        this.introFrame = this.animTicks;
        this.dropTimer = this.animTicks;
        this.dropDelay = this.animTicks;
        this.boardVisible = false;
        controller.reset();
        GameCanvas.otherSprite.reset();
        GameCanvas.anotherSprite.reset();
        System.gc();
        Device.stopMusic();
        this.board.grid = null;
        this.cellX = null;
        this.cellY = null;
        boardSnapshot = null;
        this.frameData = null;
        this.backupGrid = null;
        this.blinking = false;
    }

    private void drawTitle(Graphics g, int x, int y) {
        GameCanvas.menuSprite.select(31);
        g.drawImage(GameCanvas.menuSprite.image, x, y, 36);
    }

    private void drawButton(Graphics g, int x, int y) {
        GameCanvas.menuSprite.select(13);
        g.drawImage(GameCanvas.menuSprite.image, x, y, 40);
    }

    private void drawSelectionList(Graphics g) {
        this.paintLevel(g);
        GameCanvas.fillTiled(0, 0, 240, 320, 255, 70);
        GameCanvas.menuSprite.select(45);
        this.hud.drawHeader(g, 120, 20, "", 0, 6);
        int titleFrame = 9;
        if (this.chosenSlot != -1) {
            titleFrame = 8;
        }
        int panelY = 104;
        int titleRow = titleFrame;
        Graphics target = g;
        BoardScreen screen = this;
        this.hud.drawPanel(target, 120, panelY, false, 2);
        Object marker = null;
        GameCanvas.menuSprite.select(32);
        Image headerImage = GameCanvas.menuSprite.image;
        target.drawImage(GameCanvas.menuSprite.image, 120, panelY = 125, 17);
        GameCanvas.wordSprite.select(4);
        GameCanvas.drawAligned(target, GameCanvas.wordSprite.image, 120, panelY + (headerImage.getHeight() / 2 - 12), 0, titleRow * 24, 119, 24, 17);
        headerImage.getHeight();
        GameCanvas.menuSprite.select(8).getHeight();
        GameCanvas.menuSprite.select(8).getHeight();
        int i = 0;
        while (i < 6) {
            GameCanvas.menuSprite.select(8, (byte)17);
            target.drawImage(GameCanvas.menuSprite.image, 120, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 2, 17);
            GameCanvas.wordSprite.select(5);
            target.drawImage(GameCanvas.wordSprite.image, 120, 126 + headerImage.getHeight() + 1, 17);
            if (i > 0) {
                if (screen.chosenSlot == i - 1) {
                    // Blink the highlighted row for a short while
                    if (screen.animTick2 % 2 == 1) {
                        GameCanvas.menuSprite.select(8);
                    } else {
                        GameCanvas.menuSprite.select(8, (byte)17);
                    }
                    if (screen.animTick2 > 20) {
                        GameCanvas.menuSprite.select(8);
                    }
                    screen.animTick2++;
                    target.drawImage(GameCanvas.menuSprite.image, 120, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 3, 17);
                }
                screen.hud.drawNumber(i, 75, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.image.getHeight() + 1) + 2, -1);
                screen.hud.drawNumber(BoardScreen.fullBoard[levelIndex][i - 1], 165, 126 + headerImage.getHeight() + i * (GameCanvas.menuSprite.select(8).getHeight() + 1) + 3, -1);
                target.setClip(0, 0, 240, 320);
            }
            ++i;
        }
        screen.hud.layout(0, 320);
        switch (Device.savedKey) {
            case -6: 
            case -5: 
            case 53: {
                Device.playMusic(GameCanvas.coverSound);
                this.hud.animPhase = 0;
                this.animTick2 = 0;
                this.chainStep = 0;
                this.animTicks = 0;
                this.aiScore = 0;
                this.lastGain = 0;
                GameCanvas.requestScene(10);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void loadBackground() {
        try {
            switch (this.lastIndex) {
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
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private boolean inGrid(int row, int col) {
        int[][] grid = this.board.grid;
        return grid != null && row >= 0 && row < grid.length && grid[row] != null && col >= 0 && col < grid[row].length;
    }

    // Handles a message made of "key.value" entries.
    public final void processScript(String str) {
        System.out.println(new StringBuffer().append(str).append("=decompositionstr").toString());
        String[] entries = this.boardState.splitEntries(str);
        int i = 0;
        while (i < entries.length) {
            String key = entries[i].substring(0, entries[i].indexOf("."));
            String value = entries[i].substring(entries[i].indexOf(".") + 1, entries[i].length());
            if (key.equals("a")) {
                System.out.println(new StringBuffer().append(this.hud.message).append("=shuju").toString());
                this.hud.dataReady = true;
            }
            if (key.equals("f")) {
                this.boardState.parseGrid(value);
                this.board.grid = this.boardState.grid;
                this.requestState(7);
                System.out.println(new StringBuffer().append(value).append("=ostrFFF").toString());
            } else if (key.equals("d")) {
                this.boardState.parseGrid(value);
                this.board.grid = this.boardState.grid;
            } else if (key.equals("p")) {
                this.boardState.parseMark(value, 1);
                if (!this.inGrid(this.boardState.markRow, this.boardState.markCol)) {
                    // ignore marks that lie outside the board
                } else if (this.autoMode) {
                    if (this.board.grid[this.boardState.markRow][this.boardState.markCol] < 0) {
                        this.dirty = true;
                        this.eraseLine(this.board.grid[this.boardState.markRow][this.boardState.markCol], this.boardState.markRow, this.boardState.markCol, true);
                    } else {
                        this.aiSelectCell(this.boardState.markRow, this.boardState.markCol);
                    }
                } else {
                    this.aiSelectCell(this.boardState.markRow, this.boardState.markCol);
                }
            } else if (key.equals("rp")) {
                this.boardState.parseMark(value, 1);
                this.firstRow = this.boardState.markRow;
                this.firstCol = this.boardState.markCol;
                this.blinking = true;
            } else if (key.equals("rpc")) {
                this.boardState.parseMark(value, 1);
                this.secondRow = this.boardState.markRow;
                this.secondCol = this.boardState.markCol;
                if (this.secondRow != -1 && this.secondCol != -1 && this.inGrid(this.secondRow, this.secondCol)) {
                    this.tryLink();
                }
            } else if (key.equals("b")) {
                this.boardState.parseExtra(value);
                System.out.println(new StringBuffer().append(this.boardState.extra).append("=sss").toString());
                switch (this.boardState.extra) {
                    case 0: {
                        this.requestState(51);
                        break;
                    }
                    case 1: {
                        this.requestState(62);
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
                this.boardState.parseBombs(value);
                this.pathLength2 = this.boardState.bombCount;
                this.moveRows = this.boardState.bombRows;
                this.colCache = this.boardState.bombCols;
            } else if (key.equals("m")) {
                this.boardState.parseSize(value);
                this.aiCurX = this.boardState.sizeX;
                this.aiCurY = this.boardState.sizeY;
            } else if (key.equals("re")) {
                if (value.equals("w")) {
                    this.requestState(5);
                } else if (value.equals("l")) {
                    this.loadImages();
                    this.requestState(4);
                }
            } else if (key.equals("t")) {
                this.boardState.parseCoords(value);
                this.eraseLine(this.boardState.cellValue, this.boardState.cellRow, this.boardState.cellCol, false);
                this.backupGrid = this.boardState.grid;
            } else if (key.equals("s")) {
                this.boardState.parseLevel(value);
                this.aiScore = this.boardState.level;
                System.out.println(new StringBuffer().append(this.aiScore).append("=AIscore").toString());
            } else if (key.equals("cs")) {
                this.boardState.parseLevel(value);
                this.chainStep = this.boardState.level;
            } else if (key.equals("cl")) {
                this.commandCode = 6;
                this.requestState(10);
            } else if (key.equals("w")) {
                String temp = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(this.board.grid), 0);
                GameCanvas.sender.send(temp);
                this.requestState(7);
            } else if (key.equals("pass")) {
                String temp = BoardCodec.buildTypedEntry("", BoardCodec.gridToString(this.board.grid), 0);
                GameCanvas.sender.send(temp);
            }
            ++i;
        }
    }

}
