/*
 * Shows the leaderboard, score-upload and payment pages, delegating requests to a
 * ForumScoreListener. startRank and startUpload store the action or score and ask the host to
 * switch to MODE_RANK or MODE_UPLOAD. onCommand with that code starts the work, paintRank draws
 * each frame and reads the soft keys, and replies arrive through onRankResponse, which updates
 * rankState or uploadState. paintPayPage lets the user pick one of two payment options, and
 * paintPayResult steps through its own mode states. The rows array and scrollOffset are shared by
 * every page: splitRows, setRankResult and setModeMessage replace them, and drawRankList and
 * paintRank read them.
 */
package app.bluetooth2;

import app.forum.ForumScoreListener;
import app.game.Device;
import app.game.TextLines;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

//排行榜/积分
public final class RankPayScreen
{
	/**
	 * Scene codes handed to host.switchScene and matched by onCommand and paintRank.
	 */
	private static final int MODE_RANK = 60000;
	private static final int MODE_UPLOAD = 60001;
	/**
	 * Used both as payMode values and as pendingAction values.
	 */
	private static final int MODE_GO_GAME = 0;
	private static final int MODE_GO_CHALLENGE = 1;
	/**
	 * Shared by rankState and by mode, the payment result state.
	 */
	private static final int CHECK_RANK = 0;
	private static final int CHECK_RANK_ING = 1;
	private static final int CHECK_RANK_OK = 2;
	private static final int CHECK_RANK_FAILED = 3;
	private static final int UPLOAD_INIT = 0;
	private static final int UPLOAD_ING = 1;
	private static final int UPLOAD_FAILED = 2;
	private static final int UPLOAD_OK = 3;
	/**
	 * Static and starting at MODE_GO_GAME, so the highlighted payment option is shared across
	 * instances.
	 */
	private static int payMode;
	
	private int rankState = CHECK_RANK;
	private int uploadState = UPLOAD_INIT;
	private int score = 0;
	/**
	 * Lines shown by drawRankList and paintRank; replaced by splitRows or setRankResult.
	 */
	private String[] rows = null;
	private byte[] breaks = null;
	private int scrollOffset = 0;
	/**
	 * Read by the -7 key on the rank page: MODE_GO_GAME goes to host.goMain and MODE_GO_CHALLENGE
	 * to host.goGame.
	 */
	private int pendingAction = MODE_GO_GAME;

	//外观
	public ForumScoreListener view = null;				//显示对象
	private String text = "";
	private byte[] textBreaks = null;
	public boolean textShown = false;
	private int scrollX = 240;

	private GameCanvas host = null;		//总对象

	//付费消息界面
	private int mode = CHECK_RANK;

	
	public RankPayScreen(MIDlet parent, Display scoreDisplay, Displayable returnScreen, int agent, int ID, int port, int depart, int modulus, int position, GameCanvas host)
	{
		// Only parent, scoreDisplay, returnScreen and host are used; agent, ID, port, depart,
		// modulus and position are ignored, and fixed values -6, -7 and a 240 by 320 size are
		// passed instead.
		view = new ForumScoreListener(parent, scoreDisplay, returnScreen, -6, -7, 240, 320, this);
		view.setAgent(27, 64);
		this.host = host;
	}

	/**
	 * The width and line-height arguments are ignored; breaks are always computed for 230 pixels
	 * and 6. breaks[0] holds the line count and breaks[n] the length of line n, so each row starts
	 * where the previous one ended. The new rows are shown from the top.
	 */
	private void splitRows(String source, int maxPixelW, int lineH)
	{
		scrollOffset = 0;
		breaks = TextLines.computeBreaks(source, 230, 6);
		int pos = 0;
		rows = new String[breaks[0]];
		for (int ln = 0; ln < breaks[0]; ln++)
		{
			if (ln == 0)
			{
				pos = 0;
			}
			else
			{
				pos += breaks[ln];
			}
			// The last row runs to the end of source whatever its break says; e.g. breaks
			// {3,4,4,2} on a 10-character string gives rows 0-4, 4-8 and 8-10.
			int endPos = (ln + 1 >= breaks[0]) ? source.length() : (pos + breaks[ln + 1]);
			if (endPos >= source.length())
			{
				endPos = source.length();
			}
			rows[ln] = source.substring(pos, endPos);
		}
	}

	/**
	 * Each row takes 20 pixels, so listH 265 shows 13 rows. It always starts at y 55 with its
	 * scrollbar at scrollbarX, and the up/down keys scroll only while hidden rows remain in that
	 * direction.
	 */
	private void drawRankList(int centerX, int drawY, int scrollbarX, int listH, int anchor, int textColor, int shadowColor)
	{
		// Keys move the window before drawing, so a press shows on the same frame; NUM8 and -2
		// scroll down, NUM2 and -1 scroll up.
		int visibleRows = listH / 20;
		switch (Device.currentKey)
		{
			case Canvas.KEY_NUM8:
			case -2:
				if (scrollOffset + visibleRows < rows.length)
				{
					scrollOffset = Device.nextIndex(scrollOffset, rows.length, false);
				}
				break;
			case Canvas.KEY_NUM2:
			case -1:
				if (scrollOffset > 0)
				{
					scrollOffset = Device.prevIndex(scrollOffset, rows.length, false);
				}
				break;
		}
		if (visibleRows < rows.length)
		{
			Device.graphics.setColor(0x254A);
			Device.graphics.drawRect(scrollbarX, 55, 2, listH);
			Device.graphics.setColor(0xB607D);
			Device.graphics.fillRect(scrollbarX + 1, 55, 1, listH);
			Device.graphics.setColor(0x49F9FA);
			// Thumb position and length are proportional: with listH 265, 26 rows and offset 5, it
			// starts 50 pixels down and is 132 pixels long.
			Device.graphics.fillRect(scrollbarX + 1, 55 + (scrollOffset * listH) / rows.length, 1, (visibleRows * listH) / rows.length);
		}
		Device.graphics.setColor(16777215);
		int rowY = 55;
		for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
		{
			if (i < rows.length)
			{
				GameCanvas.drawOutlinedText(rows[i], centerX, rowY, Graphics.HCENTER | Graphics.TOP, textColor, shadowColor);
				rowY += 20;
			}
		}
	}

	/**
	 * Only UPLOAD_INIT and UPLOAD_OK use s; UPLOAD_FAILED shows its own fixed message and
	 * UPLOAD_ING keeps the current rows.
	 */
	private void setUploadStatus(int state, String s)
	{
		uploadState = state;
		switch (uploadState)
		{
			case UPLOAD_INIT:
				splitRows(s, 230, 6);
				break;
			case UPLOAD_ING:
				break;
			case UPLOAD_FAILED:
				splitRows("积分上传失败！", 230, 6);
				break;
			case UPLOAD_OK:
				splitRows(s, 230, 6);
				break;
		}
	}

	private void setRankResult(int state, String s)
	{
		switch (state)
		{
			case CHECK_RANK_OK:
				// A successful reply is one string split on "|#|" into rows; paintRank splits each
				// row again at its first "|".
				rows = TextLines.splitString(s, "|#|");
				scrollOffset = 0;
				break;
			case CHECK_RANK_FAILED:
				splitRows(s, 230, 6);
				break;
		}
		rankState = state;
	}

	public final void paintPayPage(Graphics paintGraphics)
	{
		//清理画布.
		host.clearScreen();
		if (ScreenOrientation.landscape)
		{
			paintGraphics.setColor(0);
			paintGraphics.fillRect(0, 0, 320, 240);
		}

		//判断屏幕方向
		int scrW = (ScreenOrientation.landscape) ? 320 : 240;
		int scrH = (ScreenOrientation.landscape) ? 240 : 320;
		paintGraphics.setColor(0xFF);
		// The 28-pixel highlight sits just above mid-screen behind the first label for
		// MODE_GO_GAME, and from mid-screen behind the second otherwise; in portrait that is y 132
		// or y 160.
		paintGraphics.fillRect(0, (payMode == MODE_GO_GAME) ? (scrH / 2 - 5 - 18 - 5) : (scrH / 2), scrW, 28);
		paintGraphics.setColor(16777215);
		GameCanvas.drawOutlinedText("\u77ed\u4fe1\u652f\u4ed8", scrW >> 1, scrH / 2 - 5 - 18, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
		GameCanvas.drawOutlinedText("Q\u5e01\u652f\u4ed8", scrW >> 1, scrH / 2 + 5, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);

		//绘制左右软键.
		host.drawLeftText("\u786e\u5b9a");
		host.drawRightText("\u8fd4\u56de");
		// These keys, including the digits 2, 4, 6 and 8 (codes 50 to 56), all toggle between the
		// two options.
		switch (Device.savedKey)
		{
			case -6:
				// Only the second option also sets the result page to CHECK_RANK_ING with a
				// message before host.onPayResult receives the choice.
				if (payMode == MODE_GO_CHALLENGE)
				{
					setModeMessage(CHECK_RANK_ING, "\u6b63\u5728\u652f\u4ed8...");
				}
				host.onPayResult(payMode);
				return;
			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56:
				payMode = ((payMode == MODE_GO_GAME) ? MODE_GO_CHALLENGE : MODE_GO_GAME);
				return;
			case -7:
				host.resumeGame();
				break;
		}
	}

	public final void paintText(Graphics tGraphics)
	{
		// -7 hides the text before the check below, so that frame already draws nothing.
		if (Device.savedKey == -7)
		{
			textBreaks = null;
			textShown = false;
		}
		if (!textShown)
		{
			return;
		}
		host.clearScreen();
		tGraphics.setColor(16777215);
		if (text.length() > 0)
		{
			int breakH = 20;
			// Centres the block: 3 lines of 20 pixels give (320 - 58) / 2 = 131 as the top. Rows
			// are then sliced the same way as in splitRows.
			int textTop = (320 - (breakH * textBreaks[0] - 2)) / 2;
			int pos = 0;
			if (textBreaks[0] == 1)
			{
				GameCanvas.drawOutlinedText(text, 120, textTop, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
			}
			else
			{
				for (int ln = 0; ln < textBreaks[0]; ln++)
				{
					if (ln == 0)
					{
						pos = 0;
					}
					else
					{
						pos += textBreaks[ln];
					}
					int endPos = (ln + 1 >= textBreaks[0]) ? text.length() : (pos + textBreaks[ln + 1]);
					if (endPos >= text.length())
					{
						endPos = text.length();
					}
					GameCanvas.drawOutlinedText(text.substring(pos, endPos), 120, textTop + ln * breakH, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				}
			}
		}
	}

	public final void drawScrollText(String scrollText, int vyA, int drawY, int barH, int barW)
	{
		GameCanvas.fillTiled(0, drawY, 240, 28, 0, 150);
		Device.graphics.setClip(0, drawY, 240, 28);
		Device.graphics.setColor(0xFFFFFF);
		Device.graphics.drawString(scrollText, scrollX, drawY + 5, Graphics.LEFT | Graphics.TOP);
		Device.graphics.setClip(0, 0, 240, 320);
		// Moves 3 pixels left per call and restarts at the right edge once the whole string has
		// passed x 0; a 90-pixel string wraps when scrollX drops below -90.
		scrollX -= 3;
		if (scrollX < -Device.font.stringWidth(scrollText))
		{
			scrollX = 240;
		}
	}

	public final void setModeMessage(int newState, String source)
	{
		// Sets the payment result state, which is kept apart from rankState though it uses the
		// same constants.
		mode = newState;
		splitRows(source, 230, 6);
	}

	public final void paintPayResult(Graphics paintGraphics)
	{
		if (ScreenOrientation.landscape)
		{
			paintGraphics.setColor(0);
			paintGraphics.fillRect(0, 0, 320, 240);
		}
		else
		{
			host.clearScreen();
		}
		paintGraphics.setColor(0xFF0000);
		GameCanvas.drawOutlinedText("Q\u5e01\u652f\u4ed8", (ScreenOrientation.landscape ? 320 : 240) >> 1, 16, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
		paintGraphics.setColor(0xFFFFFF);
		paintGraphics.drawLine(0, 50, ScreenOrientation.landscape ? 320 : 240, 50);
		paintGraphics.setColor(16777215);
		// CHECK_RANK and CHECK_RANK_ING each move on after one frame with a new message; only
		// CHECK_RANK_FAILED waits, for -7, which resumes the game.
		switch (mode)
		{
			case CHECK_RANK:
				// listH is screen height minus 55: 265 in portrait (13 rows) and 185 in landscape
				// (9 rows).
				drawRankList((ScreenOrientation.landscape ? 320 : 240) >> 1, 55, (ScreenOrientation.landscape ? 320 : 240) - 10, (ScreenOrientation.landscape ? 240 : 320) - 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				setModeMessage(CHECK_RANK_ING, "Q\u5e01\u652f\u4ed8\u4e2d...");
				break;
			case CHECK_RANK_ING:
				drawRankList((ScreenOrientation.landscape ? 320 : 240) >> 1, 55, (ScreenOrientation.landscape ? 320 : 240) - 10, (ScreenOrientation.landscape ? 240 : 320) - 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				setModeMessage(CHECK_RANK_FAILED, "Q\u5e01\u652f\u4ed8\u5931\u8d25\u3002");
				break;
			case CHECK_RANK_FAILED:
				drawRankList((ScreenOrientation.landscape ? 320 : 240) >> 1, 55, (ScreenOrientation.landscape ? 320 : 240) - 10, (ScreenOrientation.landscape ? 240 : 320) - 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				host.drawRightText("\u8fd4\u56de");
				switch (Device.savedKey)
				{
					case -7:
						host.resumeGame();
						return;
				}
				break;
		}
	}

	public final void onAction(boolean paySuccess)
	{
		// The success flag is ignored; only muting is turned off.
		host.setMute(false);
	}

	public final void onRankResponse(int responseCode, boolean result, String s)
	{
		switch (responseCode)
		{
			// Code 2 is an upload reply, code 3 a top list (null or the text "null" counts as no
			// data), and code 4 continues the game; other codes are ignored.
			case 2:
				setUploadStatus(UPLOAD_OK, s);
				break;
			case 3:
				if (s != null && !s.equals("null"))
				{
					setRankResult(CHECK_RANK_OK, s);
					return;
				}
				setRankResult(CHECK_RANK_FAILED, "\u65e0\u6392\u884c\u699c\u6570\u636e");
				return;
			case 4:
				host.continueGame();
				return;
		}
	}

	public final int getPayMode()
	{
		return payMode;
	}

	public final void onCommand(int cmd)
	{
		switch (cmd)
		{
			case MODE_RANK:
				// rankState becomes CHECK_RANK_ING before the request is made, so a reply handled
				// by onRankResponse overwrites it.
				setRankResult(CHECK_RANK_ING, "");
				view.loadTopList();
				break;
			case MODE_UPLOAD:
				// Built from the score stored by startUpload.
				String introduce = "当前积分为：" + score + "(积分规则：挑战模式中赢1局加1分，输1局减1分),强烈推荐您免费上传积分，联网挑战其他玩家！";
				setUploadStatus(UPLOAD_INIT, introduce);
				break;
		}
	}

	public final void paintRank(int cmd, Graphics drawGraphics)
	{
		switch (cmd)
		{
			case MODE_RANK:
				host.clearScreen();
				drawGraphics.setColor(0xFF0000);
				GameCanvas.drawOutlinedText("\u79ef\u5206\u6392\u884c\u699c", 120, 16, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				drawGraphics.setColor(0xFFFFFF);
				drawGraphics.drawLine(0, 50, 240, 50);
				drawGraphics.setColor(0xFFFFFF);
				switch (rankState)
				{
					case CHECK_RANK:
						break;
					case CHECK_RANK_ING:
						GameCanvas.drawOutlinedText("\u6b63\u5728\u83b7\u53d6\u79ef\u5206...", 120, 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						// Checked on every frame while waiting.
						view.checkTimeout();
						break;
					case CHECK_RANK_FAILED:
						drawRankList(120, 55, 230, 265, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						break;
					case CHECK_RANK_OK:
						if (rows.length <= 0)
						{
							GameCanvas.drawOutlinedText("\u65e0\u79ef\u5206\u6570\u636e", 120, 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						}
						else
						{
							int scrollbarX = 230;
							int barY = 75;
							int barH = 212;
							int listW = 232;
							// The table shows 10 rows from y 75 under a header at y 55, with a
							// 212-pixel scrollbar at x 230.
							int visibleRows = 10;
							switch (Device.currentKey)
							{
								case Canvas.KEY_NUM8:
								case -2:
									if (scrollOffset + visibleRows < rows.length)
									{
										scrollOffset = Device.nextIndex(scrollOffset, rows.length, false);
									}
									break;
								case Canvas.KEY_NUM2:
								case -1:
									if (scrollOffset > 0)
									{
										scrollOffset = Device.prevIndex(scrollOffset, rows.length, false);
									}
									break;
							}
							if (visibleRows < rows.length)
							{
								Device.graphics.setColor(0x254A);
								Device.graphics.drawRect(scrollbarX, barY, 2, barH);
								Device.graphics.setColor(0xB607D);
								Device.graphics.fillRect(scrollbarX + 1, barY, 1, barH);
								Device.graphics.setColor(0x49F9FA);
								Device.graphics.fillRect(scrollbarX + 1, barY + (scrollOffset * barH) / rows.length, 1, (visibleRows * barH) / rows.length);
							}
							Device.graphics.setColor(16777215);
							GameCanvas.drawOutlinedText("\u6392\u540d", 20, 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
							GameCanvas.drawOutlinedText("\u5206\u6570", 105, 55, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
							GameCanvas.drawOutlinedText("QQ\u6635\u79f0", 135, 55, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
							int rowY = 75;
							for (int i = scrollOffset; i < scrollOffset + visibleRows; i++)
							{
								if (i >= rows.length)
								{
									break;
								}
								// An entry "120|abc" at index 0 draws "1", then "120"
								// right-aligned at 105 and "abc" from 135; an entry with no "|",
								// or one at position 0, is drawn whole after "1.".
								int index = rows[i].indexOf("|");
								if (index <= 0)
								{
									GameCanvas.drawOutlinedText(new StringBuffer().append(i + 1).append(".").append(rows[i].substring(0, rows[i].length())).toString(), 10, rowY, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
								}
								else
								{
									GameCanvas.drawOutlinedText(new StringBuffer().append("").append(i + 1).toString(), 20, rowY, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
									GameCanvas.drawOutlinedText(rows[i].substring(0, index), 105, rowY, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
									GameCanvas.drawOutlinedText(rows[i].substring(index + 1, rows[i].length()), 135, rowY, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
								}
								rowY += 20;
							}
						}
						break;
				}
				// True for CHECK_RANK_OK and CHECK_RANK_FAILED, so the soft keys are ignored until
				// a reply or a failure arrives.
				if (rankState > CHECK_RANK_ING)
				{
					host.drawLeftText("\u6311\u6218\u4e13\u533a");
					host.drawRightText("\u8fd4\u56de");
					switch (Device.savedKey)
					{
						case -7:
							if (pendingAction == MODE_GO_GAME)
							{
								host.goMain();
							}
							else if (pendingAction == MODE_GO_CHALLENGE)
							{
								host.goGame();
							}
							break;
						case -6:
							view.showScore();
							break;
					}
				}
				break;
			case MODE_UPLOAD:
				host.clearScreen();
				drawGraphics.setColor(0xFFFFFF);
				GameCanvas.drawOutlinedText("\u4e0a\u4f20\u79ef\u5206", 120, 16, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
				drawGraphics.setColor(0xFFFFFF);
				drawGraphics.drawLine(0, 50, 240, 50);
				drawGraphics.setColor(0xFFFFFF);
				// The upload page forces portrait mode for later paints.
				ScreenOrientation.landscape = false;
				switch (uploadState)
				{
					case UPLOAD_INIT:
						drawRankList(120, 55, 230, 265, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						host.drawLeftText("\u4e0a\u4f20");
						host.drawRightText("\u53d6\u6d88");
						switch (Device.savedKey)
						{
							case -7:
								host.enterPlayScene();
								return;
							case -6:
							case -5:
								setUploadStatus(UPLOAD_ING, "\u6b63\u5728\u4e0a\u4f20...");
								view.uploadScore(score + "", "1", "\u6bb5\u4f4d\u8ba4\u8bc1", "1");
								break;
						}
						return;
					// This state is shown for one frame and then set to UPLOAD_FAILED; only
					// onRankResponse code 2 sets UPLOAD_OK.
					case UPLOAD_ING:
						GameCanvas.drawOutlinedText("\u6b63\u5728\u4e0a\u4f20...", 120, 55, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						setUploadStatus(UPLOAD_FAILED, "\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01");
						return;
					case UPLOAD_FAILED:
						drawRankList(120, 55, 230, 265, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						host.drawLeftText("\u91cd\u65b0\u4e0a\u4f20");
						host.drawRightText("\u53d6\u6d88\u4e0a\u4f20");
						switch (Device.savedKey)
						{
							case -7:
								host.enterPlayScene();
								break;
							case -6:
								setUploadStatus(UPLOAD_ING, "");
								view.uploadScore(score + "", "1", "\u6bb5\u4f4d\u8ba4\u8bc1", "1");
								return;
						}
						return;
					case UPLOAD_OK:
						drawRankList(120, 55, 230, 265, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0xFFFFFF);
						host.drawLeftText("\u66f4\u591a\u6311\u6218");
						host.drawRightText("\u8fd4\u56de\u6e38\u620f");
						switch (Device.savedKey)
						{
							case -6:
								view.showScore();
								return;
							case -7:
								host.enterPlayScene();
								return;
						}
						return;
				}
				break;
		}
	}

	public final void onDialogResult(int buttonIndex)
	{
		// The forum is loaded for every button; 0 then goes to the main scene and 1 to the game,
		// while any other index only loads.
		view.loadForum();
		if (buttonIndex == 0)
		{
			host.goMain();
		}
		if (buttonIndex == 1)
		{
			host.goGame();
		}
	}

	public final void startRank(int action)
	{
		// Remembered for the -7 key on the rank page.
		pendingAction = action;
		host.switchScene(MODE_RANK);
	}

	public final void startUpload(int newScore)
	{
		// Kept for the upload page text and for uploadScore.
		score = newScore;
		host.switchScene(MODE_UPLOAD);
	}

}
