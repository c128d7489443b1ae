/*
 * Uses the US locale so the time stamp keeps ASCII digits whatever the device language.
 */
package com.syvolin.finishshare.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyTimeUtils {

	/** 当前时间，例如 20240131235959，用于文件名 */
	public static String getNowDateString() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
