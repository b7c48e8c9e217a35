/*
 * Builds Oracle expressions that turn a date expression into a grouping key at one granularity,
 * each through to_char with a format mask. Unlike the DB2 and MySQL versions, even the year key
 * here is a string.
 */
package com.mj.dsl.olap.sql.oracle;

import com.mj.dsl.olap.sql.QueryDate;

public class OracleQueryDate implements QueryDate {

	@Override
	public String getYear(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'YYYY')").toString();
	}

	@Override
	public String getMonth(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'yyyy-MM')").toString();
	}

	@Override
	public String getDay(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'yyyy-MM-dd')").toString();
	}

	@Override
	public String getWeek(String date_expr) {
		// 'WW' counts seven-day blocks from January 1 rather than ISO weeks, and it carries no
		// year. The same week number in different years therefore shares a key.
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'WW')").toString();
	}

	@Override
	public String getTime(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'HH24:mi:ss')").toString();
	}

	@Override
	public String getQuarter(String date_expr) {
		// Joins the 'YYYY' string and the 'Q' digit with no separator, so the third quarter
		// becomes the four year digits followed by 3.
		return new StringBuilder(getYear(date_expr)).append("||to_char(")
				.append(date_expr).append(",'Q')").toString();
	}

	@Override
	public String getHour(String date_expr) {
		// The hour, minute and second keys keep the full date, so equal clock times on different
		// days stay apart.
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'yyyy-MM-dd HH24')").toString();
	}

	@Override
	public String getMinute(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'yyyy-MM-dd HH24:mi')").toString();
	}

	@Override
	public String getSecond(String date_expr) {
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'yyyy-MM-dd HH24:mi:ss')").toString();
	}

}
