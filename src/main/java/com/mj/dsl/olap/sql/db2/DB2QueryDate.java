/*
 * Builds DB2 SQL expressions that reduce a date expression to a grouping key at one granularity.
 * Each method wraps the given expression text in function calls without parsing or checking it.
 */
package com.mj.dsl.olap.sql.db2;

import com.mj.dsl.olap.sql.QueryDate;

public class DB2QueryDate implements QueryDate {

	@Override
	public String getYear(String date_expr) {
		return new StringBuilder("year(").append(date_expr).append(")")
				.toString();
	}

	@Override
	public String getMonth(String date_expr) {
		// MM is the month here, so a key is the year, a dash and the two-digit month.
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
		return new StringBuilder("week(").append(date_expr).append(")")
				.toString();
	}

	@Override
	public String getTime(String date_expr) {
		// Keeps the time of day only, with no date part.
		return new StringBuilder("to_char(").append(date_expr)
				.append(",'HH24:mi:ss')").toString();
	}

	@Override
	public String getQuarter(String date_expr) {
		// Concatenates year(...) and quarter(...) with no separator, so the third quarter becomes
		// the year digits followed by 3.
		return new StringBuilder(getYear(date_expr)).append("||quarter(")
				.append(date_expr).append(")").toString();
	}

	@Override
	public String getHour(String date_expr) {
		// The hour, minute and second keys keep the full date as a prefix, so the same clock time
		// on different days groups separately.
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
