/*
 * Draws and drives two modal overlays from one shared object: a confirmation/tip dialog whose
 * behaviour is chosen by commandCode, and a result panel whose behaviour is chosen by
 * bossHitTimer. Each draw call also reads Engine.savedKey and reacts to it in the same pass, so
 * drawing and input handling happen together once per frame. Both overlays read and advance the
 * line-paging state kept on the GameCanvas hud (textScroll, textLength, textPanel, tipStep) and
 * request scene or state changes on GameCanvas. Layout is a fixed 240x320 portrait frame in mode
 * 10 or when not paused, and otherwise follows screenWidth/screenHeight.
 */
package app.bluetooth2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.core.Engine;
import app.game.SoundPlayer;
import app.game.res.ResourceLoader;
import app.game.util.StringUtil;

// Draws the confirm, tip and result dialogs and handles their keys.
public final class BoardScreen {
    /**
     * State code for drawResultPanel: 20, 22, 24 and 25 show a two-choice panel, 23 shows a single
     * choice, 21 shows the animated sending text, and 20 can instead show a single tip image.
     */
    public int bossHitTimer;
    private GameCanvas hud;
    private static int anchorX = 0;
    private static int anchorY = 0;
    public static ResourceLoader controller;
    private long lastTime = 0L;
    private int boardBackground = -1;
    private int lastKey = -1;
    private int screenTransition = 0;
    private int[][] boardGrid = null;
    private boolean boardTaken = false;
    public int selectedIndex = 0;
    private long bossHpLast = 0L;
    private long elapsedTime = 0L;
    public boolean visible = true;
    private boolean active2 = true;
    private int lastScene = -1;
    /**
     * Frame counter for the blinking arrow and blinking menu image; the tip panel masks it to
     * 0..7, while the other branch only uses it modulo 4.
     */
    private int animFrame = 0;
    /**
     * Set when a tip's text already fits on its last two-line page, and cleared when the player
     * pages forward.
     */
    private boolean lastPageShown;
    /**
     * Gates moving past a tip page; set after hud.showTip during the first steps, and cleared at
     * tip steps 5, 8, 9, 10 and 11 when their text fits in one page.
     */
    boolean canAdvance;
    /**
     * Lets the scene-6, coin_cnt 1 branch of the result panel go to state 25 only the first time;
     * after that, the same key takes the coin_cnt 1 path.
     */
    private boolean active3 = true;
    /**
     * When true, drawResultPanel lays out against screenWidth/screenHeight instead of the fixed
     * 240x320 frame.
     */
    public static boolean paused = false;
    /**
     * Drives the sending animation; each frame draws dotCounter/2 dots, and the counter wraps
     * after 10, giving 0 to 5 dots.
     */
    private int dotCounter;
    private int frameCounter = 0;
    /**
     * Level and stage handed to enterLevel when the player confirms command 4; the stage is passed
     * as the first argument.
     */
    private static int resumeLevel = 0;
    private static int resumeStage = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public int counter = 0;
    public Image background;
    public static int[][] fullBoard;
    /**
     * Selects the dialog content: -1, 0, 1, 2 and 6 are plain confirmations, and any other value
     * (3 for tips, 4 for resume) uses the paged text layout.
     */
    public int commandCode;

    /**
     * Renders the dialog for the current commandCode and handles the key saved this frame. The key
     * can change the scene, the state, the tip step or the text scroll, and some paths return
     * early so later drawing is skipped.
     */
    private void drawConfirmDialog(Graphics graphics) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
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
            // top edge (Graphics anchor 17 is HCENTER|TOP).
            hud.drawBadge(graphics, dlgX, dlgY, false, 2);
            graphics.setColor(11501077);
            graphics.drawString(msg, dlgX, dlgY + 85, 17);
            drawSoftKeys(graphics, screenWidth - 48, screenHeight);
            switch (Engine.savedKey) {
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
                // The -6, -5 and 53 (KEY_NUM5) keys accept the prompt: commands -1 and 0 quit the
                // engine, 1 and 2 switch to the menu scenes with the cover music, and 6 goes to
                // scene 20.
                case -6:
                case -5:
                case 53:
                    switch (commandCode) {
                        case -1:
                        case 0:
                            Engine.quit();
                            break;
                        case 1:
                            Engine.playMusic(GameCanvas.coverSound);
                            if (GameCanvas.mode != 10) {
                                requestState(50);
                                GameCanvas.requestScene(20);
                            } else {
                                requestState(50);
                                GameCanvas.requestScene(2);
                            }
                            // In mode 12, going back also sends a composed request through the
                            // reporter; the break then falls through to the method's return.
                            if (GameCanvas.mode == 12) {
                                String prefix = "";
                                String request = StringUtil.compose("", "", 16);
                                GameCanvas.reporter.setMessage(request);
                                System.out.println(request + "=str");
                                GameCanvas.reporter.send();
                                break;
                            }
                            return;
                        case 2:
                            {
                                // leaveGame runs before the music and scene changes, so scene 19
                                // is requested only after the current game has been left.
                                leaveGame();
                                Engine.playMusic(GameCanvas.coverSound);
                                int previousMode = GameCanvas.mode;
                                requestState(50);
                                GameCanvas.requestScene(19);
                                if (GameCanvas.mode == 12) {
                                    String prefix = "";
                                    String request = StringUtil.compose("", "", 16);
                                    GameCanvas.reporter.setMessage(request);
                                    System.out.println(request + "=str");
                                    GameCanvas.reporter.send();
                                    break;
                                }
                                return;
                            }
                        case 6:
                            requestState(50);
                            GameCanvas.requestScene(20);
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
        // From tip step 3 onward, tips use a compact two-line panel anchored to the bottom corners
        // (anchor 40 is BOTTOM|RIGHT, 36 is BOTTOM|LEFT); earlier steps use the full centred badge
        // with six lines.
        if (hud.tipStep >= 3) {
            if (GameCanvas.mode == 10) {
                graphics.drawImage(GameCanvas.tipSprite.getFrame(4), 240, 320, 40);
                graphics.drawImage(GameCanvas.tipSprite.getFrame(1), 240, 264, 40);
                textTop = 254;
            } else {
                graphics.drawImage(GameCanvas.tipSprite.getFrame(3), 320, 240, 40);
                graphics.drawImage(GameCanvas.tipSprite.getFrame(0), 0, 240, 36);
                textTop = 174;
            }
            Image img = GameCanvas.tipSprite.getFrame(8);
            Image arrow = GameCanvas.tipSprite.getFrame(9);
            // Blinking "next" arrow in the corner of the tip panel
            if (GameCanvas.mode == 10) {
                // The arrow image holds two frames side by side: width>>1 is one frame, and
                // animFrame>3 selects the right half as the source x, so each half shows for four
                // frames.
                Engine.drawImageClipped(arrow, 235 - (arrow.getWidth() >> 1) - 3, 315 - arrow.getHeight() - 3,
                        (animFrame > 3 ? 1 : 0) * (arrow.getWidth() >> 1), 0, arrow.getWidth() >> 1, arrow.getHeight());
                Engine.graphics.drawImage(img, 235 - (arrow.getWidth() >> 1),
                        315 - arrow.getHeight() - 3 + (animFrame > 3 ? 2 : 0), 20);
                graphics.setClip(0, 0, 240, 320);
            } else {
                Engine.drawImageClipped(arrow, 315 - (arrow.getWidth() >> 1) - 3, 235 - arrow.getHeight() - 3,
                        (animFrame > 3 ? 1 : 0) * (arrow.getWidth() >> 1), 0, arrow.getWidth() >> 1, arrow.getHeight());
                Engine.drawImageClipped(img, 315 - (arrow.getWidth() >> 1), 235 - arrow.getHeight() - 3 + (animFrame > 3 ? 2 : 0), 0, 0,
                        img.getWidth(), img.getHeight());
                graphics.setClip(0, 0, 320, 240);
            }
            // Masking with 7 keeps animFrame in 0..7, so the arrow blink cycle is eight frames
            // long.
            animFrame++;
            animFrame &= 7;
            Engine.font.getHeight();
            int lineY = textTop + 19;
            int lineX = GameCanvas.mode == 10 ? 24 : 85;
            // Only the two lines from textScroll onward are drawn, and drawing stops early at
            // textLength.
            for (int lineIndex = hud.textScroll; lineIndex < hud.textScroll + 2 && lineIndex < hud.textLength; lineIndex++) {
                graphics.setColor(11501077);
                graphics.drawString(hud.textPanel.line(lineIndex), lineX, lineY - 2, 20);
                lineY += 20;
            }
        } else {
            // Before tip step 3, the tip text is shown in the large badge with a progress bar that
            // reflects textScroll against textLength. Only the last argument differs between mode
            // 10 and the other modes.
            hud.drawBadge(graphics, areaWidth / 2, areaHeight / 2 - 85, true, 1);
            textTop = areaHeight / 2 - 85;
            Engine.font.getHeight();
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
                graphics.drawString(hud.textPanel.line(lineIndex), lineX, lineY + 30 - 19 - 2, 20);
                lineY += 20;
            }
        }
        // In the tip branch animFrame is incremented twice per frame, so the menu image, which is
        // hidden when animFrame % 4 == 1, blinks at that rate.
        GameCanvas.menuSprite.getFrame(4);
        animFrame++;
        if (animFrame % 4 != 1) {
            graphics.drawImage(GameCanvas.menuSprite.image, areaWidth / 2, textTop + 170 - 9, 3);
        }
        // Accept keys drive tip progression. The -4/-1/50/54 group and the -3/-2/52/56 group
        // scroll the six-line text up or down, but only before tip step 3.
        switch (Engine.savedKey) {
            case -6:
            case -5:
            case 53:
                switch (commandCode) {
                    case 3:
                        // Page through the current tip, or move on to the next one
                        if (hud.tipStep > 2) {
                            // Pages in steps of two lines. For example, with textLength 5, scrolls
                            // 0 and 2 still have unseen lines, so the page moves; at scroll 4, 4+2
                            // >= 5, so the next press tries to advance tipStep instead.
                            if (hud.textScroll + 2 < hud.textLength) {
                                GameCanvas.playSound(GameCanvas.clickSound, false);
                                hud.textScroll = Engine.nextIndex(hud.textScroll, hud.textLength, false);
                                hud.textScroll = Engine.nextIndex(hud.textScroll, hud.textLength, false);
                                lastPageShown = false;
                            } else if ((canAdvance || hud.tipStep < 5) && (hud.tipStep != 5 & hud.tipStep != 8) && hud.tipStep != 9
                                    && hud.tipStep != 10) {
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
                                requestState(50);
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
                                GameCanvas.levelIndex = 0;
                                initLevel(false);
                                requestState(50);
                                GameCanvas.tipDelay = 99;
                                return;
                            }
                            // Tip texts are indexed from step 3, so step 3 loads tipTexts[0].
                            // Texts from step 13 onward wrap at 190 pixels instead of 210, with
                            // '/' as the break character.
                            hud.textPanel.setText(hud.tipTexts[hud.tipStep - 3]);
                            hud.textPanel.wrap(hud.tipStep >= 13 ? 190 : 210, '/');
                            hud.textLength = hud.textPanel.lineCount;
                            // Only steps 5, 8, 9, 10 and 11 set tipDelay to 99, and they clear
                            // canAdvance when all their text fits on the first page.
                            if (hud.tipStep != 5 && hud.tipStep != 8 && hud.tipStep != 9 && hud.tipStep != 10 && hud.tipStep != 11) {
                                return;
                            }
                            GameCanvas.tipDelay = 99;
                            if (hud.textScroll + 2 >= hud.textLength) {
                                lastPageShown = true;
                                canAdvance = false;
                                return;
                            }
                            return;
                        }
                        // Steps 0 to 2 hand off to hud.showTip with an offset of 8, so step 1
                        // shows tip 9, and then allow advancing again.
                        hud.showTip(8 + hud.tipStep);
                        canAdvance = true;
                        return;
                    // Command 4 resumes play, entering the level saved in resumeStage and
                    // resumeLevel.
                    case 4:
                        requestState(50);
                        enterLevel(resumeStage, resumeLevel);
                        return;
                    default:
                        return;
                }
            case -4:
            case -1:
            case 50:
            case 54:
                if (hud.tipStep < 3) {
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    if (hud.textScroll > 0) {
                        hud.textScroll = Engine.prevIndex(hud.textScroll, hud.textLength, false);
                        return;
                    }
                }
                break;
            case -3:
            case -2:
            case 52:
            case 56:
                if (hud.tipStep < 3) {
                    GameCanvas.playSound(GameCanvas.clickSound, false);
                    // Because this branch only runs below step 3, the ternary always picks 6,
                    // matching the six lines drawn per page.
                    if (hud.textScroll + (hud.tipStep > 2 ? 2 : 6) < hud.textLength) {
                        hud.textScroll = Engine.nextIndex(hud.textScroll, hud.textLength, false);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Renders the panel selected by bossHitTimer and handles its keys in the same call. It can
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
        if (bossHitTimer == 20 && (GameCanvas.boss_coin_cnt == 0 || GameCanvas.coin_cnt == 2)) {
            GameCanvas.tipSprite.getFrame(hud.altFrames ? 8 - GameCanvas.coin_cnt : 5 + GameCanvas.coin_cnt - 1);
            graphics.drawImage(GameCanvas.tipSprite.image, dlgWidth / 2, dlgHeight / 2, 3);
        } else {
            hud.drawBadge(graphics, dlgWidth / 2, dlgHeight / 2 - 85, true, 3);
            // State 25 adds the bottom-right corner image and a progress bar for its five-line
            // text.
            if (bossHitTimer == 25) {
                graphics.drawImage(GameCanvas.tipSprite.getFrame(1), 240, 320, 40);
            }
            int textTop = dlgHeight / 2 - 85 - 15;
            Engine.font.getHeight();
            int lineY = textTop + 19 + 4;
            if (bossHitTimer == 25) {
                if (!paused) {
                    hud.drawProgressBar(graphics, dlgWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 5, false);
                } else {
                    hud.drawProgressBar(graphics, dlgWidth / 2 + 80 - 4, textTop + 85, hud.textScroll, hud.textLength, lineY, 5, true);
                }
            }
            int textLeft = (dlgWidth - 144) / 2 - 20 + 18;
            textLeft -= 10;
            if (bossHitTimer == 21) {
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
            if (bossHitTimer == 20 || bossHitTimer == 22 || bossHitTimer == 23 || bossHitTimer == 25 || bossHitTimer == 24) {
                graphics.drawString(bossHitTimer == 24 ? "\u91cd\u8bd5" : "\u786e\u5b9a", textLeft, dlgHeight / 2 - 85 + 130, 20);
                if (bossHitTimer != 23) {
                    graphics.drawString("\u8fd4\u56de", textLeft + 150, dlgHeight / 2 - 85 + 130, 24);
                }
            }
        }
        // Key code -7 handles states 20, 22, 24 and 25. Both soft-key branches end by restarting
        // music: the cover track in scene 19, otherwise the track named "bg" plus hud.bgAnim.
        switch (Engine.savedKey) {
            case -7:
                switch (bossHitTimer) {
                    case 20:
                    case 22:
                    case 24:
                    case 25:
                        Engine.setSoundOn(true);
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
                            bossHitTimer = 50;
                            GameCanvas.mode = 9;
                            break;
                        }
                        requestState(50);
                        break;
                    default:
                        break;
                }
                if (GameCanvas.currentScene == 19) {
                    Engine.playMusic(GameCanvas.coverSound);
                    return;
                }
                // Any exception while creating or playing the background track is ignored, so the
                // key handling above still takes effect.
                try {
                    String title = "bg" + hud.bgAnim;
                    Engine.playMusic(new SoundPlayer(title));
                    return;
                } catch (Exception ex) {
                    return;
                }
            case -6:
                Engine.setSoundOn(true);
                hud.transitioning = false;
                switch (bossHitTimer) {
                    case 20:
                    case 22:
                    case 24:
                        // When sdkAvailable is set, the panel requests state 32 and sets paused
                        // for non-10 modes in scene 6. Otherwise it enters state 21, the sending
                        // display, and calls hud.handlePayment.
                        if (GameCanvas.sdkAvailable) {
                            requestState(32);
                            paused = GameCanvas.mode != 10 && GameCanvas.currentScene == 6;
                            break;
                        }
                        requestState(21);
                        hud.handlePayment();
                        break;
                    case 23:
                        // State 23 with coin_cnt 1 goes to scene 19 and sets bossHitTimer to -1,
                        // which matches none of the states this panel draws.
                        if (GameCanvas.coin_cnt == 1) {
                            GameCanvas.requestScene(19);
                            bossHitTimer = -1;
                            Engine.setSoundOn(true);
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
                    Engine.playMusic(GameCanvas.coverSound);
                    return;
                }
                try {
                    String title = "bg" + hud.bgAnim;
                    Engine.playMusic(new SoundPlayer(title));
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
                    hud.textScroll = Engine.prevIndex(hud.textScroll, hud.textLength, false);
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
                    hud.textScroll = Engine.nextIndex(hud.textScroll, hud.textLength, false);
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
        GameCanvas.otherSprite.getFrame(34);
        if (value == 0) {
            GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, 0, 0, 8, 11, 16 | 4);
        } else {
            // Digits are drawn right to left
            while (value > 0) {
                // The source x is (value % 10) * 8, since % binds tighter than <<. For 305, the
                // digit 5 is drawn from x offset 40 at x, 0 at x-8, and 3 at x-16.
                GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, (value % 10 << 3), 0, 8, 11, 16 | 4);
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
            GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, 0, 0, 19, 22, 16 | 4);
        } else {
            // Digits are drawn right to left
            while (value > 0) {
                // For 42, the digit 2 comes from source x 38 and is drawn at x, and the digit 4
                // comes from source x 76 and is drawn at x-19.
                GameCanvas.drawAligned(graphics, GameCanvas.otherSprite.image, x, y, (value % 10 * 19), 0, 19, 22, 16 | 4);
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
}
