/*
 * Holds app-wide constants: a configuration URL, a font path template, cache limits and a timeout,
 * the debug switch that makes HttpClient log each request URL, a five-color palette and the
 * message types.
 */
package com.miverio.apps.share.util;

import android.graphics.Color;

public class Config {
	public static String configUrl = "http://203.0.113.10:8080/staticfile/config.json";
	public static String senderId = "YOUR_SENDER_ID";
	public static String defaultFont = "Vazir";
	public static String fontPathTemplate = "fonts/{fontName}.ttf";
	public static long smallCacheLimit = 1000000;
	public static long largeCacheLimit = 10000000;
	public static int cacheTimeoutSeconds = 3600;
	public static boolean debugMode = true;
	public static int[] palette = new int[] { Color.argb(255, 162, 216, 100), Color.argb(255, 237, 143, 96), Color.argb(255, 188, 98, 203),  Color.argb(255, 84, 174, 214), Color.argb(255, 223, 221, 38) };
	public static enum MessageType {
		success,
		warning,
		error,
		custom_post_execute_error
	}
}
