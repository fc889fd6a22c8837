/*
 * Fixed at class load: 8 columns and 5 rows if GameCanvas.sdkReady, else 6 and 3.
 */
package app.bluetooth2;

public final class ScreenLayout
{
	public static final int columnCount = 4 + (GameCanvas.sdkReady ? 4 : 2);
	public static final int rowCount = 3 + (GameCanvas.sdkReady ? 2 : 0);
}
