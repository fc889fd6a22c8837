/*
 * Runs the start-up screens: a grid of shrinking squares, a logo sequence, a progress bar that
 * launches background loader threads, and a sound prompt that leads to the main scene.
 * GameCanvas.currentScene picks what each paint call draws, and requestScene moves on to the next
 * screen. release frees the loader that initSound opened, so initSound must run before the loading
 * scene ends. The static phase, loadCode and loadIdle are shared with runLoad and the loader
 * thread.
 */
package app.bluetooth2;

import app.game.ArrayLoader;
import app.game.Device;
import app.res.ResourceLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//加载界面.
//包含有:背情乐/启动画面/进度条画面.
public final class LoadingScreen
{
	/**
	 * runLoad works only while this is -1 or more; updateProgress sets it to -100 when loading
	 * ends.
	 */
	public static int phase = 0;
	private static final int LOGO_INIT = 0;
	private static final int LOGO_FADE_IN = 10;
	private static final int LOGO_FADE_IN_WAIT = 20;
	private static final int LOGO_FLASH = 1;
	private static final int LOGO_FLASH_OUT = 2;
	private static final int LOGO_READY = -1;
	private static GameCanvas game;
	private static ResourceLoader loader = null;

	 
	private Image soundPic;
	private int delay = 0;		//进度条动画
	private int step = 0;		//水晶球动画

	private static int loadCode = 0;
	/**
	 * Set false by startLoad and made true again only by stopLoad; updateProgress stalls on odd
	 * progress until it is true.
	 */
	private static boolean loadIdle = true;
	private static ArrayLoader loadTask;
	private static Image logoImage;
	private static Image flashImage;
	/**
	 * Starts at -1 in initSound and rises by 5 on even frames; each even value starts a load with
	 * that code.
	 */
	private static int progress = 0;

	public LoadingScreen(GameCanvas g)
	{
		game = g;
	}

	//加载声音
	//[−] 声音预加载
	public final void initSound()
	{
		switch (GameCanvas.currentScene)
		{
			case GameCanvas.SCENE_LOADING:
				delay = 0;
				step = 0;
				try
				{
					loader = new ResourceLoader("la", 8, 5);
					loader.load();
				}
				catch (Exception e)
				{
				}
				GameCanvas.animFrame = -2;
				progress = -1;
				break;
		}
	}

	public final void paint()
	{
		switch (GameCanvas.currentScene)
		{
			
			//水晶背景绘制
			case GameCanvas.SCENE_CRYSTAL:
				Device.fillScreen(0xFFFFFF);
				Device.graphics.setColor(0);
				boolean cleared = true;
				for (int tx = 0; tx < 11; tx++)
				{
					for (int ty = 0; ty < 7; ty++)
					{
						// Cell (0,0) starts shrinking at step 4 and is gone at step 20, while cell
						// (10,6) lasts to step 35, so the splash is requested on the frame with
						// step 36.
						int xsize = tx + ty + 0x10 - step + 3;
						int ysize = tx + ty + 0x10 - step + 3;
						if (xsize >= 0 && ysize >= 0)
						{
							if (xsize > 0x10)
							{
								xsize = 0x10;
							}
							if (ysize > 0x10)
							{
								ysize = 0x10;
							}
							// Minus binds tighter than the shift, so a 10-pixel square sits 3
							// pixels into its 16-pixel cell.
							Device.graphics.fillRect((tx << 4) + (0x10 - xsize >> 1), (ty << 4) + (0x10 - ysize >> 1), xsize, ysize);
							cleared = false;
						}
					}
				}
				step++;
				if (cleared)
				{
					GameCanvas.requestScene(GameCanvas.SCENE_SPLASH);
				}
				break;
			//声音询问
			case GameCanvas.SCENE_SOUND:
				Device.fillScreen(0);
				// -7 starts with volume 0; the other keys set volume to musicLevel times 30.
				switch (Device.savedKey)
				{
					case -7:
						GameCanvas.board.start();
						game.musicLevel = 0;
						Device.volume = 0;
						GameCanvas.requestScene(GameCanvas.SCENE_MAIN);
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5:
						GameCanvas.board.start();
						game.levelScore = game.musicLevel * 30;
						Device.volume = game.musicLevel * 30;
						GameCanvas.requestScene(GameCanvas.SCENE_MAIN);
						break;
				}
				// Loaded once and dropped by release; a failed load is swallowed.
				if (soundPic == null)
				{
					try
					{
						ResourceLoader load = new ResourceLoader("la", 8, 0);
						load.load();
						soundPic = load.loadImage(0x07);
						load.release();
						System.gc();
					}
					catch (Exception e)
					{
					}
				}
				Device.graphics.drawImage(soundPic, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
				Device.graphics.setColor(0xFFFFFF);
				Device.graphics.drawString("\u5f00\u542f\u58f0\u97f3\uff1f", 120, 165, Graphics.HCENTER | Graphics.TOP);
				GameCanvas.drawLabelLeft("\u662f", 0xFFFFFF);
				GameCanvas.drawLabelRight("\u5426", 0xFFFFFF);
				break;
			//加载音频
			case GameCanvas.SCENE_LOADING:
				Device.fillScreen(0);
				if (delay < 0)
				{
					Device.fillScreen(0);
					delay++;
					return;
				}
				// The first frame after initSound only clears the screen.
				if (step == 0)
				{
					Device.fillScreen(0);
					step = 1;
					return;
				}
				Device.graphics.setColor(0x92329);
				Device.graphics.fillRect(70, 216, 100, 4);
				Device.graphics.setColor(0x44B74);
				Device.graphics.drawRect(69, 215, 102, 6);
				Device.graphics.setColor(0x2EC9C2);
				int pValue = progress;
				
				// progress runs from -1 to past 100, so it is clamped; the bar then grows one
				// pixel per percent on the 100-pixel track.
				if (pValue <= 0)
				{
					pValue = 1;
				}
				if (pValue > 100)
				{
					pValue = 100;
				}
				Device.graphics.fillRect(70, 216, (pValue * 100) / 100, 5);
				Device.graphics.setColor(0x13808D);
				Device.graphics.fillRect(70, 219, (pValue * 100) / 100, 2);
				updateProgress();
				break;
		}
	}

	public final void release()
	{
		switch (GameCanvas.previousScene)
		{
			//声音询问
			case GameCanvas.SCENE_SOUND:
				soundPic = null;
				break;
			//加载声音
			//[-]释放声音
			case GameCanvas.SCENE_LOADING:
				loader.release();
				loader = null;
				System.gc();
				break;
		}
	}
	public static void drawPaused()
	{
		Device.graphics.setColor(0);
		Device.graphics.fillRect(0, 0, 240, 320);
		Device.graphics.setColor(16777215);
		Device.graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 151, Graphics.HCENTER | Graphics.TOP);
		GameCanvas.drawLabelLeft("\u7ee7\u7eed\u6e38\u620f", 0xFFFFFF);
	}

	//多线程 加载.

	//启动后台加载线程.
	public static void startLoad(int code)
	{
		loadCode = code;
		loadIdle = false;
		loadTask = new ArrayLoader();
		new Thread(loadTask).start();
	}

	//停止后台加载线程.
	public static void stopLoad()
	{
		// Only resets the shared fields; a running thread is not touched.
		loadIdle = true;
		loadCode = -1;
		loadTask = null;
	}
	public static final synchronized void runLoad()
	{
		// Synchronized on the class, so two runLoad calls never overlap.
		if (phase >= -1)
		{
			try
			{
				game.loadScene(loadCode);
			}
			catch (Exception e)
			{
			}
		}
	}
	private static void updateProgress()
	{
		// From -1, once loadIdle is true, progress goes to 4; at 4 a load with code 4 starts and
		// it becomes 9; at 9 it waits for loadIdle, then 14, and so on. Odd frames never change
		// progress.
		if (GameCanvas.animFrame % 2 == 0)
		{
			try
			{
				if (progress % 2 == 0)
				{
					startLoad(progress);
				}
				else
				{
					if (!loadIdle)
					{
						return;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		if (progress >= 120)
		{
			GameCanvas.requestScene(GameCanvas.SCENE_SOUND);
			phase = -100;
		}
		if (GameCanvas.animFrame % 2 == 0)
		{
			progress += 5;
		}
	}
	
	
	//LOGO动画
	public static void drawSplash()
	{
		try
		{
			// A failed load leaves the images null; the outer catch swallows it.
			if (logoImage == null)
			{
				ResourceLoader tool = new ResourceLoader("lg", 0, 0);
				logoImage = tool.nextImage();
				flashImage = tool.nextImage();
				tool.load();
			}
			Device.graphics.setClip(0, 0, 240, 320);
			Device.fillScreen(0xFF9100);
			Device.graphics.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			// Phases run 0, 10, 1, 20, 2, then -1: 10 counts animFrame down from 25 to below 0, 1
			// does the same from 5, 20 lasts one frame, and 2 waits for animStep to equal 10.
			// Phase -1 matches no case and draws only the logo.
			switch (phase)
			{
				case LOGO_INIT:
					phase = LOGO_FADE_IN;
					GameCanvas.animFrame = 25;
					break;
				case LOGO_FLASH:
					Device.fillScreen(0xFFFFFF);
					Device.graphics.drawImage(flashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					GameCanvas.animFrame--;
					if (GameCanvas.animFrame < 0)
					{
						phase = LOGO_FADE_IN_WAIT;
					}
					break;
				case LOGO_FADE_IN_WAIT:
					Device.fillScreen(0xFFFFFF);
					Device.graphics.drawImage(flashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					phase = LOGO_FLASH_OUT;
					break;
				case LOGO_FLASH_OUT:
					Device.fillScreen(0xFFFFFF);
					Device.graphics.drawImage(flashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
					GameCanvas.animStep++;
					if (GameCanvas.animStep == 10)
					{
						logoImage = null;
						flashImage = null;
						System.gc();
						GameCanvas.requestScene(GameCanvas.SCENE_LOADING);
						phase = LOGO_READY;
					}
					break;
				case LOGO_FADE_IN:
					GameCanvas.animFrame--;
					if (GameCanvas.animFrame < 0)
					{
						GameCanvas.animFrame = 5;
						phase = LOGO_FLASH;
					}
					break;
			}
		}
		catch (Exception ex)
		{
		}
	}
}
