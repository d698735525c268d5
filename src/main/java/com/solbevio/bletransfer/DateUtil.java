/*
 * Turns a date string into epoch milliseconds in the default time zone, using a pattern the caller
 * supplies; text that cannot be parsed is logged and gives 0.
 */
package com.solbevio.bletransfer;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtil {

	/**
	 * 时间字符串转换为毫秒时间戳, e.g. "2026-3-7 9:05:00" with "yyyy-MM-dd HH:mm:ss". Text that
	 * does not fit the pattern gives 0.
	 */
	public static long getStringToDate(String time, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		try {
			return format.parse(time).getTime();
		} catch (ParseException e) {
			LogUtil.e("DateUtil", "ParseException：" + e);
			return 0;
		}
	}
}
