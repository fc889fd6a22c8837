/*
 * Runs one screen of a tile-matching board game. paintScreen reads the saved key or touch code,
 * moves or activates the pop-up menu, and draws that menu over the current mode's board.
 * updateGame runs after a move. It decides win or loss, updates records, unlocks levels and
 * series, writes save data and requests the next state. updateBoard lays out and draws the board
 * each frame. In mode 10 it also grows the board by rows, and in mode 21 it walks the AI cursor.
 * Board size, the previous grid and the level index are static, so every instance shares them.
 */
package app.bluetooth2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.imagekit.BoardCodec;
import app.imagekit.FlowBoard;
import lib.core.res.ResourceLoader;
import lib.core.system.Device;

public final class BoardScreen {

	public int state;
	private int prevState = -1;
	private int pendingState = -1;
	private GameCanvas hud;
	/**
	 * Board size in cells. Grid arrays are columns+2 by rows+2, with a border ring, so playable
	 * cells sit at indices 1..columns and 1..rows.
	 */
	private static int rows = 0;
	private static int columns = 0;
	/**
	 * Board size before the latest mode-10 growth step, used to copy old cells into the rebuilt
	 * board.
	 */
	private static int prevRows = 0;
	private static int prevColumns = 0;
	public static ResourceLoader res;
	private static int[][] prevGrid = null;
	private static int levelIndex = 0;
	private static int levelVariant = 0;
	private boolean firstRun = true;
	private long startTime = 0L;
	private long lastTime = 0L;

	// 选中格子的列/行及其编码
	private int firstCol = -1;
	private int firstRow = -1;
	/**
	 * Packs the selected cell as column | row << 7. For example, column 3, row 5 gives 3 | 640 =
	 * 643.
	 */
	private int backupCode = -1;
	private int lastKeyBuffer = -1;

	private int pendingDrops = 0;
	private int timerMs = 0;
	private int[][] gridCopy = null;
	private boolean dirty = false;
	private int animCountdown = 2;
	public static boolean soundEnabled = true;
	/**
	 * Frames of growTick between growth steps. With 100, growth fires at ticks 101, 201, 301 and
	 * so on.
	 */
	private int fallDelay = 100;
	private int growTick = 0;
	private int growStep = 1;
	private boolean active2 = false;
	private long lastTime2 = 0L;
	private boolean needsRedraw = true;
	private int lastKey = -1;
	private int animFrame = 0;
	private boolean guideActive;
	boolean guideDone;
	private boolean active3 = true;
	public static boolean bIsPaused = false;
	private int frameCounter = 0;
	private FlowBoard board = null;
	/**
	 * Decremented instead of adding rows once the board is at its maximum height, and never
	 * allowed below 0.
	 */
	private static int anchorY = 0;
	public static Image bgImage;
	public static Graphics bufferGraphics;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	private int boardX = 0;
	private int boardY = 0;
	private boolean busy = false;
	public int focusIndex3 = -1;
	private boolean inputLocked = false;
	private int points = 0;
	private boolean hasSelection = false;
	private int aiScore = 0;

	// AI移动用坐标
	private int aiCurX = 0;
	private int aiCurY = 0;
	/**
	 * The AI acts once every animPeriod ticks. It must be nonzero whenever the mode-21 AI branch
	 * runs, or the modulo throws ArithmeticException.
	 */
	private int animPeriod = 0;
	/**
	 * AI target cells are zero-based, so the grid is read at index+1.
	 */
	private int aiTargetX = -1;
	private int aiTargetY = -1;
	private int aiAltX = -1;
	private int aiAltY = -1;
	private int animTick = 0;

	// AI 用的第一个/第二个选择坐标
	private int aiFirstRow = -1;
	private int aiFirstCol = -1;
	private int aiSecondRow = -1;
	private int aiSecondCol = -1;

	private boolean[][] visited = null;
	private int playerScore = 0;
	private int frameCounter2 = 0;
	private int seed = 0;
	/**
	 * Pixel position of every grid cell, border included. These arrays are reallocated whenever
	 * the board grows.
	 */
	private int[][] cellX = null;
	private int[][] cellY = null;
	public Image backgroundImage2 = null;
	int lastIndex = -1;
	public BoardCodec boardState;
	/**
	 * Negative tile codes for special tiles. The growth step indexes this array with randomInt(0,
	 * 9).
	 */
	private int[] levelOffsets = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
	private int[][] backupGrid = null;
	private int levelCount = 12;
	private int specialCol = 0;
	private int specialRow = 0;
	/**
	 * Drawn from randomInt(0, specialRange). Only a result of 0 or below places a special tile on
	 * the new bottom row.
	 */
	private int specialChance = 0;
	private int specialTile = 0;
	private int specialRange = 0;
	public int rewardCount = 0;
	public Image frameImage;
	private int[][] cellShiftY;
	private int[][] cellShiftX;
	private boolean boardVisible = false;
	/**
	 * Per levelIndex, five scores kept in descending order by the insertion in updateBoard.
	 */
	public static int[][] highScores;
	/**
	 * Stays -1 when the final score does not make the table.
	 */
	private int recordRank;
	/**
	 * Set to 0, 1 or 2 just before state 10 is requested, to tell that state which action was
	 * chosen.
	 */
	public int commandCode;
	private int menuCursor;
	public boolean finished;
	public static int[] levelData;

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
					this.requestState(50);
					break;

				case -6:
				case -5: // OK
				case '5': // number key
					GameCanvas.playSound(GameCanvas.linkSound, false);
					// returnTo selects which menu is showing. Menus 0, 1 and 3 share five actions.
					// Menu 1 also saves tables and resets otherSprite before leaving. Menu 3 adds
					// a sixth item that sends commandCode 0.
					switch (GameCanvas.returnTo) {
						case 0:
							switch (this.menuCursor) {
								case 0:
									this.hud.transitioning = true;
									this.lastKey = 8;
									break;
								case 1:
									this.hud.transitioning = true;
									this.lastKey = 3;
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
									this.lastKey = 8;
									break;
								case 1:
									this.hud.transitioning = true;
									this.lastKey = 3;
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
									this.requestState(50);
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
									this.lastKey = 8;
									break;
								case 1:
									this.hud.transitioning = true;
									this.lastKey = 3;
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
				case '6': // number key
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
				case '4': // number key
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
				case '8': // number key
					this.hud.dropCount = 0;
					GameCanvas.playSound(GameCanvas.clickSound, false);
					// Up and down move the cursor only in mode 10, though the click sound plays in
					// every mode.
					if (GameCanvas.mode == 10) {
						this.menuCursor = Device.nextIndex(this.menuCursor, ScreenLayout.rowCount, true);
					}
					break;

				case -1:
				case '2': // number key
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
				int r = this.menuCursor;
				this.menuCursor = Device.savedKey - 4096;
				if (r == this.menuCursor) {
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
			GameCanvas.fillBackground(0, 0, 240, 320, 0, 70);
			this.hud.drawAnimalWalk(graphics, 120, 45);
			graphics.setClip(0, 0, 240, 320);
			menuListY = 80;
			this.drawTitle(graphics, 0, 320);
			this.drawButton(graphics, 240, 320);
			graphics.drawImage(GameCanvas.tipSprite.getImage(16), 235, 10, 24);
			// animFrame cycles through three phases: image 12 on phase 0, nothing on phase 1 and
			// image 13 on phase 2, so the overlay blinks.
			animFrame++;
			if (animFrame % 3 == 0) {
				graphics.drawImage(GameCanvas.tipSprite.getImage(12), 240, 0, 24);
			} else if (animFrame % 3 == 2) {
				graphics.drawImage(GameCanvas.tipSprite.getImage(13), 240, 0, 24);
			}
			this.drawScore(graphics, GameCanvas.timeLimit, 215, 40);
		} else {
			// The board is redrawn under the menu for modes 9, 12 and 21.
			switch (GameCanvas.mode) {
				case 9:
					this.drawClassicBoard(graphics);
					break;
				case 12:
					this.drawMatchBoard(graphics);
					break;
				case 21:
					this.drawMatchBoard(graphics);
					break;
				default:
					break;
			}
			wid = screenWidth - 48;
			hei = screenHeight;
			GameCanvas.fillBackground(0, 0, screenWidth, screenHeight, 0, 70);
			graphics.setClip(0, 0, wid + 48, hei);
			menuListY = 40;
			this.hud.drawAnimalWalk(graphics, wid / 2 + 75 + 30, 120);
			this.drawTitle(graphics, screenWidth - 48, screenHeight);
			this.drawButton(graphics, screenWidth, 20);

			// Mode 12 shows no tip image and no time display.
			if (GameCanvas.mode != 12) {
				graphics.drawImage(GameCanvas.tipSprite.getImage(16), 1, 233, 36);
				animFrame++;

				if (animFrame % 3 == 0) {
					graphics.drawImage(GameCanvas.tipSprite.getImage(12), 0, 240, 36);
				} else if (animFrame % 3 == 2) {
					graphics.drawImage(GameCanvas.tipSprite.getImage(13), 0, 240, 36);
				}

				this.drawScore(graphics, GameCanvas.timeLimit, 42, 220);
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
		if (this.needsRedraw) {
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
					this.requestState(50);
				}
			}
		} else if (this.isBoardEmpty()) {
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
				if (GameCanvas.classicRecords[levelIndex][this.hud.selectedLevel] < this.points) {
					GameCanvas.classicRecords[levelIndex][this.hud.selectedLevel] = this.points;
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

		} else if (-this.timerMs >= 142) {
			this.requestState(5);
		} else {
			if (GameCanvas.mode != 10 && this.frameCounter2 % 2 == 1) {
				System.out.println("单数");
				if (!GameCanvas.trialFree) {
					this.prepareNextMove();
				}
			}

			// With no connectable pair left, the board refills from its grid. In mode 21 the AI
			// target is reset, because its cells may have been cleared.
			if (this.board.findConnectablePair() == -1) {
				this.board.refillFromGrid();
				if (GameCanvas.mode == 21) {
					this.resetAiTarget();
				}
			}

			// Guide steps 5 and 8 to 11 advance the tutorial and open state 10. Every other step
			// resumes play in state 50.
			if (this.hud.guideStep != 5 && this.hud.guideStep != 8 && this.hud.guideStep != 9
					&& this.hud.guideStep != 10 && this.hud.guideStep != 11) {
				this.requestState(50);
			} else {
				this.hud.guideStep++;
				this.guideActive = false;
				this.guideDone = true;
				this.requestState(10);
			}
		}

		if (!this.active2) {
			this.resetPendingState();
		} else {
			this.clearMatchState();
		}

		// A pending link is applied only when the requested state is neither 4 nor 5, the states
		// requested above after a win or a loss.
		if (this.boardVisible && this.pendingState != 4 && this.pendingState != 5) {
			this.linkSelected(true);
			this.boardVisible = false;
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
				boardX = (screenWidth - 25 * columns) / 2;
				boardY = (screenHeight - 30 * rows) / 2 + 5;
				this.drawClassicBoard(graphics);
				return;
			case 10:
				boardX = 12;
				boardY = 304 - 30 * rows;
				this.paintAnimatedBackground(graphics);
				if (this.state == 50) {
					// Nine rows ends mode 10. Without fullUnlocked, the trial ends in state 20.
					// Otherwise input locks, the score is ranked, the board is cleared and state
					// 51 is requested.
					if (rows >= 9) {
						if (!GameCanvas.fullUnlocked) {
							this.requestState(20);
							GameCanvas.trialState = 1;
							System.out.println("连连俄罗斯试玩结束，弹出计费点！！！");
							bIsPaused = false;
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
							if (highScores[levelIndex][rank] >= this.points) {
								rank++;
								continue;
							}
							this.recordRank = rank;
							for (int j = 4; j > rank; j--) {
								highScores[levelIndex][j] = highScores[levelIndex][j - 1];
							}
							highScores[levelIndex][rank] = this.points;
							break;
						}
						this.saveTables();
						this.finishGame();
						for (int col = 0; col < columns; col++) {
							for (int row = 0; row < rows; row++) {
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
						prevColumns = columns;
						prevRows = rows;
						// Below the maximum height the board gains growStep rows. At the maximum
						// height the row count stays the same and anchorY drops instead.
						if ((prevGrid = this.board.grid) != null) {
							if (this.isAtMaxRows()) {
								if (--anchorY < 0) {
									anchorY = 0;
								}
							} else {
								rows += this.growStep;
							}
						}
						this.backupGrid = new int[columns + 2][rows + 2];
						this.specialChance = GameCanvas.randomInt(0, this.specialRange);
						this.levelCount = 10;
						if (this.specialChance > 0) {
							this.specialTile = 0;
						} else {
							// specialCol is a 1-based grid column, and specialRow is the bottom
							// playable row of the new size.
							this.specialCol = GameCanvas.randomInt(1, columns + 1);
							this.specialRow = rows;
							this.specialTile = this.levelOffsets[GameCanvas.randomInt(0, 9)];
						}
						this.cellShiftX = new int[columns + 2][rows + 2];
						this.cellShiftY = new int[columns + 2][rows + 2];
						this.cellX = new int[columns + 2][rows + 2];
						this.cellY = new int[columns + 2][rows + 2];
						// The new board is generated full with nine tile kinds. Old cells are then
						// copied over its upper rows, so only the bottom rows keep freshly
						// generated tiles.
						this.board = new FlowBoard(columns, rows);
						this.board.tileCount = this.board.width * this.board.height;
						this.board.setSeed(this.seed);
						this.board.tileKinds = 9;
						this.board.generate();
						// For example, 8 columns gives left = 12 + (92-92)/2 = 12. Each cell's x
						// is left + col*25 - 15, and its y is top + row*30 - 17.
						int left = 12 + (92 - 23 * columns / 2) / 2;
						int top = 304 - 30 * rows;
						for (int col = 0; col < columns + 2; col++) {
							for (int row = 0; row < rows + 2; row++) {
								this.cellX[col][row] = left + col * 25 - 25 - 2 + 12;
								this.cellY[col][row] = top + row * 30 - 30 - 2 + 15;
								this.cellShiftX[col][row] = 0;
								this.cellShiftY[col][row] = 0;
							}
						}
						if (prevGrid != null) {
							if (this.isAtMaxRows()) {
								// 顶行移出，其余上移一行
								for (int col = 0; col < prevColumns; col++) {
									for (int row = 0; row < prevRows - 1; row++) {
										this.board.grid[col + 1][row + 1] = prevGrid[col + 1][row + 2];
									}
								}
								// The selected cell moves up with the board, so its row is
								// decremented and backupCode is re-packed.
								if (this.firstCol != -1 && this.firstRow != -1) {
									this.firstRow--;
									this.backupCode = this.firstCol | this.firstRow << 7;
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
							this.board.grid[this.specialCol][rows] = this.specialTile;
						}
						this.visited = new boolean[columns + 2][rows + 2];
						// gridCopy takes a snapshot of the new grid, border included.
						this.gridCopy = new int[columns + 2][rows + 2];
						for (int col = 0; col < columns + 2; col++) {
							for (int row = 0; row < rows + 2; row++) {
								this.gridCopy[col][row] = this.board.grid[col][row];
							}
						}
						this.busy = false;
						return;
					}
				}
				break;
			case 12:
				boardX = (screenWidth - 25 * columns) / 2;
				boardY = (screenHeight - 30 * rows) / 2 + 5;
				this.drawMatchBoard(graphics);
				// In mode 12, the board reshuffles when no pair remains but tiles are still left.
				if (this.board.findConnectablePair() == -1 && !this.isBoardEmpty()) {
					this.board.refillFromGrid();
					return;
				}
				break;
			case 21:
				boardX = (screenWidth - 25 * columns) / 2;
				boardY = (screenHeight - 30 * rows) / 2 + 5;
				this.drawMatchBoard(graphics);
				// The AI runs only in states 50, 73 and 52.
				if (this.state != 50 && this.state != 73 && this.state != 52) {
					break;
				}
				this.animTick++;
				// One AI action per period. After the first pick, the cursor steps one cell per
				// action toward the alt cell, along x first and then y, and selects it on arrival.
				// From (2,5) to (4,3) takes four moves, and the selection follows on the fifth
				// action.
				if (this.animTick % this.animPeriod == 0) {
					if (this.board.grid[this.aiTargetX + 1][this.aiTargetY + 1] == 0
							|| this.board.grid[this.aiAltX + 1][this.aiAltY + 1] == 0) {
						this.resetAiTarget();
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
}
