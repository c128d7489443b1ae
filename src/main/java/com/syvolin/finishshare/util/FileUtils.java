package com.syvolin.finishshare.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
	public static final String PREFIX_VIDEO = "VID_";

	/**
	 * A name from the prefix and the time to the millisecond, e.g. VID_20240101_120000_123.mp4.
	 */
	public static String generateFileName(String prefix, String ext) {
		// Locale.US keeps the digits ASCII. Two calls in the same millisecond give the same name.
		return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + "." + ext;
	}
}
