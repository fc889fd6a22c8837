/*
 * Draws one frame of a tile-linking board screen as a state machine keyed on the state field. Each
 * render call paints the layers for the current state and often calls requestState for the next
 * frame, so states 7, 51, STATE_LINK_ERROR and STATE_PAUSE last one frame each. The board is held
 * in a grid padded by a one-cell border, with interior cells at indices 1..rows and 1..boardRows.
 * Two cursors are drawn over it: the shared static anchor, which stepToward can move, and the
 * aiCur pair. render also handles a trial cut-off, a delayed music start, end-of-game overlays
 * that can submit a score, and resends while mode 12 waits for data.
 */
package app.bluetooth2;

import app.game.GameEngine;
import app.game.SoundPlayer;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import app.imagekit.ImageAlpha;
import app.resource.ResourceLoader;
import app.sprite.Sprites;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen {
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
  private static final int STATE_PLAY_GOOD = 52;
  private static final int STATE_NEWHI = 31;
  private static final int STATE_HI = 32;
  private static final int STATE_ADD_ROW1 = 61;
  private static final int STATE_ADD_COL1 = 71;
  private static final int STATE_ADD_ERROR = 62;
  private static final int STATE_CONNECT_ERROR = 73;
  private static final int STATE_LINK_ERROR = 74;
  private static final int STATE_PAUSE = 90;
  private static final int STATE_HURRY = 49;
  private static final int STATE_GOLD = 60;
  private static final int STATE_RIGHT = 75;
  private static final int STATE_PAYMENT_SENT=70;
  public int state;
  private static final int STATE_BORDER = 2;
  private static final int STATE_SELECT_ROW = 3;

  /**
   * Interior column count of the board; loops over grid, frameData and cellX/cellY add 1 to skip
   * the border.
   */
  private static int boardRows = 0;

  /**
   * Interior row count of the board; copyMap copies rows + 2 lines to include both border rows.
   */
  private static int rows = 0;
  public static ResourceLoader controller;
  private GameCanvas canvas;
  private long startTime = 0, lastTime = 0;
  private static int[][] boardSnapshot = null;
  /**
   * First and second selected cells for the local player, passed to drawLink in state 51 and to
   * drawEffect in STATE_PLAY_GOOD.
   */
  private int firstRow = -1;
  private int firstCol = -1;
  private int secondRow = -1;
  private int secondCol = -1;
  /**
   * These three values are passed, in this order, as the last three arguments to drawLink in state
   * 51.
   */
  private int cursorKey = -1;
  private int endCode = -1;
  private int focusIndex = -1;
  /**
   * Receives a copy of board.grid from copyMap and must be at least (rows + 2) by (boardRows + 2).
   */
  private int[][] frameData = null;
  private int cycleCount = 2;
  public static boolean soundEnabled = true;
  private boolean isBusy = false;
  private boolean finished = false;
  private long lastTime2 = 0;
  private long deadline = 0;
  public boolean visible = true;
  private int lastKey = -1;
  private boolean atListEnd;
  private boolean active3 = true;
  public static boolean paused = false;
  private int frameCounter = 0;
  private FlowBoard board = null;
  /**
   * Cell position of the main cursor; it is static, so every instance shares it, and stepToward
   * moves it one cell at a time.
   */
  private static int anchorY = 0;
  private static int anchorX = 0;
  public static Image bgImage;
  public static Graphics screenGraphics;
  public static int screenWidth = 0;
  public static int screenHeight = 0;
  private int boardX = 0;
  private int boardY = 0;
  public int focusIndex3 = -1;
  private boolean inputLocked = false;
  /**
   * Cell position of the second cursor, which drawFrame and STATE_ADD_ERROR draw with drawAiAnim
   * in modes 21 and 12.
   */
  private int aiCurX = 0;
  private int aiCurY = 0;
  /**
   * Cells and codes of the second side's move, used by STATE_LINK_ERROR and STATE_CONNECT_ERROR in
   * place of the local selection.
   */
  private int aiFirstRow = -1;
  private int aiFirstCol = -1;
  private int aiSecondRow = -1;
  private int aiSecondCol = -1;
  private int aiFirstCode = -1;
  private int aiSecondCode = -1;
  private int aiLinkType = -1;
  private Image cellImage = null,highlightImage,frameImage;
  Image backgroundImage =null;
  /**
   * Pixel centres of each padded grid cell, read by the STATE_ADD_ROW1 and STATE_ADD_COL1 overlay.
   */
  private int[][] cellX = null;
  private int[][] cellY = null;
  public Image backgroundImage2 = null;
  int lastIndex=-1;
  /**
   * Frame count of the STATE_ADD_ERROR blink, from 0 to 10; blinkState flips on odd counts, so it
   * flips five times before the state ends.
   */
  private int blinkCounter=0;
  private boolean blinkState=false;
  private int animStep2=0;
  /**
   * Rectangle cleared to -1 on all sides when the STATE_ADD_ERROR blink ends.
   */
  private int hitX=-1;
  private int hitY=-1;
  private int hitW=-1;
  private int hitH=-1;
  public static int[][] fullBoard;
  public int commandCode;
  /**
   * Overlay timers shared by states 4, 5 and 9: dropCount / 2 selects the animation phase,
   * dropTimer is the sprite's y position, dropDelay counts the bounce steps and introFrame picks
   * the animation frame.
   */
  private int dropCount, dropDelay, dropTimer,  introFrame;
  private boolean introDone;
  public boolean autoMode;
  private boolean dataLoaded;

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
    switch (canvas.tipStep) {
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
    // In mode 12 autoMode swaps which animation marks the shared anchor and which marks the second
    // cursor; in mode 21 both cursors are drawn, with the anchor on top; in other modes only the
    // anchor is drawn.
    if (GameCanvas.mode == 12) {
      if (this.autoMode) {
        drawSelectAnim(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
        drawAiAnim(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
      } else {
        drawAiAnim(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
        drawSelectAnim(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
      }
    } else {
      if (GameCanvas.mode == 21) {
        drawAiAnim(g, this.aiCurY, this.aiCurX, this.boardX, this.boardY);
      }
      drawSelectAnim(g, this.anchorY, this.anchorX, this.boardX, this.boardY);
    }
  }

  /**
   * Copies the padded grid, border included, cell by cell into frameData, so later changes to
   * board.grid do not reach the copy.
   */
  private void copyMap() {
    for (int i = 0; i < rows + 2; i++) {
      for (int j = 0; j < boardRows + 2; j++) {
        frameData[i][j] = board.grid[i][j];
      }
    }
  }

  /**
   * Paints the current state, then always finishes with canvas.drawFrame. The only exception is
   * the trial cut-off, which returns early.
   */
  public final void render(Graphics g) {
    if (!GameCanvas.fullUnlocked && GameCanvas.mode == 10 &&( canvas.tipStep>17 ||canvas.tipStep<13)&&
        state == STATE_PLAY) {
      // frameCounter is also incremented in drawFrame during play, so it can rise by two per
      // frame. Testing both 2000 and 2001 catches the limit whatever its parity.
      frameCounter++;
      if ((frameCounter == 2000) || (frameCounter == 2001)) {
        requestState(STATE_TITTLE);
        GameCanvas.payStage = 1;
        System.out.println("连连俄罗斯试玩结束，弹出计费点！！！");
        paused = false;
        return;
      }
    }
    if (!finished) {
      // The test uses lastTime from the previous frame, because lastTime is only refreshed in the
      // else branch. Once the gap passes 6000 ms, lastIndex 0 to 3 picks track bg1 to bg4 and sets
      // bgIndex to lastIndex + 1. Any other index starts no music but still sets finished, so this
      // runs once.
      if (lastTime - startTime > 6 * 1000) {
        finished = true;
        lastTime = 0;
        startTime = 0L;
        try {
          switch (lastIndex) {
            case 0:
              GameEngine.playMusic( new SoundPlayer("bg1"));
              canvas.bgIndex = 1;
              break;
            case 1:
              GameEngine.playMusic( new SoundPlayer("bg2"));
              canvas.bgIndex = 2;
              break;
            case 2:
              GameEngine.playMusic( new SoundPlayer("bg3"));
              canvas.bgIndex = 3;
              break;
            case 3:
              GameEngine.playMusic( new SoundPlayer("bg4"));
              canvas.bgIndex = 4;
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
        paintLevel(g);
        break;
      // End-of-game overlay for modes 9, 21 and 12, painted over a dimmed board. dropCount / 2
      // gives the phases: phase 0 lasts two frames while dropCount goes 0, 1, 2; phase 1 drops the
      // sprite; phase 2 plays introFrame up to 13; phase 3 alternates frames 12 and 13 every other
      // frame.
      case 4:
      {
        Graphics gr = g;
        BoardScreen bx = this;
        if ((GameCanvas.mode == 9) || (GameCanvas.mode == 21) ||
            (GameCanvas.mode == 12)) {
          int scrW = BoardScreen.screenWidth;
          int scrH = BoardScreen.screenHeight;
          int tmpW = scrW;
          Graphics gg = gr;
          BoardScreen bb = bx;
          bx.paintLevel(gg);
          GameCanvas.fillTiled(0, 0, tmpW, scrH, 0x000000, 70);
          gg.setClip(0, 0, tmpW, scrH);
          if (!bb.introDone) {
            ImageAlpha.applyAlpha(GameCanvas.anotherSprite.selectFrame(0x0d), 0x1e);
            gg.drawImage(bb.cellImage, tmpW / 2, 0, 17);
            gg.drawImage(bb.highlightImage, tmpW / 2, 0xbf, 3);
            if (bb.dropCount / 2 > 0) {
              gg.drawImage(bb.frameImage, BoardScreen.screenWidth / 2, 0xbf, 3);
              bb.canvas.animation.setFrame(40 + bb.introFrame);
              bb.canvas.animation.paint(BoardScreen.screenWidth / 2 - bb.canvas.animation.getAnchorX(), bb.dropTimer - bb.canvas.animation.getAnchorY(), 0);
            }
            switch (bb.dropCount / 2) {
              case 0:
                bb.dropCount++;
                break;
              case 1:
                // With a screenHeight of 320 the sprite falls 106 pixels per frame. Once it
                // reaches 166, dropDelay 0 to 4 sets the y to 168, 164, 168, 164 and then 166, a
                // short bounce. The last step adds 2 to dropCount to enter phase 2.
                bb.dropTimer += BoardScreen.screenHeight / 3;
                if (bb.dropTimer >= 166) {
                  switch (bb.dropDelay) {
                    case 0:
                      bb.dropTimer = 168;
                      break;
                    case 1:
                      bb.dropTimer = 164;
                      break;
                    case 2:
                      bb.dropTimer = 168;
                      break;
                    case 3:
                      bb.dropTimer = 164;
                      break;
                    case 4:
                      bb.dropTimer = 166;
                      bb.dropCount += 2;
                      bb.dropDelay = 0;
                      break;
                  }
                  // This runs after case 4 has reset dropDelay to 0, so the bounce leaves
                  // dropDelay at 1.
                  bb.dropDelay++;
                }
                break;
              case 2:
                bb.introFrame++;
                if (bb.introFrame >= 13) {
                  bb.dropCount += 2;
                }
                break;
              case 3:
                if (bb.dropDelay % 2 == 1) {
                  if (bb.introFrame == 13) {
                    bb.introFrame = 12;
                  } else {
                    bb.introFrame = 13;
                  }
                }
                bb.dropDelay++;
                break;
            }
          }
          if (bb.introDone) {
            Sprites.effects.selectFrame(0x6e);
            gg.drawImage(Sprites.effects.currentImage, BoardScreen.screenWidth / 2, bb.dropTimer, 3);
            // Once introDone is set, this path drops a single image from y = -20 by 20 pixels per
            // frame and holds it at mid-screen.
            switch (bb.dropCount / 2) {
              case 0:
                bb.dropTimer = -20;
                bb.dropCount++;
                break;
              case 1:
                bb.dropTimer += 20;
                if (bb.dropTimer >= BoardScreen.screenHeight / 2) {
                  bb.dropTimer = BoardScreen.screenHeight / 2;
                }
                break;
            }
          }
          bb.drawTitle(gg, BoardScreen.screenWidth - 48, BoardScreen.screenHeight);
          // The keys -5, -6 and 53 end the overlay. In mode 21, with the SDK ready and a positive
          // endless score, only the score is submitted and the state does not change. Otherwise
          // the game is reset, the cover music and background 0 are restored, the mode 12 session
          // is closed, and the title scene is requested.
          switch (GameEngine.savedKey) {
            default:
              break;
            case -5:
            case -6:
            case 53:
              System.out.println("提示上传积分：" +
                  GameCanvas.endlessScore);
              if ((GameCanvas.sdkReady) &&
                  (GameCanvas.endlessScore > 0) &&
                  (GameCanvas.mode == 21)) {
                bb.canvas.platform.submitScore(GameCanvas.endlessScore);
              } else {
                bb.resetGame();
                GameEngine.playMusic(GameCanvas.coverSound);
                bb.canvas.bgIndex = 0;
                bb.requestState(STATE_PLAY);
                bb.commandCode = 2;
                if (GameCanvas.mode == 12) {
                  GameCanvas.session.close();
                }
                GameCanvas.requestScene(STATE_TITTLE);
              }
              break;

          }
        }
        // In mode 10 this state does not show the overlay; it unlocks input and shows the
        // selection list.
        if (GameCanvas.mode == 10) {
          bx.inputLocked = false;
          bx.drawSelectionList(gr);
        }
        break;
      }
      // Same flow as state 4 but with other sprite frames: the animation starts at frame 56 and
      // finally alternates frames 7 and 8. There is no mode 10 branch.
      case 5: {
        Graphics xx = g;
        BoardScreen bb = this;
        if ((GameCanvas.mode == 9) || (GameCanvas.mode == 21) ||
            (GameCanvas.mode == 12)) {
          int xxx = BoardScreen.screenWidth;
          Graphics gx = xx;
          BoardScreen bbb = bb;
          bb.paintLevel(gx);
          GameCanvas.fillTiled(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight, 0x000000, 70);
          gx.setClip(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight);
          if (!bbb.introDone) {
            gx.drawImage(ImageAlpha.applyAlpha(GameCanvas.anotherSprite.
                selectFrame(0x0d), 0x1e), xxx / 2, 0,
                17);
            GameCanvas.anotherSprite.selectFrame(0);
            gx.drawImage(GameCanvas.anotherSprite.currentImage, xxx / 2, 0xbf,
                3);
            if (bbb.dropCount / 2 > 0) {
              Sprites.effects.prepareFrame(0x6b, (byte) -1, 20);
              gx.drawImage(Sprites.effects.currentImage, BoardScreen.screenWidth / 2, 0xbf, 3);
              bbb.canvas.animation.setFrame(56 + bbb.introFrame);
              bbb.canvas.animation.paint(BoardScreen.screenWidth / 2 - bbb.canvas.animation.getAnchorX(), bbb.dropTimer - bbb.canvas.animation.getAnchorY(), 0);
            }
            switch (bbb.dropCount / 2) {
              case 0:
                bbb.dropCount++;
                break;
              case 1:
                bbb.dropTimer += BoardScreen.screenHeight / 3;
                if (bbb.dropTimer >= 166) {
                  switch (bbb.dropDelay) {
                    case 0:
                      bbb.dropTimer = 168;
                      break;
                    case 1:
                      bbb.dropTimer = 164;
                      break;
                    case 2:
                      bbb.dropTimer = 168;
                      break;
                    case 3:
                      bbb.dropTimer = 164;
                      break;
                    case 4:
                      bbb.dropTimer = 166;
                      bbb.dropCount += 2;
                      bbb.dropDelay = 0;
                      break;
                  }
                  bbb.dropDelay++;
                }
                break;
              case 2:
                bbb.introFrame++;
                if (bbb.introFrame >= 8) {
                  bbb.dropCount += 2;
                }
                break;
              case 3:
                if (bbb.dropDelay % 2 == 1) {
                  if (bbb.introFrame == 8) {
                    bbb.introFrame = 7;
                  } else {
                    bbb.introFrame = 8;
                  }
                }
                bbb.dropDelay++;
                break;
            }
          }
          if (bbb.introDone) {
            Sprites.effects.selectFrame(0x69);
            gx.drawImage(Sprites.effects.currentImage, BoardScreen.screenWidth / 2, bbb.dropTimer, 3);
            switch (bbb.dropCount / 2) {
              case 0:
                bbb.dropTimer = -20;
                bbb.dropCount++;
                break;
              case 1:
                bbb.dropTimer += 20;
                if (bbb.dropTimer >= BoardScreen.screenHeight / 2) {
                  bbb.dropTimer = BoardScreen.screenHeight / 2;
                }
                break;
            }
          }
          bbb.drawTitle(gx, BoardScreen.screenWidth - 48, BoardScreen.screenHeight);
          switch (GameEngine.savedKey) {
            default:
              break;
            case -5:
            case -6:
            case 53:
              System.out.println("提示上传积分：" +
                  GameCanvas.endlessScore);
              if ((GameCanvas.sdkReady) &&
                  (GameCanvas.endlessScore > 0) &&
                  (GameCanvas.mode == 21)) {
                bbb.canvas.platform.submitScore(GameCanvas.endlessScore);
              } else {
                bbb.resetGame();
                bbb.requestState(STATE_PLAY);
                bbb.commandCode = 2;
                if (GameCanvas.mode == 12) {
                  GameCanvas.session.close();
                }
                GameEngine.playMusic(GameCanvas.coverSound);
                bbb.canvas.bgIndex = 0;
                GameCanvas.requestScene(STATE_TITTLE);
              }
              break;
          }
        }
        break;
      }
      case 6:
        paintScreen(g, soundEnabled);
        break;
      case 7:
        // Drawing this frame outside autoMode marks the data as loaded. That stops the mode 12
        // transfer title and the resend check at the end of render, and play resumes on the next
        // frame.
        if (!autoMode) {
          dataLoaded = true;
        }
        paintLevel(g);
        paintBoard(g);
        drawFrame(g);
        requestState(STATE_PLAY);
        break;
      case 8:
        paintLevel(g);
        break;
      case 9:{
        // The overlay is painted only while dropCount is 0, and dropCount then counts the frames.
        // Key -7 plays the link sound, clears the counter so the next visit paints again, and
        // returns to play.
        if (dropCount == 0) {
          Graphics xx = g;
          BoardScreen bb = this;
          // With sound enabled the overlay uses a fixed 240 by 320 area centred at (120, 160);
          // otherwise it uses the real screen size and clip.
          if (bb.soundEnabled) {
            GameCanvas.fillTiled(0, 0, 240, 320, 0xffffff, 70);
            GameCanvas.otherSprite.selectFrame(8);
            xx.drawImage(GameCanvas.otherSprite.currentImage, 120, 160, 3);
          } else {
            GameCanvas.fillTiled(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight, 0xffffff, 70);
            xx.setClip(0, 0, BoardScreen.screenWidth, BoardScreen.screenHeight);
            GameCanvas.otherSprite.selectFrame(8);
            xx.drawImage(GameCanvas.otherSprite.currentImage, BoardScreen.screenWidth / 2, BoardScreen.screenHeight / 2, 3);
          }
        }
        dropCount++;
        switch (GameEngine.savedKey) {
          default:
            break;
          case -7:
            GameEngine.playSound(GameCanvas.linkSound, false);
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
          paintScreen(g, soundEnabled);
        } else {
          paintLevel(g);
          paintBoard(g);
          drawFrame(g);
        }
        drawGuide(g);
        break;
      case STATE_TITTLE:
      case STATE_MENU:
      case STATE_LEVEL_MENU:
      case STATE_GLOBAL_MENU:
      case STATE_SETTING:
      case STATE_HELP:
        // Screen type 6 keeps the live board, cursors and mode 10 indicators under the menu.
        if (GameCanvas.screenType == 6) {
          paintLevel(g);
          paintBoard(g);
          drawFrame(g);
          if (GameCanvas.mode == 10) {
            canvas.drawStarTop(48, 300);
            canvas.drawHintIcon(240, 300);
          }
        }
        drawMenu(g);
        break;
      case STATE_NEWHI:
        canvas.platform.showNewRecord(GameEngine.inputEvent);
        break;
      case STATE_HI:
        canvas.platform.showRecords(GameEngine.inputEvent);
        break;
      case STATE_HURRY:
      case STATE_GOLD:
      case STATE_PAYMENT_SENT:
        paintLevel(g);
        break;
      case STATE_PLAY:
        paintLevel(g);
        paintBoard(g);
        drawFrame(g);
        if (GameCanvas.mode == 10) {
          canvas.drawStarTop(48, 300);
          canvas.drawHintIcon(240, 300);
        }
        // Because && binds tighter than ||, tip step 13 in mode 10 enters the guide on its own,
        // while tip step 3 also needs trialFree and mode 9.
        if (GameCanvas.trialFree && (GameCanvas.mode == 9) &&
            (this.canvas.tipStep == 3) ||
            (GameCanvas.mode == 10) && (this.canvas.tipStep == 13)) {
          this.commandCode = 3;
          requestState(10);
        }
        // visible is cleared at once, so mode 9 shows this guide and calls saveChannels only on
        // the first play frame after visible is true.
        if ((this.visible) && (GameCanvas.mode == 9)) {
          this.commandCode = 3;
          requestState(10);
          this.visible = false;
          saveChannels();
        }
        break;
      // Draws the link line for the local selection for exactly one frame, then hands over to
      // STATE_PLAY_GOOD, which draws the removal effect for the same two cells.
      case 51:
        paintLevel(g);
        drawLink(g, this.firstRow, this.firstCol, this.secondRow,
            this.secondCol, this.cursorKey, this.focusIndex,
            this.endCode);
        paintBoard(g);
        drawFrame(g);
        if (GameCanvas.mode == 10) {
          canvas.drawStarTop(48, 300);
          canvas.drawHintIcon(240, 300);
        }
        requestState(STATE_PLAY_GOOD);
        break;
      case STATE_PLAY_GOOD:
        paintLevel(g);
        paintBoard(g);
        drawFrame(g);
        drawEffect(g, this.firstRow, this.firstCol, this.secondRow,
            this.secondCol);
        if (GameCanvas.mode == 10) {
          canvas.drawStarTop(48, 300);
          canvas.drawHintIcon(240, 300);
        }
        break;
      case STATE_ADD_COL1:
      case STATE_ADD_ROW1: {
        paintLevel(g);
        paintBoard(g);
        drawFrame(g);
        Graphics tmp = g;
        BoardScreen bx = this;
        // Frames 0 to 3 and 8 to 11 use frame 0x13 and frames 4 to 7 use frame 14. At count 12 the
        // state returns to play and the count resets, so the flash lasts twelve frames.
        switch (bx.animStep2 / 4) {
          case 0: {
            GameCanvas.anotherSprite.selectFrame(0x13);
            bx.animStep2++;
            break;
          }
          case 1: {
            GameCanvas.anotherSprite.selectFrame(14);
            bx.animStep2++;
            break;
          }
          case 2: {
            GameCanvas.anotherSprite.selectFrame(0x13);
            bx.animStep2++;
            break;
          }
          case 3:
            bx.requestState(STATE_PLAY);
            bx.animStep2 = 0;
            break;
        }
        // The chosen frame is drawn over every non-empty interior cell, offset by one to skip the
        // grid border.
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < boardRows; col++) {
            if (bx.board.grid[row + 1][col + 1] != 0) {
              tmp.drawImage(GameCanvas.anotherSprite.currentImage,
                  bx.cellX[row + 1][col + 1],
                  bx.cellY[row + 1][col + 1], 3);
            }
          }
        }
        break;
      }
      case STATE_ADD_ERROR:{
        paintLevel(g);
        // isBusy is read when the state starts. After the blink it decides the next state:
        // STATE_LINK_ERROR shows the second side's link, and 51 shows the local one.
        boolean tmp=isBusy;
        Graphics gr=g;
        BoardScreen bx=this;
        bx.paintBoard(gr);
        if(GameCanvas.mode==21) bx.drawAiAnim(gr, aiCurY, aiCurX, boardX, boardY);
        bx.drawSelectAnim(gr, anchorY, anchorX, boardX, boardY);
        if(bx.blinkCounter<10){
          bx.blinkCounter++;
          if(bx.blinkCounter%2==1) bx.blinkState=!bx.blinkState;
        }else if(bx.blinkCounter==10){
          bx.hitX=-1;
          bx.hitY=-1;
          bx.hitW=-1;
          bx.hitH=-1;
          bx.blinkCounter=0;
          if(tmp){
            bx.requestState(STATE_LINK_ERROR);
          }else{
            bx.requestState(51);
          }
        }
        if(GameCanvas.mode==10){
          bx.canvas.drawStarTop(48,300);
          bx.canvas.drawHintIcon(240,300);
        }
        break;
      }
      case STATE_CONNECT_ERROR:
        paintLevel(g);
        paintBoard(g);
        drawFrame(g);
        drawEffect(g, aiFirstRow, aiFirstCol, aiSecondRow, aiSecondCol);
        if (GameCanvas.mode == 10) {
          canvas.drawStarTop(48, 300);
          canvas.drawHintIcon(240, 300);
        }
        break;
      // Like state 51 but for the second side's move: its link is drawn for one frame, then
      // STATE_CONNECT_ERROR draws its removal effect.
      case STATE_LINK_ERROR:
        paintLevel(g);
        drawLink(g, aiFirstRow, aiFirstCol, aiSecondRow, aiSecondCol,
            aiFirstCode, aiLinkType, aiSecondCode);
        paintBoard(g);
        drawFrame(g);
        requestState(STATE_CONNECT_ERROR);
        break;
      case STATE_RIGHT:
        paintLevel(g);
        break;
      // Paints the level for one frame, then moves to state 51, which redraws the stored local
      // link.
      case STATE_PAUSE:
        paintLevel(g);
        requestState(51);
        break;
    }
    // In mode 12 without autoMode, this waits for the other side's data. The first frame records
    // the start time, and the transfer title stays up until state 7 sets dataLoaded.
    if ((!this.autoMode) && (GameCanvas.mode == 12)) {
      Graphics xx = g;
      BoardScreen bb = this;
      if (!dataLoaded) {
        bb.canvas.drawTitle("数据传输中", xx);
      }
      if (bb.lastTime2 == 0L) {
        bb.lastTime2 = System.currentTimeMillis();
      } else if (!bb.dataLoaded) {
        bb.deadline = System.currentTimeMillis();
        // Resend after three seconds without an answer.
        if (bb.deadline - bb.lastTime2 > 3000L) {
          String tmp3 = "";
          // Message type 17 is built through BoardCodec and sent on the shared session.
          String mm2 = BoardCodec.buildTypedEntry(tmp3, tmp3, 17);
          GameCanvas.session.send(mm2);
        }
      }
    }
    // The canvas frame is drawn last, on top of every state, using the last key code.
    canvas.drawFrame(g, lastKey);
  }

}
