/*
 * Small helpers for the current Unix time in seconds and for dates and months as strings, all in
 * the JVM's default time zone.
 */
package com.mj.dsl.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static int getTimeStamp() {
		// Dividing milliseconds by 1000 drops the fraction before narrowing to int.
		Long l = System.currentTimeMillis() / 1000;
		return l.intValue();
	}

	public static Date afterYears(int year) {
		Date now = new Date();
		// getYear counts from 1900, so adding the offset moves the calendar year; 29 February
		// moved to a non-leap year becomes 1 March because Date is lenient.
		int currentYear = now.getYear() + year;
		now.setYear(currentYear);
		return now;
	}

	/**
	 * get current date
	 */
	@SuppressWarnings("deprecation")
	public static String currentDate() {
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateStr = formatter.format(date);
		return dateStr;
	}

	/**
	 * 获取昨天日期
	 */
	public static String yesterdayDate() {
		// Goes back exactly 86,400,000 ms, which is 24 hours.
		Date yesterday = new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String yesterdayStr = formatter.format(yesterday);
		return yesterdayStr;
	}

	/**
	 * 当前月
	 */
	public static String currentMonth() {
		Date date = new Date();
		int mon = date.getMonth();
		// getMonth is zero-based, e.g. March is 2 and gives "03", and October is 9 and gives "10".
		if (mon < 9) { // 0-8==1-9
			return "0" + (mon + 1);
		}
		return String.valueOf((mon + 1)); // 10:10,11:11,12:12
	}

	/**
	 * 上个月
	 */
	@SuppressWarnings("deprecation")
	public static String lastMonth() {
		Date date = new Date();
		int mon = date.getMonth();
		// The zero-based current month equals last month's one-based number, e.g. March gives
		// "02"; only January needs the wrap to "12".
		if (mon == 0) { // January: 12
			return "12";
		}
		if (mon < 10) {
			return "0" + mon;
		}
		return String.valueOf(mon);
	}

	public static void main(String[] args) {
		System.out.println("=" + TimeUtil.getTimeStamp());
		// 7776000 seconds is 90 days.
		System.out.println("time= " + (TimeUtil.getTimeStamp() - 7776000));
		System.out.println(TimeUtil.afterYears(3));

		System.out.println("yesterday = " + TimeUtil.yesterdayDate());
		System.out.println("mon = " + TimeUtil.currentMonth());
	}
}
