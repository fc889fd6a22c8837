/*
 * Mutable static settings shared by the program: two flags, both starting false, and four code
 * strings.
 */
package app.bluetooth2;

public final class ServiceConfig
{
	public static boolean enabled = false;
	public static String channelCode = "64";
	public static String regionCode = "027";
	public static String modelCode = "Z600";
	public static String serviceNumber = "10086";
	public static boolean locked = false;
}
